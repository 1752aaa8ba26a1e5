/*
 * Runs the audit-time work for base data records. Entities on the new model are handed whole to
 * the other BaseDataAuditService, and any failure there becomes a KDBizException. Other records
 * are grouped by control strategy and creating org, and control views are checked for the
 * strategies that need one. Strategy 6 groups then get their control-unit use range saved and
 * their filter cache cleared for the orgs found. Strategy 5 groups get their cached filters
 * cleared by entity prefix.
 */
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 审核时，处理基础资料业务
 */
public class BaseDataAuditService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataServiceImpl.class);

    /**
     * 基础资料审核业务处理
     */
    public void baseDataAuditHandler(DynamicObject[] baseDataArr) {
        // A null or empty array ends the call with no work.
        if (baseDataArr == null || baseDataArr.length == 0)
            return;
        // The first record's entity name alone decides whether the whole array takes the new-model
        // path.
        String entity = baseDataArr[0].getDataEntityType().getName();
        if (BaseDataCommonService.isNewModel(entity)) {
            try {
                new kd.bos.bd.service.BaseDataAuditService().baseDataAuditHandler(baseDataArr);
            } catch (Exception e) {
                LOGGER.error("审核数据生成位图信息失败", e);
                // The cause is only logged, so the caller sees a generic business exception.
                throw new KDBizException("fail to generate bitmap data on audit operation...");
            }
            return;
        }
        Set<String> needValidateCtrlViewEntityIds = new HashSet<>(baseDataArr.length);
        Map<String, List<DynamicObject>> dataMap = new HashMap<>(16);
        for (DynamicObject data : baseDataArr) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            Long createOrgID = getBaseDataCreateOrgId(data);
            // Records with strategy "6" and creating org 100 get the key "6_100" and share one
            // list. A null org id gives a key ending in "_null".
            String key = ctrlStrategy + "_" + createOrgID;
            List<DynamicObject> dataSet = dataMap.computeIfAbsent(key, k -> new ArrayList<>());
            dataSet.add(data);
            //以下控制策略必须存在控制视图
            if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
                needValidateCtrlViewEntityIds.add(data.getDataEntityType().getName());
            }
        }
        //判空控制视图
        Map<String, DynamicObject> ctrlViews = getCtrlViews(needValidateCtrlViewEntityIds);
        // One missing view stops the whole batch, including strategy 5 groups that need no view.
        if (notExistCtrlView(ctrlViews, needValidateCtrlViewEntityIds)) {
            return;
        }

        Set<Long> clearOrgSet = new HashSet<>();
        for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
            // The group key fixes the strategy, so the first record stands for the group's
            // strategy, entity and creating org.
            DynamicObject dataInfo = entry.getValue().get(0);
            String entityId = dataInfo.getDataEntityType().getName();
            String ctrlStrategy = dataInfo.getString("ctrlstrategy");
            // 以下控制策略无需处理，直接跳过
            if ("3".equals(ctrlStrategy) || "4".equals(ctrlStrategy) || "7".equals(ctrlStrategy)
                    || "1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {
                continue;
            }
            if ("6".equals(ctrlStrategy)) {
                DynamicObject[] dataInfos = entry.getValue().toArray(new DynamicObject[0]);
                DynamicObject createOrg = dataInfo.getDynamicObject("createorg");
                // A null view for this entity makes handleCuShareStrategy fail, and it catches the
                // error.
                handleCuShareStrategy(clearOrgSet, dataInfos, createOrg, ctrlViews.get(entityId));
                // clearOrgSet is never reset between groups, so each clear call also gets the orgs
                // from earlier strategy 6 groups.
                BaseDataCtrlCache.clearBaseDataFilter(entityId, clearOrgSet);
            } else if ("5".equals(ctrlStrategy)) {
                BaseDataCtrlCacheMrg.clearCacheWithPrefix(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), entityId);
            }
        }
    }

    /**
     * 判断是否存在控制视图，不存在则记录告警。
     *
     * @param ctrlViews 本次审核的基础资料控制视图数据
     * @param needValidateCtrlViewEntityIds 本次审核的基础资料类型列表
     * @return 返回true：存在部分基础资料缺少控制视图，跳过审核处理。
     */
    private boolean notExistCtrlView(Map<String, DynamicObject> ctrlViews, Set<String> needValidateCtrlViewEntityIds) {
        // If no record needs a view, the check passes.
        if (CollectionUtils.isEmpty(needValidateCtrlViewEntityIds)) {
            return false;
        }
        for (String entityId : needValidateCtrlViewEntityIds) {
            if (null == ctrlViews.get(entityId)) {
                LOGGER.warn("本次审核的基础资料中，部分数据不存在控制视图，不进行审核操作。基础资料类型：" + entityId);
                // The first entity found with no view is logged, and the method returns at once.
                return true;
            }
        }
        return false;
    }

    /**
     * 控制单元共享策略处理
     *
     * @param clearOrgSet 汇总处理到的组织
     * @param dataInfos 基础资料数据包
     * @param createOrg 创建组织
     * @param ctrlView 控制视图
     */
    private void handleCuShareStrategy(Set<Long> clearOrgSet, DynamicObject[] dataInfos, DynamicObject createOrg, DynamicObject ctrlView) {
        // Any exception is logged and swallowed, so the caller still clears caches and moves on to
        // later groups.
        try {
            // 获取创建组织及创建组织下级组织
            List<Long> useOrgList = new ArrayList<>(1);
            useOrgList.add((Long) createOrg.getPkValue());
            // The creating org, passed in a one-element list, is looked up with the view id to get
            // its subordinate orgs.
            List<Long> allSubordinateOrg = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), useOrgList, true);
            // 筛选allSubordinateOrg中的控制单元
            List<Long> orgList = getCuOrgIds((Long) ctrlView.getPkValue(), allSubordinateOrg);
            clearOrgSet.addAll(orgList);
            // Only the orgs that pass the control-unit filter are passed to the use-range save.
            saveBaseDataUseRange(dataInfos, orgList);
        } catch (Exception e) {
            LOGGER.error("BaseDataServiceHelper.baseDataAddnewHandler" + e.getMessage(), e);
        }
    }

    /**
     * 过滤组织得到视图下启用的控制单元
     */
    public List<Long> getCuOrgIds(Long viewId, List<Long> orgIds) {
        // A row must satisfy all four conditions: org in the list, the given view, a control-unit
        // flag set, and enabled.
        QFilter f1 = new QFilter("org", "in", orgIds);
        QFilter f2 = new QFilter("view.id", "=", viewId);
        QFilter f3 = new QFilter("isctrlunit", "=", Boolean.TRUE);
        QFilter f4 = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] qFilters = null;
        qFilters = new QFilter[]{f1, f2, f3, f4};

        List<Long> cuOrgIds = new ArrayList<>(16);
        ORM ormOV = ORM.create();
        // Try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = ormOV.queryDataSet(BaseDataServiceImpl.class.getName(), "bos_org_structure", "org.id", qFilters)) {
            for (Iterator<Row> it = ds.iterator(); it.hasNext(); ) {
                Row row = it.next();
                Long orgId = row.getLong("org.id");
                // Rows with a null org id are skipped, so the list holds only real ids.
                if (orgId != null) {
                    cuOrgIds.add(orgId);
                }
            }
        }
        return cuOrgIds;
    }
    
}
