/*
 * Moves base data records to a new owning organization and rebuilds the organization registrations
 * and caches that go with them. managePermChange first lets the extension service and the control
 * plugin drop ids, then loads the remaining records. On the new model it hands each group to
 * BaseDataCommonService. On the old model it deletes use-range rows, saves the new create and
 * owning org, then clears and rebuilds use registrations per record. baseDataOrgChangeHandler
 * rebuilds one record's use registration, use range and filter caches from its create org and
 * control strategy.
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
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

@SdkInternal
public class BaseDataDrmAdapter {

    private static Log logger = LogFactory.getLog(BaseDataDrmAdapter.class);

    /**
     * dataIds is edited in place by the extension and plugin checks, so the caller's list must be
     * mutable and, after the call, holds only the ids that passed. The plugin's
     * afterPermChangeCheck runs only when a change was attempted; every early return skips it.
     */
    public static void managePermChange(String entity, List<Long> dataIds, Long orgId) {
        if (CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        // DRM扩展
        permChangeExt(entity, dataIds, orgId);
        // The extension step can reject every id, which ends the call before any load or plugin
        // check.
        if (dataIds.isEmpty()) {
            return;
        }
        final DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataCtrlAdapter.getBaseDataCtrlPlugin(entity);
        // Without a plugin the map stays empty, so the removeAll below removes nothing.
        Map<Long, String> bizCheckResultMap = new HashMap<>(8);
        if (baseDataCtrlPlugin != null) {
            // The plugin gets a copy, so it cannot alter dataIds directly; each key of the
            // returned map is an id that failed its check.
            bizCheckResultMap = baseDataCtrlPlugin.orgPermChangeCheck(new ArrayList<>(dataIds), org);
        }
        // 去掉业务校验不通过的数据
        dataIds.removeAll(bizCheckResultMap.keySet());
        if (dataIds.isEmpty()) {
            return;
        }
        // Ids that no longer exist are not returned here, so load may be shorter than dataIds.
        final DynamicObject[] load = BusinessDataServiceHelper.load(dataIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
        if (null == load || load.length == 0) {
            return;
        }
        if (BaseDataCommonService.isNewModel(entity)) {
            // Records are grouped by control strategy, then by create org, so ids of create org
            // 100 under strategies "5" and "6" become two separate calls.
            Map<String, Map<Long, List<Long>>> strategyDataMap = new HashMap<>(5);
            for (DynamicObject data : load) {
                String strategy = data.getString("ctrlstrategy");
                Map<Long, List<Long>> orgDataMap = strategyDataMap.computeIfAbsent(strategy, k -> new HashMap<>(16));
                Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, "createorg");
                orgDataMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add((Long) data.getPkValue());
            }
            BaseDataCommonService service = new BaseDataCommonService();
            // 按控制策略和创建组织分组处理
            for (Map<Long, List<Long>> orgDataMap : strategyDataMap.values()) {
                for (Map.Entry<Long, List<Long>> entry : orgDataMap.entrySet()) {
                    service.changeOrgPermOnNewModel(entity, org, entry.getValue(), entry.getKey());
                }
            }
            if (baseDataCtrlPlugin != null) {
                baseDataCtrlPlugin.afterPermChangeCheck(dataIds);
            }
            // The new model does its own work inside changeOrgPermOnNewModel, so the cache
            // clearing, deletes and save below must not run for it.
            return;
        }
        // 清权限缓存
        BaseDataServiceHelper.clearCache(load);
        // 清权限标识，删除dbtable_u的数据
        deleteBaseDataUseRange(entity, dataIds);

        // 新创建组织
        List<DynamicObject> saveData;
        saveData = new ArrayList<>(load.length);
        for (DynamicObject data : load) {
            // Both the create org and the owning org become the target org, so the records look as
            // if they had been created there.
            data.set("createorg", org);
            data.set("org", org);
            saveData.add(data);
        }

        if (saveData.size() > 0) {
            // The save must come first, because handleUseData reads the new create org when it
            // rebuilds the registrations.
            SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
            handleUseData(saveData);
        }
        if (baseDataCtrlPlugin != null) {
            baseDataCtrlPlugin.afterPermChangeCheck(dataIds);
        }
    }

    /**
     * Asks the extension service once per current create org. A refusal for an org removes all of
     * that org's ids from dataIds; an accepted call still removes each id that is a key of its
     * returned data map.
     */
    private static void permChangeExt(String entity, List<Long> dataIds, Long orgId) {
        // Only id and createorg are queried, which is enough to group the ids by their current
        // create org.
        DynamicObjectCollection coll = QueryServiceHelper.query(entity, "id, createorg", new QFilter[]{new QFilter("id", "in", dataIds)});
        Map<Long, Set<Long>> org2DataMap = new HashMap<>(16);
        for (DynamicObject row : coll) {
            org2DataMap.computeIfAbsent(row.getLong("createorg"), k -> new HashSet<>(16)).add(row.getLong("id"));
        }
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entity);
        for (Map.Entry<Long, Set<Long>> entry : org2DataMap.entrySet()) {
            ExtActionInfo extActionInfo = ext.beforePermChange(entity, entry.getKey(), orgId, entry.getValue());
            if (!extActionInfo.isExecute()) {
                // 本次按组织全部校验不过
                dataIds.removeAll(entry.getValue());
                continue;
            }
            Map<Long, Map<Long, String>> data = extActionInfo.getData();
            if (!data.isEmpty()) {
                dataIds.removeAll(data.keySet());
            }
        }
    }

    /**
     * Uses the table named by the entity alias plus "_U", so alias T_X gives T_X_U, and runs one
     * batched delete per id.
     */
    private static void deleteBaseDataUseRange(String entity, List<Long> dataIds) {
        try {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
            DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
            String useRangeTableName = dt.getAlias() + "_U";
            String deleteUseRangeSql = "delete from " + useRangeTableName + " where fdataid = ?";
            List<Object[]> paramsList = new ArrayList<>(dataIds.size());
            for (Long dataId : dataIds) {
                paramsList.add(new Object[]{dataId});
            }
            DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);
        } catch (Exception e) {
            // A failure is logged and swallowed, so the save and re-registration go ahead even if
            // the old use-range rows remain.
            logger.error(e);
        }
    }

    /**
     * saveData must be non-empty and all of one entity type, because the table and route come from
     * its first element.
     */
    private static void handleUseData(List<DynamicObject> saveData) {
        DynamicObject dataInfo = saveData.get(0);
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        String baseDataUseRegTableName = baseDataTableName + "UseReg";
        String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append(baseDataUseRegTableName).append(" where fdataid in (");
        Object[] param = new Object[saveData.size()];
        // Three records build "where fdataid in ( ?, ?, ?)": one placeholder per record, with a
        // comma after all but the last.
        for (int i = 0; i < saveData.size(); i++) {
            sb.append(" ?");
            param[i] = saveData.get(i).getPkValue();
            if (i != (saveData.size() - 1)) {
                sb.append(",");
            }
        }
        sb.append(")");
        // The delete runs in its own new transaction; a failure marks it for rollback and is
        // rethrown, which stops the per-record handling below.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DB.execute(dbRoute, sb.toString(), param);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        // Each record's registrations are rebuilt only after its old UseReg rows are gone.
        for (DynamicObject obj : saveData) {
            BaseDataServiceHelper.baseDataOrgChangeHandler(obj);
        }
    }

    /**
     * Rebuilds one old-model record's use registration and use range from its create org. The
     * record's type must be a BillEntityType, or the cast below fails.
     */
    public static void baseDataOrgChangeHandler(DynamicObject dataInfo) {
        if (dataInfo == null) {
            return;
        }
        String entityId = dataInfo.getDataEntityType().getName();
        if (BaseDataCommonService.isNewModel(entityId)) {
            // New-model entities are refused outright, because their registrations are kept by
            // BaseDataCommonService.
            throw new KDBizException("the model has been upgraded, please call new method <BaseDataCommonService.changeOrgPermOnNewModel()>.");
        }
        List<Long> useOrgSet = new ArrayList<>(10);
        Set<Long> clearOrgSet = new HashSet<>(16);
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);
        // The filter cache key joins entity name and create org, so entity abc with create org 100
        // gives abc100.
        String key = entityId + createOrgId;
        BaseDataCtrlCacheMrg.clearCache(type, key);
        // 清组织引用容器
        BaseDataCtrlCache.clearBaseDataUseRange(entityId, createOrgId);
        clearOrgSet.add(createOrgId);
        useOrgSet.add(createOrgId);
        String ctrlStrategy = dataInfo.getString("ctrlstrategy");
        BillEntityType billEntityType = (BillEntityType) dataInfo.getDataEntityType();
        String billStatusKey = billEntityType.getBillStatus();

        String status = "";
        // The status is read only when the status property is stored in the database; otherwise it
        // stays empty and the record counts as unaudited.
        if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
            status = dataInfo.getString(billStatusKey);
        }

        // 审核或者非单据才需要处理数据引用和数据权限表
        if ((StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) && !"7".equals(ctrlStrategy)) {
            // Strategies 1 to 4 need a control view. Without one the method returns before saving
            // any registration; a record skipped by the condition above still gets the
            // create-org-only registration below.
            if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "3".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {
                DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
                if (null == ctrlView) {
                    return;
                }
            }
            // For strategy 6, the CU orgs found below the create org in the control view join both
            // the use list and the cache clear set.
            if ("6".equals(ctrlStrategy)) {
                try {
                    DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
                    if (null == ctrlView) {
                        return;
                    }
                    List<Long> useorgList = new ArrayList<>(10);
                    useorgList.add(createOrgId);
                    List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), useorgList, true);
                    if (CollectionUtils.isNotEmpty(orgList)) {
                        List<Long> cuOrgIds = BaseDataCtrlAdapter.getCuOrgList((Long) ctrlView.getPkValue(), orgList);
                        useOrgSet.addAll(cuOrgIds);
                        clearOrgSet.addAll(cuOrgIds);
                    }
                } catch (Exception e) {
                    // Any failure here is only logged, and the record keeps a registration for its
                    // create org alone.
                    logger.error("BaseDataServiceHelper.baseDataOrgChangeHandler", e);
                }
            }
        }
        // useOrgSet always starts with the create org, so this block runs on every path that
        // reaches it.
        if (useOrgSet.size() > 0) {
            List<Long> dataIds = new ArrayList<>(1);
            dataIds.add((Long) dataInfo.getPkValue());
            // The create org is passed as both org arguments, and the same org list feeds the use
            // registration and the use range.
            BaseDataOrgRelationAdapter.saveBaseDataUseReg(entityId, dataIds, createOrgId, createOrgId, useOrgSet, ctrlStrategy,
                    false);
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityId, dataIds, useOrgSet);
            BaseDataCtrlCache.clearBaseDataFilter(entityId, clearOrgSet);
        }
    }
}
