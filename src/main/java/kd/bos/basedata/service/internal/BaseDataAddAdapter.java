package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * 新增、提交基础资料时，为创建组织登记使用关系和使用范围
 */
@SdkInternal
public class BaseDataAddAdapter {

    private static Log logger = LogFactory.getLog(BaseDataAddAdapter.class);

    public static void baseDataAddnewHandler(DynamicObject[] objs) {
        registerCreateOrg(objs);
    }

    public static void baseDataSubmitHandler(DynamicObject[] datas) {
        registerCreateOrg(datas);
    }

    /**
     * Each data is registered for its create org (create org = admin org = use org, not assigned)
     * under its own control strategy and enters the create org's use range. Data without a create
     * org, and entities without control, are left alone.
     */
    private static void registerCreateOrg(DynamicObject[] dataArr) {
        if (dataArr == null || dataArr.length == 0) {
            return;
        }
        // The whole array is treated as one entity, read from the first element.
        String entityId = dataArr[0].getDataEntityType().getName();
        if (!BaseDataCtrlAdapter.checkBaseDataCtrl(entityId)) {
            return;
        }
        if (BaseDataCommonService.isNewModel(entityId)) {
            // New-model entities are handled there, and none of the registration below runs.
            new BaseDataCommonService().handleNewCtrlData(dataArr);
            return;
        }
        Map<Long, Map<Long, String>> orgDataStrategyMap = new HashMap<>(8);
        List<Object[]> useRangeParams = new ArrayList<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(data);
            // 0L from getBaseDataCreateOrgId means no create org. A null would throw
            // NullPointerException on unboxing.
            if (createOrgId == 0L) {
                logger.info("基础资料没有创建组织，不登记使用关系：" + data.getPkValue());
                continue;
            }
            Long dataId = (Long) data.getPkValue();
            // Grouped per create org as org → data ID → strategy text.
            orgDataStrategyMap.computeIfAbsent(createOrgId, k -> new HashMap<>(16)).put(dataId, data.getString("ctrlstrategy"));
            useRangeParams.add(new Object[]{dataId, createOrgId});
        }
        // Every data lacked a create org, so there is nothing to save or clear.
        if (orgDataStrategyMap.isEmpty()) {
            return;
        }
        // The use registration and use range are written before the caches are cleared.
        BaseDataOrgRelationAdapter.saveUseRegOnAddOp(entityId, orgDataStrategyMap);
        BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityId, useRangeParams);
        // The strategy-specific clearing covers the orgs that can see the data; the create orgs'
        // filters are cleared for every strategy.
        BaseDataOrgRelationAdapter.clearCache(dataArr);
        // Copied into a Set because clearBaseDataFilter takes one.
        BaseDataCtrlCache.clearBaseDataFilter(entityId, new HashSet<>(orgDataStrategyMap.keySet()));
    }
}
