/*
 * Rebuilds base data registrations after a record's control strategy changes, for a single record
 * or a batch. On the new model both overloads hand the ids to
 * BaseDataCommonService.changeStrategyOnNewModel. On the old model each record is registered for
 * use by its create org. Audited or non-bill records then get strategy-specific handling: strategy
 * "5" clears the entity's filter caches by prefix, and strategy "6" adds the CU orgs below the
 * create org to the use range.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

@SdkInternal
public class ChangeCtrlStrategyAdapter {

    private static Log logger = LogFactory.getLog(ChangeCtrlStrategyAdapter.class);


    /**
     * Single-record form. useOrgSet keeps only the create org and goes to the use registration,
     * while useRangeOrgList can also gain CU orgs and goes to the use range.
     */
    public static void baseDataCtrlChangeHandler(DynamicObject dataInfo) {
        if (dataInfo == null) {
            return;
        }
        String entityId = dataInfo.getDataEntityType().getName();
        if (BaseDataCommonService.isNewModel(entityId)) {
            try {
                List<Long> dataIds = new ArrayList<>();
                dataIds.add((Long) dataInfo.getPkValue());
                // A failure in the new-model change is logged and swallowed, so the caller never
                // sees it.
                new BaseDataCommonService().changeStrategyOnNewModel(entityId, dataInfo.getString("ctrlstrategy"), dataIds);
            } catch (Exception e) {
                logger.error("ChangeCtrlStrategyAdapter，控制策略变更时发生异常", e);
            }
            return;
        }
        // All three collections start with the create org, so the final save always has at least
        // that org.
        List<Long> useOrgSet = new ArrayList<>(10);
        List<Long> useRangeOrgList = new ArrayList<>(10);
        Set<Long> clearOrgSet = new HashSet<>(16);
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);
        useOrgSet.add(createOrgId);
        useRangeOrgList.add(createOrgId);
        clearOrgSet.add(createOrgId);

        String ctrlStrategy = dataInfo.getString("ctrlstrategy");
        BillEntityType billEntityType = (BillEntityType) dataInfo.getDataEntityType();
        String billStatusKey = billEntityType.getBillStatus();
        String status = "";
        // A status property that is not stored in the database leaves status empty, which counts
        // as unaudited.
        if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
            status = dataInfo.getString(billStatusKey);
        }

        // 审核或者非单据才需要处理数据引用和数据权限表
        if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) {
            // Strategies 1 to 4 return early without any registration when the entity has no
            // control view.
            if (!"7".equals(ctrlStrategy) && ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "3".equals(ctrlStrategy) || "4".equals(ctrlStrategy))) {
                DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityId);
                if (null == ctrlview) {
                    return;
                }
            }
            if ("5".equals(ctrlStrategy)) {
                // 全局共享
                BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityId);
            } else if ("6".equals(ctrlStrategy)) {
                // 公共组织共享
                try {
                    // Strategy 6 also returns without saving anything when there is no control
                    // view.
                    DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityId);
                    if (null == ctrlview) {
                        return;
                    }
                    List<Long> useorgList = new ArrayList<>();
                    useorgList.add(createOrgId);
                    List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), useorgList, true);
                    // CU orgs go to the range list and cache clear set only, not to useOrgSet, so
                    // the use registration stays limited to the create org.
                    List<Long> cuOrgIds = BaseDataCtrlAdapter.getCuOrgList((Long) ctrlview.getPkValue(), orgList);
                    clearOrgSet.addAll(cuOrgIds);
                    useRangeOrgList.addAll(cuOrgIds);

                } catch (Exception e) {
                    // On failure the record falls back to a range holding only its create org.
                    logger.error("BaseDataServiceHelper.baseDataCtrlChangeHandler", e);
                }
            }
        }
        // Always true here, because useOrgSet holds the create org.
        if (useOrgSet.size() > 0) {
            List<Long> dataIds = new ArrayList<>(1);
            dataIds.add((Long) dataInfo.getPkValue());
            BaseDataOrgRelationAdapter.saveBaseDataUseReg(entityId, dataIds, createOrgId, createOrgId, useOrgSet, ctrlStrategy,
                    false);
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityId, dataIds, useRangeOrgList);
            BaseDataCtrlCache.clearBaseDataFilter(entityId, clearOrgSet);
        }
    }

    /**
     * Batch form. Every element must share the first element's entity type, which must be a
     * BillEntityType. Unlike the single form, a missing control view ends the call for the whole
     * batch, even on the new model.
     */
    public static void baseDataCtrlChangeHandler(List<DynamicObject> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        BillEntityType billEntityType = (BillEntityType) dataList.get(0).getDataEntityType();
        String entityId = billEntityType.getName();
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (null == ctrlView) {
            return;
        }
        if (BaseDataCommonService.isNewModel(entityId)) {
            try {
                List<Long> dataIds = new ArrayList<>(dataList.size());
                dataList.forEach(item -> dataIds.add((Long) item.getPkValue()));
                // On the new model every id gets the first element's strategy, even if the other
                // elements hold a different one.
                String newBdCtrl = dataList.get(0).getString("ctrlstrategy");
                new BaseDataCommonService().changeStrategyOnNewModel(entityId, newBdCtrl, dataIds);
            } catch (Exception e) {
                logger.error("ChangeCtrlStrategyAdapter，控制策略变更时发生异常", e);
            }
            return;
        }
        // key:ctrlstrategy +"_" +createorg
        // value:单据
        Map<String, List<DynamicObject>> dataMap = new HashMap<>(16);
        // Two strategy "6" records from create org 100 share key "6_100", so each group shares one
        // strategy and one create org.
        for (DynamicObject data : dataList) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(data);
            String key = ctrlStrategy + "_" + createOrgId;
            dataMap.computeIfAbsent(key, k -> new ArrayList<>(10)).add(data);
        }
        // These buffers are reused across groups and emptied at the end of each pass, so nothing
        // carries from one group into the next.
        List<Long> useOrgSet = new ArrayList<>(10);
        List<Long> useRangeOrgList = new ArrayList<>(10);
        Set<Long> clearOrgSet = new HashSet<>(16);
        List<Long> dataIds = new ArrayList<>(10);
        List<Long> cuShareDataIds = new ArrayList<>(10);
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        String billStatusKey = billEntityType.getBillStatus();

        for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
            // The first element stands for its group, because the key fixes strategy and create
            // org for every member.
            DynamicObject data = entry.getValue().get(0);
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(data);
            List<Long> useorgList = new ArrayList<>(10);
            useorgList.add(createOrgId);
            // Subordinate and CU orgs are looked up for every group, whatever its strategy; they
            // are used only for strategy 6 records.
            List<Long> allSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), useorgList, true);
            List<Long> cuOrgIds = BaseDataCtrlAdapter.getCuOrgList((Long) ctrlView.getPkValue(), allSubOrgIds);
            for (DynamicObject dataInfo : entry.getValue()) {
                // Every record in the group gets the create org registration, including unaudited
                // bills.
                dataIds.add((Long) dataInfo.getPkValue());

                String status = "";
                // As in the single form, a status property not stored in the database leaves
                // status empty, so the record counts as unaudited.
                if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
                    status = dataInfo.getString(billStatusKey);
                }
                // 审核或者非单据才需要处理数据引用和数据权限表
                if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) {
                    // 处理控制策略变更的缓存问题
                    if ("5".equals(ctrlStrategy)) {
                        // 全局共享
                        BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityId);
                    } else if ("6".equals(ctrlStrategy)) {
                        // 公共组织共享
                        cuShareDataIds.add((Long) dataInfo.getPkValue());
                    }
                }
            }
            // A group is never empty, so this always saves the create org registration for all of
            // the group's ids and then empties the buffers for the CU step.
            if (dataIds.size() > 0) {
                useOrgSet.add(createOrgId);
                useRangeOrgList.add(createOrgId);
                clearOrgSet.add(createOrgId);
                BaseDataOrgRelationAdapter.saveBaseDataUseReg(entityId, dataIds, createOrgId, createOrgId, useOrgSet,
                        ctrlStrategy, false);
                BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityId, dataIds, useRangeOrgList);
                BaseDataCtrlCache.clearBaseDataFilter(entityId, clearOrgSet);
                useOrgSet.clear();
                useRangeOrgList.clear();
                clearOrgSet.clear();
            }
            // Only audited or non-bill strategy 6 records get the CU org range, and only when the
            // control view yields CU orgs.
            if (cuShareDataIds.size() > 0 && cuOrgIds.size() > 0) {
                clearOrgSet.addAll(cuOrgIds);
                useRangeOrgList.addAll(cuOrgIds);
                BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityId, cuShareDataIds, useRangeOrgList);
                BaseDataCtrlCache.clearBaseDataFilter(entityId, clearOrgSet);
                useOrgSet.clear();
                useRangeOrgList.clear();
                clearOrgSet.clear();
            }
            // Clearing again here also empties dataIds and cuShareDataIds, which are not cleared
            // inside the blocks above.
            useOrgSet.clear();
            useRangeOrgList.clear();
            clearOrgSet.clear();
            dataIds.clear();
            cuShareDataIds.clear();
        }
    }
}
