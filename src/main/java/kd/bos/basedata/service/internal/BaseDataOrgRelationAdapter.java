/*
 * Keeps the per-entity use-registration tables, named by the entity alias plus "UseReg", which
 * record which use orgs hold which base data rows. It also clears the use-range and filter caches
 * that depend on those rows. The package-level static save and read methods pass through one
 * shared private subclass of AbstractBaseDataService. saveUseRegOnAddOp writes its rows directly
 * with SQL, and the clearCache overloads choose what to clear from each record's control strategy.
 * The orgAddNewHandler overloads copy strategy "1" and "2" rows from a control org to newly added
 * orgs, and they skip entities for which BaseDataCommonService.isNewModel is true.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.basedata.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataAuditService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class BaseDataOrgRelationAdapter{

    private static Log logger = LogFactory.getLog(BaseDataOrgRelationAdapter.class);

    /**
     * Passes through to the superclass save for already loaded objects, so the whole array shares
     * one create org, admin org, use org list and strategy.
     */
    static void saveBaseDataUseReg(DynamicObject[] dataArr, Long createOrgId, Long adminOrgId, List<Long> useOrgList,
        String strategy) {
        service.insertBaseDataUseReg(dataArr, createOrgId, adminOrgId, useOrgList, strategy);
    }

    static void saveBaseDataUseRange(DynamicObject[] dataArr, List<Long> useOrgList) {
        service.saveBaseDataUseRange(dataArr, useOrgList);
    }

    /**
     * The form without an assign org passes through the private overload, which adds an assign org
     * of 0L and calls the eight-argument save.
     */
    static void saveBaseDataUseReg(String entityId, List<Long> dataIds, Long createOrgId, Long adminOrgId,
        List<Long> useOrgIds, String strategy, boolean isAssign) {
        service.insertBaseDataUseReg(entityId, dataIds, createOrgId, adminOrgId, useOrgIds, strategy, isAssign);
    }

    /**
     * Brings the registration rows of orgDataStrategyMap (use org to data id to strategy) into
     * line with the map. Each pair is set so that create org and admin org equal the use org, the
     * assign org is 0 and the assign flag is "0". For example, with {100:{1:"7",2:"7"}}, a stored
     * row (100,1) with create org 200 is updated, and a missing pair (100,2) is inserted as
     * [100,2,100,100,"7","0",0].
     */
    static void saveUseRegOnAddOp(String entityId,Map<Long,Map<Long,String>> orgDataStrategyMap){
        List<Long> dataIds=new ArrayList<>(10);
        // The same data id can appear under several orgs, so the id list used in the IN clause may
        // hold repeats.
        orgDataStrategyMap.values().forEach(m->{dataIds.addAll(m.keySet());});
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityId);
        // The registration table sits next to the entity's own table, and its name is built from
        // the entity alias.
        String tableName =dt.getAlias()+"UseReg";
        DBRoute route =DBRoute.of(dt.getDBRouteKey());
        SqlBuilder builder =new SqlBuilder();
        builder.append(" select fdataid,fuseorgid,fcreateorgid,fadminorgid,fassignorgid,FCtrlStrategy from ");
        // The two IN lists are independent, so the query can return pairs the map does not hold,
        // for example an org paired with data that belongs only to another org. The loop filters
        // those rows out.
        builder.append(tableName).append("  where ").appendIn("fuseorgid",orgDataStrategyMap.keySet().toArray())
            .append("  and ").appendIn("fdataid",dataIds.toArray());
        Set<String> existInfos =new HashSet<>(16);
        List<Object[]> fixUseRegParamList =new ArrayList<>(10);
        try(DataSet ds=DB.queryDataSet(BaseDataOrgRelationAdapter.class.getName(),route,builder)){
            for(Row row:ds){
                Long useOrgId =row.getLong("fuseorgid");
                Map<Long,String> dataStrategy=orgDataStrategyMap.get(useOrgId);
                // Skips rows whose org maps to no data, or to a null or empty map.
                if(CollectionUtils.isEmpty(dataStrategy)){continue;}
                Long dataId =row.getLong("fdataid");
                String strategy=dataStrategy.get(dataId);
                // A pair that came back from the cross-product query but is not in this org's map
                // is neither updated nor marked as existing.
                if(null==strategy){continue;}
                // "org?data" keys, such as "100?1", record the pairs already stored, so the insert
                // pass below creates only the missing ones.
                existInfos.add(useOrgId+"?"+dataId);
                Long createOrgId=row.getLong("fcreateorgid");
                // A stored row is rewritten only when one of the four columns differs from the
                // target values, which saves updates for rows already correct.
                boolean needFix =!Objects.equals(useOrgId,createOrgId)||!Objects.equals(useOrgId,row.getLong("fadminorgid"))||
                    !Objects.equals(0L,row.getLong("fassignorgid"))||!Objects.equals(strategy,row.getString("FCtrlStrategy"));
                if(needFix){
                    // The values follow the placeholders of the UPDATE: the five SET columns
                    // first, then the use org and data id of the WHERE clause.
                    fixUseRegParamList.add(new Object[]{useOrgId,useOrgId,0L,"0",strategy,useOrgId,dataId});
                }
            }
        }
        // The updates and all insert batches run in one transaction, so a failure in any batch
        // rolls back the rest.
        TXHandle h= TX.required();
        try{
            if(!fixUseRegParamList.isEmpty()){
                StringBuilder fixSql =new StringBuilder();
                fixSql.append("update ").append(tableName).append(" set ")
                    .append(" fcreateorgid = ?,fadminorgid = ?,fassignorgid = ?,fisassign = ?,FCtrlStrategy = ?")
                    .append(" where fuseorgid = ? and fdataid = ? ");
                DB.executeBatch(route,fixSql.toString(),fixUseRegParamList);
            }
            String insertSql=" insert into "+tableName+"(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign, FAssignOrgID) values(?, ?, ?, ?, ?, ?, ?) ";
            List<Object[]> paramsList =new ArrayList<>(10);
            for(Map.Entry<Long,Map<Long,String>> orgEntry:orgDataStrategyMap.entrySet()){
                Map<Long,String> dataStrategy=orgEntry.getValue();
                if(null==dataStrategy){continue;}
                Long useOrgId = orgEntry.getKey();
                for(Map.Entry<Long,String> entry:dataStrategy.entrySet()){
                    Long dataId =entry.getKey();
                    if(!existInfos.contains(useOrgId+"?"+dataId)){
                        // The insert sets the same target values as the update above: admin org
                        // equals the use org, the assign flag is "0" and the assign org is 0.
                        paramsList.add(new Object[]{useOrgId,dataId,useOrgId,useOrgId,entry.getValue(),"0",0L});
                        // Flushes every 10,000 rows to limit the size of a single batch. The list
                        // is then replaced, and the leftover is written after the loop.
                        if(paramsList.size()==10000){
                            DB.executeBatch(route,insertSql,paramsList);
                            paramsList=new ArrayList<>(10);
                        }
                    }
                }
            }
            if(!paramsList.isEmpty()){
                DB.executeBatch(route,insertSql,paramsList);
            }
        }catch (Exception ex){
            logger.error("批量保存基础数据使用关系失败",ex);
            // Rollback is marked before the exception is rethrown, so closing the handle in
            // finally does not commit partial rows.
            h.markRollback();
            throw ex;
        }finally {
            h.close();
        }
    }

    @Deprecated
    static void saveBaseDataUseRange(String entityId, List<Long> dataIds, List<Long> useOrgIds) {
        service.saveBaseDataUseRange(entityId, dataIds, useOrgIds);
    }

    /**
     * Returns nothing; the results go into the allUseReg and allUseRegMap maps that the caller
     * passes in.
     */
    static void getUseReg(
        String entityId, Set<Long> dataIds, Set<Long> orgIds, Map<Long, List<Long>> allUseReg,
        Map<String, Map<String, Long>> allUseRegMap) {
        service.selectUseReg(entityId, dataIds, orgIds, allUseReg, allUseRegMap);
    }

    static void saveBaseDataUseReg(String entityId, List<Long> dataIds, Long createOrgId, Long adminOrgId,
        List<Long> useOrgIds, String strategy, boolean isAssign, Long assignOrgId) {

        service.insertBaseDataUseReg(entityId, dataIds, createOrgId, adminOrgId, useOrgIds, strategy, isAssign,
            assignOrgId);

    }

    static void saveBaseDataUseRange(String entityId, List<Object[]> saveParams) {
        service.saveBaseDataUseRange(entityId, saveParams);
    }

    /**
     * Makes protected AbstractBaseDataService operations reachable from the outer static methods
     * through private pass-through methods.
     */
    private static class BaseDataOrgRelationService extends AbstractBaseDataService{

        private void insertBaseDataUseReg(DynamicObject[] dataArr, Long createOrgId, Long adminOrgId,
            List<Long> useOrgList, String strategy) {
            super.saveBaseDataUseReg(dataArr, createOrgId, adminOrgId, useOrgList, strategy);
        }

        private void insertBaseDataUseReg(String entityId, List<Long> dataIds, Long createOrgId, Long adminOrgId,
            List<Long> useOrgIds, String strategy, boolean isAssign) {
            // Without an explicit assign org, 0L is used, the same value saveUseRegOnAddOp writes
            // for its rows.
            Long assignOrgId = 0L;
            insertBaseDataUseReg(entityId, dataIds, createOrgId, adminOrgId, useOrgIds, strategy, isAssign, assignOrgId);
        }

        private void selectUseReg(String entityId, Set<Long> dataIds, Set<Long> orgIds, Map<Long, List<Long>> allUseReg,
            Map<String, Map<String, Long>> allUseRegMap) {
            super.getUseReg(entityId, dataIds, orgIds, allUseReg, allUseRegMap);
        }

        private void insertBaseDataUseReg(String entityId, List<Long> dataIds, Long createOrgId, Long adminOrgId,
            List<Long> useOrgIds, String strategy, boolean isAssign, Long assignOrgId) {
            super.saveBaseDataUseReg(entityId, dataIds, createOrgId, adminOrgId, useOrgIds, strategy, isAssign,
                assignOrgId);
        }
    }

    /**
     * One instance holds no state of its own and serves every static pass-through call of this
     * class.
     */
    private static BaseDataOrgRelationService service = new BaseDataOrgRelationService();

    /**
     * Clear base data use range and filter cache.
     *
     * @param dataArr data
     */
    public static void clearCache(DynamicObject[] dataArr) {
        // A null or empty array is a no-op, because the entity is read from the first element.
        if (dataArr == null || dataArr.length == 0) {
            return;
        }

        // The entity of the first element is taken for the whole array, so callers pass records of
        // one entity only.
        String entityId = dataArr[0].getDataEntityType().getName();
        // New-model entities skip all SQL and cache logic below and go through the unaudit
        // handler. Any failure there is logged and rethrown as a KDBizException.
        if (BaseDataCommonService.isNewModel(entityId)) {
            try {
                final BaseDataAuditService baseDataAuditService = new BaseDataAuditService();
                baseDataAuditService.baseDataUnAuditHandler(dataArr);
                return;
            } catch (Exception e) {
                logger.error("反审核数据生成位图信息失败", e);
                throw new KDBizException("fail to generate bitmap data on unaudit operation...");
            }
        }

        // Groups records by control strategy and create org, so each distinct pair triggers one
        // cache clear instead of one per record.
        Map<String, List<DynamicObject>> dataMap = new HashMap<>(8);
        for (DynamicObject data : dataArr) {
            Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(data);
            String ctrlStrategy = data.getString("ctrlstrategy");
            // A record with strategy "2" and create org 100 falls in group "2_100"; a null
            // strategy gives "null_100", which matches no branch below.
            dataMap.computeIfAbsent( ctrlStrategy + "_" + createOrgId, k -> new ArrayList<>(10)).add(data);
        }
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        final IDataEntityType dt = dataArr[0].getDataEntityType();
        entityId = dt.getName();
        String baseDataTableName = dt.getAlias();
        final String useRegTableName = baseDataTableName + "UseReg";
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        for (Map.Entry<String,List<DynamicObject>> entry : dataMap.entrySet()) {
            DynamicObject dataInfo = entry.getValue().get(0);
            Long createOrgId =BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);
            // Groups whose create org is 0 clear nothing.
            if (createOrgId == 0L) {
                continue;
            }
            String ctrlStrategy = entry.getKey().split("_")[0];
            // Strategy "5" clears every filter and use-range entry whose key starts with the
            // entity id, whatever the org.
            if ("5".equals(ctrlStrategy)) {
                BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entityId);
                BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityId);
            } else if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {
                final List<DynamicObject> dataInfos=entry.getValue();
                List<Object> params=new ArrayList<>(dataInfos.size());
                for(DynamicObject data:dataInfos){
                    params.add(data.getPkValue());
                }
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fuseorgid from ").append(useRegTableName).append(" where ").appendIn("fdataid", params);
                // A set keeps each use org once, even when it is registered for several records in
                // the group.
                Set<Long> result = DB.query(dbRoute, sql, rs -> {
                    Set<Long> set = new HashSet<>(16);
                    while (rs.next()) {
                        set.add(rs.getLong("fuseorgid"));
                    }
                    return set;
                });
                BaseDataCtrlCache.clearBaseDataUseRange(entityId, result);
                BaseDataCtrlCache.clearBaseDataFilter(entityId, result);
            } else if ("6".equals(ctrlStrategy)) {
                DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
                if (null == ctrlView) {
                    // With no control view this group is skipped; the other groups are still
                    // processed.
                    continue;
                }
                List<Long> useorgList = new ArrayList<>(Collections.singletonList(createOrgId));
                // The orgs to clear are those returned for the create org in the entity's control
                // view tree.
                List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), useorgList, true);
                Set<Long> clearOrgSet = new HashSet<>(orgList);
                BaseDataCtrlCache.clearBaseDataUseRange(entityId, clearOrgSet);
                BaseDataCtrlCache.clearBaseDataFilter(entityId, clearOrgSet);
            } else if ("7".equals(ctrlStrategy)) {
                // The key is the entity id followed directly by the create org id, so entity "E"
                // with org 100 gives "E100".
                final String key = entityId + createOrgId;
                BaseDataCtrlCacheMrg.clearCache(type, key);
                BaseDataCtrlCache.clearBaseDataUseRange(entityId, createOrgId);
            }
        }
    }

    /**
     * Clear base data use range and filter cache.
     *
     * @param dataInfo data
     */
    public static void clearCache(DynamicObject dataInfo) {
        String ctrlStrategy;
        try {
            // Reloads the record so the strategy comes from the stored row, not from the caller's
            // copy. A load failure is logged and nothing is cleared.
            dataInfo = BusinessDataServiceHelper.loadSingle(dataInfo.getPkValue(),
                dataInfo.getDynamicObjectType().getName());
            ctrlStrategy = dataInfo.getString("ctrlstrategy");
        } catch (Exception ex) {
            logger.error(ex);
            return;
        }
        // A record without a control strategy leaves all caches as they are.
        if (ctrlStrategy == null) {
            return;
        }
        final String entityId = dataInfo.getDataEntityType().getName();
        // New-model entities go through the array overload, which hands them to the unaudit
        // handler.
        if(BaseDataCommonService.isNewModel(entityId)){
            clearCache(new DynamicObject[]{dataInfo});
            return;
        }
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        final String useRegTableName = baseDataTableName + "UseReg";
        final String dbRouteKey = ORM.create().getDataEntityType(entityId).getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);

        // A create org of 0 returns before any cache work, as in the array overload.
        if (createOrgId == 0L) {
            return;
        }

        final String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        clearCacheWithStrategyType(dataInfo, ctrlStrategy, useRegTableName, entityId, dbRoute, createOrgId, type);
    }

    /**
     * Clears caches for one record with the same strategy branches as the array overload. Here
     * strategies "1" and "2" read the use orgs of a single data id.
     */
    private static void clearCacheWithStrategyType(DynamicObject dataInfo, String ctrlStrategy, String useRegTableName,
                                                    String entity, DBRoute dbRoute, Long createOrgId, String type) {
        if ("5".equals(ctrlStrategy)) {
            BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, entity);
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entity);
        } else if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {
            final String sql = "select fuseorgid from " + useRegTableName + " where fdataid = ?";
            final Object[] param = new Object[] {dataInfo.getPkValue()};
            // Each use org registered for the record is collected once, and both caches are
            // cleared for exactly those orgs.
            Set<Long> result = DB.query(dbRoute, sql, param, rs -> {
                Set<Long> set = new HashSet<>(16);
                while (rs.next()) {
                    set.add(rs.getLong("fuseorgid"));
                }
                return set;
            });
            BaseDataCtrlCache.clearBaseDataUseRange(entity, result);
            BaseDataCtrlCache.clearBaseDataFilter(entity, result);
        } else if ("6".equals(ctrlStrategy)) {
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            // Without a control view, there is no org tree to clear and the call ends.
            if (null == ctrlView) {
                return;
            }
            List<Long> useorgList = new ArrayList<>(Collections.singletonList(createOrgId));
            List<Long> orgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), useorgList, true);
            Set<Long> clearOrgSet = new HashSet<>(orgList);
            BaseDataCtrlCache.clearBaseDataFilter(entity, clearOrgSet);
            BaseDataCtrlCache.clearBaseDataUseRange(entity, clearOrgSet);
        } else if ("7".equals(ctrlStrategy)) {
            final String key = entity + createOrgId;
            BaseDataCtrlCacheMrg.clearCache(type, key);
            BaseDataCtrlCache.clearBaseDataUseRange(entity, createOrgId);

        }
    }

    /**
     * 新增组织处理
     *
     * @param orgId 新增的组织
     */
    public static void orgAddNewHandler(Long orgId) {
        // 获取新增组织信息
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // 组织职能
        String selectFields = "id,fnumber number,fname name,ffieldname,propertyname";
        // Only enabled, visible org functions are checked for the new org.
        QFilter[] filters = new QFilter[] {new QFilter("enable", "=", true), new QFilter("visiable", "=", true)};
        DynamicObjectCollection orgBizCol = QueryServiceHelper.query("bos_org_biz", selectFields, filters);
        if (orgBizCol == null || orgBizCol.size() == 0) {
            logger.info("异常，组织职能列表为空。");
            return;
        }

        for (DynamicObject orgBiz : orgBizCol) {
            // 组织类型
            String orgType = orgBiz.getString("number");
            // 组织字段名
            String propertyName = orgBiz.getString("propertyname");
            // A function with a property name applies only if the new org's boolean field of that
            // name is true. A function without one always applies.
            if (propertyName != null && !StringUtils.isEmpty(propertyName.trim())) {
                // 组织字段名不为空
                // 该字段为false则不需要处理
                if (!orgInfo.getBoolean(propertyName)) {
                    continue;
                }
            }
            // 查询受组织类型控制的基础数据
            selectFields = "id,basedata.id entityID,ctrlview.treetype";
            // The function number is matched against the control tree type here and is also parsed
            // with Long.valueOf for the control-unit lookup, so a number that is not numeric text
            // throws NumberFormatException out of the method.
            QFilter orgTypeFilter = new QFilter("ctrlview.treetype", "=", orgType);
            filters = new QFilter[] {orgTypeFilter};
            DynamicObjectCollection baseDataTypeCol = QueryServiceHelper.query("bd_basedataview", selectFields, filters);
            if (baseDataTypeCol == null || baseDataTypeCol.size() == 0) {
                continue;
            }
            // 获取控制组织id
            Long ctrlOrgId = OrgServiceHelper.getCtrlUnitByOrgId(Long.valueOf(orgType), orgId);
            for (DynamicObject baseDataType : baseDataTypeCol) {
                // 基础数据类型
                String entity = baseDataType.getString("entityID");
                // New-model entities are left out; their use data is not kept in these
                // registration tables.
                if(BaseDataCommonService.isNewModel(entity)){continue;}
                // 基础数据表名
                MainEntityType entityType;
                DBRoute dbRoute;
                // If the metadata or route of an entity cannot be resolved, that entity is logged
                // and skipped, and the others still run.
                try {
                    entityType = EntityMetadataCache.getDataEntityType(entity);
                    final String dbRouteKey = entityType.getDBRouteKey();
                    dbRoute = DBRoute.of(dbRouteKey);
                } catch (Exception ex) {
                    logger.error("获取对象报错", ex);
                    continue;
                }

                String baseDataTableName = entityType.getAlias();
                String dataBaseUsingTableName = baseDataTableName + "UseReg";
                // 新增组织使用关系
                StringBuilder insertSql = new StringBuilder();
                insertSql.append(" insert into ").append(dataBaseUsingTableName);
                insertSql.append(" (FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy)");
                // Copies the control org's strategy "1" and "2" rows to the new org with one
                // INSERT ... SELECT. The not-exists subquery skips data the new org already holds,
                // so a rerun adds no duplicates.
                insertSql.append(" select ? FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy ");
                insertSql.append(" from ").append(dataBaseUsingTableName).append(" p ");
                insertSql.append(" where FUseOrgID = ? ");
                insertSql.append(" and (FCtrlStrategy = '").append("1")
                    .append('\'');
                insertSql.append("  or FCtrlStrategy = '").append("2")
                    .append("')");
                insertSql.append(" and not exists(SELECT FDataID from ").append(dataBaseUsingTableName).append(" c ");
                insertSql.append("   where c.FUseOrgID = ? and c.FDataID = p.FDataID) ");
                // The values match the placeholders in order: new org as the use org, control org
                // as the source of rows, and new org again for the not-exists check.
                Object[] params = new Object[] {orgId, ctrlOrgId, orgId};
                // Each entity runs in its own transaction. A failure is logged and does not stop
                // the remaining entities.
                try {
                    final TXHandle h = TX.beginRequired();
                    try {
                        DB.execute(dbRoute, insertSql.toString(), params);
                    } finally {
                        if (h != null){
                            h.close();
                        }
                    }
                } catch (Exception ex) {
                    logger.info("新增数据应用关系报错", ex);
                }
            }
        }
    }

    /**
     * 新增组织处理(变化的数据)
     *
     * @param orgViewId 组织视图
     * @param orgIds   组织列表
     */
    public static void orgAddNewHandler(Long orgViewId,List<Long> orgIds) {
        // Returns at once when either argument is null.
        if (orgViewId == null || orgIds == null) {
            return;
        }
        String selectFields = "id,basedata.id entityID,ctrlview.treetype";
        QFilter orgViewFilter = new QFilter("ctrlview.id", "=", orgViewId);
        QFilter []filters = new QFilter[] {orgViewFilter};
        // Only base data types whose control view is this org view are copied.
        DynamicObjectCollection baseDataCol = QueryServiceHelper.query("bd_basedataview", selectFields, filters);
        if (baseDataCol == null || baseDataCol.size() == 0) {
            return;
        }
        // One fixed lock key serializes this handler across all callers, whatever org view or orgs
        // they pass.
        final String lockKey = "bos/orgAddnewHandler/add";
        // 并发锁
        DLock lock = DLock.create(lockKey);
        try {

            // If another node holds the lock, the call waits for it, so its orgs are added too.
            lock.lock();

            for (DynamicObject baseData : baseDataCol) {
                // 基础数据类型
                String entity = baseData.getString("entityID");
                if(BaseDataCommonService.isNewModel(entity)){continue;}
                // 基础数据表名
                MainEntityType entityType;
                DBRoute dbRoute;
                try {
                    entityType = EntityMetadataCache.getDataEntityType(entity);
                    final String dbRouteKey = entityType.getDBRouteKey();
                    dbRoute = DBRoute.of(dbRouteKey);
                } catch (Exception ex) {
                    logger.info("获取对象报错", ex);
                    continue;
                }
                // 基础数据关系表表名
                final String tableName = entityType.getAlias();
                String regTableName = tableName + "UseReg";
                // Each entity gets one parameter row per org, so all orgs of the list are written
                // in one batch.
                List<Object[]> paramsList = new ArrayList<>(10);
                // 新增组织使用关系
                StringBuilder insertSql = new StringBuilder();
                insertSql.append(" insert into ").append(regTableName);
                insertSql.append(" (FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy)");
                insertSql.append(" select ? FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy ");
                insertSql.append(" from ").append(regTableName).append(" p ");
                insertSql.append(" where FUseOrgID = ? ");
                insertSql.append(" and (FCtrlStrategy = '").append("1")
                    .append('\'');
                insertSql.append("  or FCtrlStrategy = '").append("2")
                    .append("')");
                insertSql.append(" and not exists(SELECT FDataID from ").append(regTableName).append(" c ");
                insertSql.append("   where c.FUseOrgID = ? and c.FDataID = p.FDataID) ");
                for (Long orgId : orgIds) {
                    // 获取管控组织
                    Long ctrlOrgId = OrgServiceHelper.getCtrlUnitByOrgId(orgViewId, orgId);
                    Object[] params = new Object[] {orgId, ctrlOrgId, orgId};
                    paramsList.add(params);
                }
                try {
                    final TXHandle h = TX.beginRequired();
                    try {
                        // The batch reuses the INSERT ... SELECT with the not-exists check, so
                        // orgs that already hold a data row do not get it twice.
                        DB.executeBatch(dbRoute, insertSql.toString(), paramsList);
                    } finally {
                        if (h != null){
                            h.close();
                        }
                    }

                } catch (Exception ex) {
                    logger.info("新增数据应用关系报错", ex);
                }
            }

        } catch (Exception e) {
            // Other failures inside the locked section are logged and not rethrown, and finally
            // always releases the lock.
            logger.info("orgAddnewHandler Exception:", e);
        } finally {
            // 释放
            lock.unlock();
        }
    }
}
