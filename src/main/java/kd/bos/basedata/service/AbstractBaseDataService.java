/*
 * Keeps the per-entity use-range ("_U"), exclusion ("Exc") and use-relation ("UseReg") tables of
 * base data in step with the org ids that may use each data id, and resolves an entity's control
 * view and the nearest superior control-unit org. Each save method follows the same path: it
 * queries the (org, data) pairs already stored, using an IN filter on both columns; it subtracts
 * those pairs from the request; and it batch-inserts the rest in chunks of 10000 under a
 * transaction handle that is marked for rollback and rethrown on failure. Use-range saves open a
 * new transaction and then flag every requested org in BaseDataCtrlCache. Use-relation saves use
 * TX.beginRequired, and one of them also updates pairs whose create, admin or assign org changed.
 * Control views come from bd_basedataview, with bd_bddefctrlstrtgy used for entities not found
 * there.
 */
package kd.bos.basedata.service;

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
import kd.bos.basedata.service.internal.BaseDataCtrlAdapter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 基础数据工具类，包含向基础数据使用范围表插数据，管控策略获取等方法
 **/
public abstract class AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataService.class);
    /**
     * 基础数据排除范围表名后缀
     */
    public static final String BASEDATAEXCSUFFIX = "Exc";
    /**
     * Used both as the filter field and as the property read from the loaded org-structure row in
     * getSupCtrlUintOrg.
     */
    private static final String ORG_ID = "org.id";
    /**
     * Boolean field of the org-structure entity that marks an org as a control unit within a view.
     */
    protected static final String FIELD_ISCTRLUNIT = "isctrlunit";
    /**
     * Entity holding the rows that place an org in a view, with its long number and control-unit
     * flag.
     */
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";

    /**
     * 保存基础数据使用范围信息
     * 此方法会将除已有的使用范围以及排除范围中的所有使用范围数据存入使用范围表
     *
     * @param entityID   基础数据标识
     * @param dataIds    数据ID
     * @param useOrgIds  使用组织
     */
    @Deprecated
    public void saveBaseDataUseRange(String entityID, List<Long> dataIds, List<Long> useOrgIds) {
        // Returns with no database or cache work when either list is null or empty.
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)) {
            return;
        }
        // The set collapses duplicate org ids, so each org is processed once. The cache update at
        // the end still walks the raw list.
        Set<Long> useOrgSet = new HashSet<Long>(useOrgIds);

        // Table names are derived from the entity alias. For example, alias "t_x" gives "t_x_U"
        // and "t_xExc". The cast requires the entity's metadata to be a BillEntityType.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
        String baseDataTableName = dt.getAlias();
        String baseDataUseRangeTableName = baseDataTableName + "_U";
        String baseDataExcTableName = baseDataTableName + BASEDATAEXCSUFFIX;
        // Placeholder order is org then data. The List<Object[]> overload below uses the opposite
        // column order, so its params are {dataId, orgId}.
        String insertUseRangeSQL = " insert into " + baseDataUseRangeTableName + "(FUseOrgID, FDataID) values(?, ?)";

        String dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // Runs in its own new transaction, so the use-range rows commit or roll back apart from
        // the caller's transaction. A failure is logged, rolled back and rethrown.
        TXHandle h = TX.requiresNew();

        try {
            int dataSize = dataIds.size();
            // These sets are reused for every org and are cleared at the end of each loop pass.
            List<Object[]> paramsList = new ArrayList<Object[]>(useOrgSet.size() * dataSize);
            Set<Long> savedDataIds = new HashSet<Long>(dataSize);
            Set<Long> excludedDataIds = new HashSet<Long>(dataSize);
            Set<Long> needSaveDataIds = new HashSet<Long>(dataSize);
            //获取数据ID和使用组织的关系,查询并记录已经存储的数据ID和使用组织的关系
            SqlBuilder useRangeQuery = new SqlBuilder();
            // Returns only pairs within the requested orgs and data ids, which can be as many as
            // orgs × data rows. Unlike the other save methods, this query has no row cap.
            useRangeQuery.append(" select fdataid,fuseorgid from ");
            useRangeQuery.append(baseDataUseRangeTableName);
            useRangeQuery.append("  where ");
            //1 判断使用范围中是否已存在该基础数据
            useRangeQuery.appendIn("fuseorgid", new ArrayList(useOrgSet));
            useRangeQuery.append("  and ");
            useRangeQuery.appendIn("fdataid", new ArrayList(dataIds));
            Map<Long, List<Long>> allUseRange = new HashMap<Long, List<Long>>(useOrgSet.size());
            try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, useRangeQuery)) {
                for (Row row : ds) {
                    // Rows with a null data id are ignored. The rest are grouped into org → data
                    // ids that are already in the use range.
                    if (row.getLong("fdataid") != null) {
                        Long useOrgId = row.getLong("fuseorgid");
                        List<Long> tempDataIds = allUseRange.get(useOrgId);
                        if (null == tempDataIds) {
                            tempDataIds = new ArrayList<Long>(16);
                        }
                        Long dataid = row.getLong("fdataid");
                        tempDataIds.add(dataid);
                        allUseRange.put(useOrgId, tempDataIds);
                    }
                }
            }
            //2 判断排除范围中是否存在
            SqlBuilder excQuery = new SqlBuilder();
            // Same query shape against the exclusion table. A pair found here is never inserted,
            // even if it is missing from the use range.
            excQuery.append(" select fdataid,fuseorgid from ");
            excQuery.append(baseDataExcTableName);
            excQuery.append("  where ");
            excQuery.appendIn("fuseorgid", new ArrayList(useOrgSet));
            excQuery.append("  and ");
            excQuery.appendIn("fdataid", new ArrayList(dataIds));
            Map<Long, List<Long>> allExcData = new HashMap<Long, List<Long>>(useOrgSet.size());
            try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, excQuery);) {
                for (Row row : ds) {
                    if (row.getLong("fdataid") != null) {
                        Long useOrgId = row.getLong("fuseorgid");
                        List<Long> tempDataIds = allExcData.get(useOrgId);
                        if (null == tempDataIds) {
                            tempDataIds = new ArrayList<Long>(16);
                        }
                        Long dataid = row.getLong("fdataid");
                        tempDataIds.add(dataid);
                        allExcData.put(useOrgId, tempDataIds);
                    }

                }
            }

            // For each org, to-insert = dataIds − stored(org) − excluded(org). Example: with
            // dataIds [1,2,3], org 10 already holding 1 in "_U" and having 3 in "Exc", only (10,2)
            // is inserted.
            for (Long useOrgID : useOrgSet) {
                // Because this is a set, duplicate data ids in the argument become a single
                // insert.
                needSaveDataIds.addAll(dataIds);
                List<Long> tempDataIds = allUseRange.get(useOrgID);
                if (null != tempDataIds) {
                    savedDataIds.addAll(tempDataIds);
                }
                needSaveDataIds.removeAll(savedDataIds);

                tempDataIds = allExcData.get(useOrgID);
                if (null != tempDataIds) {
                    excludedDataIds.addAll(tempDataIds);
                }
                needSaveDataIds.removeAll(excludedDataIds);

                for (Long dataId : needSaveDataIds) {
                    Object[] params = new Object[]{useOrgID, dataId};
                    paramsList.add(params);
                    // Flushes every 10000 rows to bound batch size. paramsList outlives the org
                    // loop, so one batch can mix rows from several orgs.
                    if (paramsList.size() == 10000) {
                        DB.executeBatch(dbRoute, insertUseRangeSQL, paramsList);
                        paramsList.clear();
                    }
                }
                // Without these clears, ids stored or excluded for one org would also be removed
                // from the next org's inserts.
                savedDataIds.clear();
                needSaveDataIds.clear();
                excludedDataIds.clear();
            }
            // Sends the final partial batch, if any.
            if (!paramsList.isEmpty()) {
                DB.executeBatch(dbRoute, insertUseRangeSQL, paramsList);
            }

            //更新缓存，标记当前组织（分配到的组织）可以使用当前业务主体的基础数据
            Map<Long, Boolean> cacheMap = new HashMap<>(useOrgIds.size());
            // Every requested org is flagged TRUE, even one that received no new row because all
            // its pairs were already stored or excluded. This runs inside the try, so a cache
            // failure also rolls back the inserts.
            useOrgIds.forEach(orgId -> { cacheMap.putIfAbsent(orgId, Boolean.TRUE); });
            BaseDataCtrlCache.updateIsHasBaseDataUseRangeBatch(entityID, cacheMap);

        } catch (Exception e) {
            // Logs, marks the handle for rollback and rethrows the same exception. The finally
            // block then closes the handle.
            LOGGER.error(ResManager.loadKDString("批量保存基础数据使用范围", "AbstractBaseDataService_0", "bos-mservice-bd", new Object[0]), e);
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }
    }

    /**
     * 保存基础数据使用范围信息
     * 此方法会将除已有的使用范围以及排除范围中的所有使用范围数据存入使用范围表
     *
     * @param dataArr   基础数据
     * @param useOrgList 使用的组织
     */
    public void saveBaseDataUseRange(DynamicObject[] dataArr, List<Long> useOrgList) {
        // A null or empty array or org list is a no-op.
        if (dataArr == null || dataArr.length == 0 || CollectionUtils.isEmpty(useOrgList)) {
            return;
        }
        // The entity id comes from the first element only, so every element must belong to the
        // same entity.
        DynamicObject dataInfo = dataArr[0];
        String entityID = dataInfo.getDataEntityType().getName();
        List<Long> dataIds = new ArrayList<Long>(dataArr.length);
        for (DynamicObject data : dataArr) {
            // Each primary key must be a Long, or the cast throws.
            dataIds.add((Long) data.getPkValue());
        }
        // Delegates to the entity-id overload, so this path also skips excluded pairs, runs in a
        // new transaction and updates the cache.
        saveBaseDataUseRange(entityID, dataIds, useOrgList);
    }

    /**
     * 保存基础数据使用范围信息
     * 此方法会将除已有的使用范围以及排除范围中的所有使用范围数据存入使用范围表
     *
     * @param dataInfo   基础数据
     * @param useOrgList 使用的组织
     */
    void saveBaseDataUseRange(DynamicObject dataInfo, List<Long> useOrgList) {
        // Wraps the single object so it follows the array overload's checks and path.
        DynamicObject[] dataArr = new DynamicObject[]{dataInfo};
        saveBaseDataUseRange(dataArr, useOrgList);
    }

    /**
     * 保存基础数据使用关系信息
     * 此方法会将尚未存在的使用关系存入使用关系表，已存在但组织信息变化的进行更新
     *
     * @param entityID      基础数据标识
     * @param dataIds       数据ID
     * @param createOrgID   创建组织
     * @param adminOrgID    管理组织
     * @param useOrgIds     使用组织
     * @param ctrlStrategy  管控策略
     * @param isAssign      是否分配
     */
    void saveBaseDataUseReg(String entityID, List<Long> dataIds,
                            Long createOrgID, Long adminOrgID, List<Long> useOrgIds, String ctrlStrategy,
                            boolean isAssign) {
        // 0 is passed as the assign org. Through the update rule of the full overload, an existing
        // pair stored with assign org 5 is rewritten to 0.
        Long assignOrgId = 0L;//默认分配组织为0
        saveBaseDataUseReg(entityID, dataIds, createOrgID, adminOrgID, useOrgIds, ctrlStrategy, isAssign, assignOrgId);
    }

    /**
     * 保存基础数据使用关系信息
     * 此方法会将尚未存在的使用关系存入使用关系表，已存在但组织信息变化的进行更新
     *
     * @param entityID      基础数据标识
     * @param dataIds       数据ID
     * @param createOrgID   创建组织
     * @param adminOrgID    管理组织
     * @param useOrgIds     使用组织
     * @param ctrlStrategy  管控策略
     * @param isAssign      是否分配
     * @param assignOrgID   分配组织
     */
    protected void saveBaseDataUseReg(String entityID, List<Long> dataIds,
                                      Long createOrgID, Long adminOrgID, List<Long> useOrgIds, String ctrlStrategy,
                                      boolean isAssign, Long assignOrgID) {
        // Returns with no database work when either list is null or empty.
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)) {
            return;
        }
        Set<Long> useOrgSet = new HashSet<Long>(useOrgIds);

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
        String baseDataTableName = dt.getAlias();
        String baseDataUseRegTableName = baseDataTableName + "UseReg";
        // Seven placeholders. FIsAssign receives the string "1" or "0" built below.
        String insertSql = " insert into " + baseDataUseRegTableName
                + "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign, FAssignOrgID) values(?, ?, ?, ?, ?, ?, ?) ";
        String dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        // Uses TX.beginRequired, unlike the use-range saves, which call requiresNew.
        TXHandle h = TX.beginRequired();
        try {
            List<Object[]> paramsList = new ArrayList<Object[]>(useOrgSet.size());
            Set<Long> savedDataIds = new HashSet<Long>(dataIds.size());
            Set<Long> needSaveDataIds = new HashSet<Long>(dataIds.size());
            List<Object[]> fixUseregParmList = new ArrayList<Object[]>();
            StringBuilder fixUseregSql = new StringBuilder();

            Long tmpUseOrgId;
            Long tmpDataId;
            Long tmpCreateOrgID;
            Long tmpAdminOrgID;
            Long tmpAssignOrgID;
            // This initial value is replaced in both branches below, so only "1" or "0" reach the
            // SQL.
            String isAssignStr = "'1'";
            //考虑到更新使用组织、管控组织的场景，同时查询三个可判断的属性（createorg,adminorg,assignorg）与修改后的比较
            //相等，直接返回；
            //不等，更新fuseorgid相等的dataid记录为修改后的值
            //更新与插入互斥
            if (isAssign) {
                isAssignStr = "1";
            } else {
                isAssignStr = "0";
            }

            Map<Long, List<Long>> allUseReg = new HashMap<Long, List<Long>>(useOrgSet.size());
            Map<String, Map<String, Long>> allUseRegMap = new HashMap<String, Map<String, Long>>(useOrgSet.size());

            // Fills allUseReg (org → stored data ids) and allUseRegMap (pair key → stored org
            // columns). It throws KDBizException past 100000 rows, which lands in the catch below.
            getUseReg(entityID, new HashSet<Long>(dataIds), useOrgSet, allUseReg, allUseRegMap);

            fixUseregSql.append("update ").append(baseDataUseRegTableName).append(" set ");
            fixUseregSql.append(" fcreateorgid = ?,fadminorgid = ?,fassignorgid = ?,fisassign = ?");
            fixUseregSql.append(" where fuseorgid = ? and fdataid = ? ");

            // Each requested pair is either updated or inserted, never both. Example: with dataIds
            // [1,2], if org 10 has stored pair (10,1) with admin org 7 and the call passes admin
            // org 8, then (10,1) is updated and (10,2) is inserted.
            for (Long useOrgID : useOrgSet) {
                if (null != allUseReg.get(useOrgID)) {
                    savedDataIds.addAll(allUseReg.get(useOrgID));
                }
                needSaveDataIds.addAll(dataIds);
                // At this point needSaveDataIds holds all requested ids, so every stored pair is
                // checked for changes before stored ids are removed.
                for (Long dataId : needSaveDataIds) {
                    // The key is built exactly as getUseReg builds it (org id then data id). The
                    // ids stored in the entry are compared with the current pair before it is
                    // used.
                    Map<String, Long> tempMap = allUseRegMap.get(useOrgID + "" + dataId);
                    if (null == tempMap) {
                        continue;
                    }

                    tmpUseOrgId = tempMap.get("useOrgId");
                    tmpDataId = tempMap.get("dataId");
                    tmpCreateOrgID = tempMap.get("createOrgID");
                    tmpAdminOrgID = tempMap.get("adminOrgID");
                    tmpAssignOrgID = tempMap.get("assignOrgID");

                    if ((useOrgID.equals(tmpUseOrgId)) && (dataId.equals(tmpDataId))) {
                        // createOrgID, adminOrgID and assignOrgID must be non-null, because equals
                        // is called on them. A null stored column counts as changed. A change in
                        // ctrlStrategy or isAssign alone triggers no update, and the update never
                        // writes fctrlstrategy.
                        if ((!createOrgID.equals(tmpCreateOrgID)) || (!adminOrgID.equals(tmpAdminOrgID)) || (!assignOrgID.equals(tmpAssignOrgID))) {
                            //属性变化，只需更新对应条目
                            Object[] fixUseregParm = new Object[]{createOrgID, adminOrgID, assignOrgID, isAssignStr, useOrgID, dataId};
                            fixUseregParmList.add(fixUseregParm);
                        }
                    }

                }
                // Removing stored ids leaves only pairs with no row at all, which become inserts.
                needSaveDataIds.removeAll(savedDataIds);

                for (Long dataId : needSaveDataIds) {
                    Object[] params = new Object[]{useOrgID, dataId, createOrgID, adminOrgID, ctrlStrategy, isAssignStr, assignOrgID};
                    paramsList.add(params);
                    // Same 10000-row flush as the use-range save. The batch list spans orgs.
                    if (paramsList.size() == 10000) {
                        DB.executeBatch(dbRoute, insertSql, paramsList);
                        paramsList.clear();
                    }
                }
                savedDataIds.clear();
                needSaveDataIds.clear();
            }
            if (!paramsList.isEmpty()) {
                DB.executeBatch(dbRoute, insertSql, paramsList);
            }

            // Updates are sent in one batch after all inserts.
            if (!fixUseregParmList.isEmpty()) {
                DB.executeBatch(dbRoute, fixUseregSql.toString(), fixUseregParmList);
            }
        } catch (Exception e) {
            // Logs, marks the handle for rollback and rethrows. The handle is closed in finally.
            LOGGER.error(ResManager.loadKDString("批量保存基础数据使用关系失败", "AbstractBaseDataService_1", "bos-mservice-bd", new Object[0]), e);
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }
    }

    /**
     * 查询当前基础数据已存在的使用关系
     *
     * @param entityID    基础数据标识
     * @param dataIds     数据ID
     * @param orgIds      使用组织
     * @param allUseReg   写入查询的数据
     * @param allUseRegMap  写入查询的数据
     */
    protected void getUseReg(String entityID, Set<Long> dataIds, Set<Long> orgIds,
            Map<Long, List<Long>> allUseReg, Map<String, Map<String, Long>> allUseRegMap) {
        // Writes its results into the two caller-supplied maps instead of returning them. Lists
        // are appended to, and pair entries are overwritten by key.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
        String baseDataTableName = dt.getAlias();
        String baseDataUseRegTableName = baseDataTableName + "UseReg";
        String dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid,fadminorgid,fassignorgid from ");
        useRegQuery.append(baseDataUseRegTableName);
        useRegQuery.append("  where ");
        useRegQuery.appendIn("fuseorgid", new ArrayList(orgIds));
        useRegQuery.append("  and ");
        useRegQuery.appendIn("fdataid", new ArrayList(dataIds));
        try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, useRegQuery)) {
            // Past 100000 matching rows the read aborts with KDBizException. Maps already filled
            // up to that point are left as they are.
            int savedCount = 0;
            for (Row row : ds) {
                if (++savedCount > 100000) {
                    LOGGER.error("分配失败，重复分配的记录太多，请选择少量组织，或者减少分配的数据。");
                    throw new KDBizException(new ErrorCode("", ResManager.loadKDString("分配失败，重复分配的记录太多，请选择少量组织，或者减少分配的数据。", "AbstractBaseDataService_2", "bos-mservice-bd", new Object[0])), new Object[0]);
                }

                Long dataId = row.getLong("fdataid");
                // Rows with a null data id are skipped, so they are neither updated nor counted as
                // stored.
                if (dataId != null) {
                    Long createorgid = row.getLong("fcreateorgid");
                    Long adminorgid = row.getLong("fadminorgid");
                    Long assignorgid = row.getLong("fassignorgid");
                    //按组织分组，获取一个组织已有哪些数据ID
                    Long useOrgId = row.getLong("fuseorgid");
                    List<Long> tempDataIds = allUseReg.get(useOrgId);
                    if (null == tempDataIds) {
                        tempDataIds = new ArrayList<Long>(16);
                    }
                    tempDataIds.add(dataId);
                    allUseReg.put(useOrgId, tempDataIds);

                    //按组织+数据ID记录创建组织ID、管理组织ID、分配组织ID
                    Map<String, Long> tempMap = new HashMap<String, Long>(5);
                    tempMap.put("useOrgId", useOrgId);
                    tempMap.put("dataId", dataId);
                    tempMap.put("createOrgID", createorgid);
                    tempMap.put("adminOrgID", adminorgid);
                    tempMap.put("assignOrgID", assignorgid);
                    // The key joins the org id and data id with no separator. For example, org 10
                    // and data 25 give "1025". The lookup in saveBaseDataUseReg must build it the
                    // same way.
                    allUseRegMap.put(useOrgId + "" + dataId, tempMap);
                }
            }
        }
    }

    /**
     * 保存基础数据使用关系信息
     * 此方法会将除已有的使用关系外的数据存入使用关系表
     *
     * @param dataArr       基础数据
     * @param createOrgID   创建组织
     * @param adminOrgID    管理组织
     * @param useOrgList    使用组织
     * @param ctrlStrategy  管控策略
     */
    protected void saveBaseDataUseReg(DynamicObject[] dataArr, Long createOrgID, Long adminOrgID, List<Long> useOrgList,
                                      String ctrlStrategy) {
        // Only a null org list is rejected here. An empty one continues to the query.
        if (dataArr == null || dataArr.length == 0 || (null == useOrgList)) {
            return;
        }

        Set<Long> useOrgSet = new HashSet<Long>(useOrgList);
        DynamicObject dataInfo = dataArr[0];
        // The table and route come from the first element's entity, so every element must share
        // that entity.
        String baseDataTableName = dataInfo.getDataEntityType().getAlias();
        String baseDataUseRegTableName = baseDataTableName + "UseReg";
        String insertSql = " insert into " + baseDataUseRegTableName
                + "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy,FIsAssign) values(?, ?, ?, ?, ?,'0') ";
        String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        // Uses TX.beginRequired, as the other use-relation save does.
        TXHandle h = TX.beginRequired();
        try {
            List<Object[]> paramsList = new ArrayList<Object[]>(useOrgSet.size());
            Set<Long> dataIds = new HashSet<Long>(dataArr.length);
            for (DynamicObject data : dataArr) {
                // Each primary key must be a Long. The set also collapses duplicate objects.
                dataIds.add((Long) data.getPkValue());
            }
            //获取数据ID和使用组织的关系,查询并记录已经存储的数据ID和使用组织的关系
            SqlBuilder useRegQuery = new SqlBuilder();
            useRegQuery.append(" select fdataid,fuseorgid from ");
            useRegQuery.append(baseDataUseRegTableName);
            useRegQuery.append("  where ");
            useRegQuery.appendIn("fuseorgid", new ArrayList(useOrgSet));
            useRegQuery.append("  and ");
            useRegQuery.appendIn("fdataid", new ArrayList(dataIds));
            Map<Long, List<Long>> allUseReg = new HashMap<Long, List<Long>>(useOrgSet.size());
            try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, useRegQuery);) {
                int savedCount = 0;
                for (Row row : ds) {
                    // Same 100000-row cap and KDBizException as getUseReg.
                    if (++savedCount > 100000) {
                        LOGGER.error("分配失败，重复分配的记录太多，请选择少量组织，或者减少分配的数据。");
                        throw new KDBizException(new ErrorCode("", ResManager.loadKDString("分配失败，重复分配的记录太多，请选择少量组织，或者减少分配的数据。", "AbstractBaseDataService_2", "bos-mservice-bd", new Object[0])), new Object[0]);
                    }
                    if (row.getLong("fdataid") != null) {
                        Long useOrgId = row.getLong("fuseorgid");
                        List<Long> tempDataIds = allUseReg.get(useOrgId);
                        if (null == tempDataIds) {
                            tempDataIds = new ArrayList<Long>(16);
                        }
                        Long dataid = row.getLong("fdataid");
                        tempDataIds.add(dataid);
                        allUseReg.put(useOrgId, tempDataIds);
                    }

                }
            }
            Set<Long> savedDataIds = new HashSet<Long>(dataArr.length);
            Set<Long> needSaveDataIds = new HashSet<Long>(dataArr.length);
            // Per org, inserts the requested data ids minus those already stored. The exclusion
            // table is not consulted on this path.
            for (Long useOrgID : useOrgSet) {
                if (null != allUseReg.get(useOrgID)) {
                    savedDataIds.addAll(allUseReg.get(useOrgID));
                }
                needSaveDataIds.addAll(dataIds);
                needSaveDataIds.removeAll(savedDataIds);
                for (Long dataId : needSaveDataIds) {
                    Object[] params = new Object[]{useOrgID, dataId, createOrgID, adminOrgID, ctrlStrategy};
                    paramsList.add(params);
                    if (paramsList.size() == 10000) {
                        DB.executeBatch(dbRoute, insertSql, paramsList);
                        paramsList.clear();
                    }
                }
                // Clearing is required because both sets carry over to the next org.
                savedDataIds.clear();
                needSaveDataIds.clear();
            }
            if (!paramsList.isEmpty()) {
                DB.executeBatch(dbRoute, insertSql, paramsList);
            }
        } catch (Exception e) {
            // Logs, marks the handle for rollback and rethrows. The handle is closed in finally.
            LOGGER.error(ResManager.loadKDString("批量保存基础数据使用关系失败", "AbstractBaseDataService_1", "bos-mservice-bd", new Object[0]), e);
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }
    }


    /**
     * 获取基础数据的管控视图
     *
     * @param entityIds 基础数据标识 set
     * @return Map  key-->基础数据标识, value-->管控视图
     */
    Map<String, DynamicObject> getCtrlViews(Set<String> entityIds) {
        // A null or empty input returns an empty immutable map, with no queries.
        if (CollectionUtils.isEmpty(entityIds)) {
            return Collections.emptyMap();
        }
        Map<String, DynamicObject> result = new HashMap<String, DynamicObject>(16);
        // Tracks the entity ids still without a view, so that the fallback query covers only
        // those.
        Set<String> copyEntityIds = new HashSet<String>(entityIds);

        QFilter[] baseDataFilters = new QFilter[]{new QFilter("basedata", "in", entityIds)};
        // Loads each matching row's control view and base data reference through the cache helper.
        Map<Object, DynamicObject> baseDataViews = BusinessDataServiceHelper.loadFromCache("bd_basedataview", "ctrlview.treetype, basedata", baseDataFilters);
        if (null != baseDataViews && baseDataViews.size() > 0) {
            for (DynamicObject dataView : baseDataViews.values()) {
                DynamicObject entity = dataView.getDynamicObject("basedata");
                DynamicObject view = dataView.getDynamicObject("ctrlview");
                // Rows missing either reference are skipped, leaving that entity for the fallback.
                if (null == entity || null == view) {
                    continue;
                }
                String entityId = entity.getPkValue().toString();
                // The entity's primary key, as a string, is the result key. If several rows exist
                // for one entity, the one iterated last wins.
                result.put(entityId, view);
                copyEntityIds.remove(entityId);
            }
        }
        // When every entity was resolved, the fallback query is not issued.
        if (CollectionUtils.isEmpty(copyEntityIds)) {
            return result;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("basedataid", "in", copyEntityIds)};
        // Fallback source: the default control strategy rows for the remaining entities. Entities
        // found in neither source are absent from the result.
        Map<Object, DynamicObject> defaultCtrlStrategies = BusinessDataServiceHelper.loadFromCache("bd_bddefctrlstrtgy", "ctrlview.treetype, basedataid", qFilters);
        if (null != defaultCtrlStrategies && defaultCtrlStrategies.size() > 0) {
            for (DynamicObject defaultCtrlStrategy : defaultCtrlStrategies.values()) {
                DynamicObject entity = defaultCtrlStrategy.getDynamicObject("basedataid");
                DynamicObject view = defaultCtrlStrategy.getDynamicObject("ctrlview");
                if (null == entity || null == view) {
                    continue;
                }
                String entityId = entity.getPkValue().toString();
                result.put(entityId, view);
            }
        }
        return result;
    }

    /**
     * 获取创建组织
     *
     * @param baseData 基础数据
     * @return Long  创建组织org.id ; 默认为0L
     */
    public Long getBaseDataCreateOrgId(DynamicObject baseData) {
        // Uses 0 as the value when no create org can be read.
        return getBaseDataCreateOrgId(baseData, 0L);
    }

    /**
     * 获取基础数据对象的:"创建组织org.id"属性
     *
     * @param baseData    基础数据对象
     * @param defaultValue 默认值
     * @return Long  org.id; 如果不存在此属性，返回默认值;
     */
    public Long getBaseDataCreateOrgId(DynamicObject baseData, Long defaultValue) {

        Object org = baseData.get("createorg");
        //"createorg"可能为null值
        if (Objects.isNull(org)) {
            // A null "createorg" value yields the default.
            return defaultValue;
        }
        if (org instanceof DynamicObject) {
            DynamicObject createOrg = (DynamicObject) org;
            // 统一返回：PK即"createorg.id"的值（LONG）
            return null == createOrg.getPkValue() ? createOrg.getLong("id") : (Long) createOrg.getPkValue();
        } else if (org instanceof Long) {
            return (Long) baseData.get("createorg");
        } else {
            return defaultValue;
        }
    }

    /**
     * 获取管控视图下指定组织的直接下级组织
     * @param orgViewId  管控视图id
     * @param parentOrgId 父组织id
     * @return 返回下级组织
     */
    public List<Long> getDirectSubordinateOrgList(Long orgViewId, Long parentOrgId) {
        // Pure delegation to BaseDataCtrlAdapter, with no extra filtering.
        return BaseDataCtrlAdapter.getDirectSubordinateOrgList(orgViewId, parentOrgId);
    }

    /**
     * 查询管控视图下按长编码倒序排在最前的上级管控单元组织，不存在时返回0
     *
     * @param entityID 基础数据标识
     * @param orgId    组织id
     * @return 上级管控单元组织id
     */
    public Long getSupCtrlUintOrg(String entityID, Long orgId) {
        // 0 is the result both when no control view is configured and when no control-unit
        // superior is found.
        Long supCtrlUint = 0L;
        Map<String, DynamicObject> ctrlViewMap = getCtrlViews(new HashSet<String>(Collections.singleton(entityID)));
        DynamicObject ctrlview = ctrlViewMap.get(entityID);
        // With no control view for the entity, returns 0 without loading any org-structure rows.
        if (null == ctrlViewMap || null == ctrlview) {
            return supCtrlUint;
        }
        String viewNumber = ctrlview.getString("number");
        Long viewId = ctrlview.getLong("id");
        // Superiors are resolved within the view identified by its number, while the later filter
        // uses the view id.
        List<Long> supOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId);
        Set<Long> supOrgIdSet = new HashSet<Long>();
        supOrgIdSet.addAll(supOrgIds);
        QFilter viewFilter = new QFilter("view.id", "=", viewId);
        QFilter orgFilter = new QFilter(ORG_ID, "in", supOrgIdSet);
        QFilter ctrlUnitFilter = new QFilter(FIELD_ISCTRLUNIT, "=", Boolean.TRUE);
        QFilter[] qfilters = new QFilter[]{viewFilter, orgFilter, ctrlUnitFilter};
        // Rows are limited to this view, to the superiors found above and to orgs flagged as
        // control units. They are sorted by long number descending, so a code extending its
        // parent's sorts first. For example, "0101" comes before "01", which makes the deepest
        // matching superior the result.
        DynamicObject[] viewOrgs = BusinessDataServiceHelper.load(ENTITY_ORG_STRUCTURE,
                "id,org.id,isctrlunit,longnumber", qfilters, "longnumber desc");
        if (viewOrgs != null && viewOrgs.length > 0) {
            // Reads the org id through the nested "org.id" property of the first row.
            supCtrlUint = viewOrgs[0].getLong(ORG_ID);
        }
        return supCtrlUint;
    }

    /**
     * 保存基础数据使用范围信息
     * 此方法会将除已有的使用范围外的数据存入使用范围表
     *
     * @param entityID   基础数据标识
     * @param privateParams    数据ID与使用组织ID
     */
    public void savePrivateBaseDataUseRange(String entityID, List<Object[]> privateParams) {
        // Same behavior as the List<Object[]> overload, which it calls directly.
        saveBaseDataUseRange(entityID,  privateParams);
    }

    /**
     * 保存基础数据使用范围信息
     * 此方法会将除已有的使用范围外的数据存入使用范围表
     *
     * @param entityID   基础数据标识
     * @param saveParams    数据ID+组织id
     */
    public void saveBaseDataUseRange(String entityID, List<Object[]> saveParams) {
        // A null or empty list is a no-op, including for the cache.
        if(CollectionUtils.isEmpty(saveParams)) {
            return;
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
        String baseDataTableName = dt.getAlias();
        String baseDataUseRangeTableName = baseDataTableName + "_U";
        // Each element is {dataId, useOrgId} and is passed to the batch unchanged, matching this
        // column order.
        String insertUseRangeSQL = " insert into " + baseDataUseRangeTableName + "(FDataID, FUseOrgID) values(?, ?)";

        String dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // Runs in its own new transaction, independent of the caller. As in the deprecated
        // overload, a failure is rolled back and then rethrown.
        TXHandle h = TX.requiresNew();

        try {
            int dataSize = saveParams.size();
            List<Object[]> paramsList = new ArrayList<Object[]>(dataSize);
            Set<Object> useOrgSet = new HashSet<Object>(dataSize);
            Set<Object> dataIds = new HashSet<Object>(dataSize);

            // Gathers the distinct orgs and data ids for the IN query. The query may return pairs
            // that were not requested, and these are simply never looked up.
            for(Object[] saveParam:saveParams) {
                Object dataId = saveParam[0];
                Object useOrgId = saveParam[1];
                dataIds.add(dataId);
                useOrgSet.add(useOrgId);
            }

            //获取数据ID和使用组织的关系,查询并记录已经存储的数据ID和使用组织的关系
            SqlBuilder useRangeQuery = new SqlBuilder();
            useRangeQuery.append(" select fdataid,fuseorgid from ");
            useRangeQuery.append(baseDataUseRangeTableName);
            useRangeQuery.append("  where ");
            //1 判断使用范围中是否已存在该基础数据
            useRangeQuery.appendIn("fuseorgid", new ArrayList(useOrgSet));
            useRangeQuery.append("  and ");
            useRangeQuery.appendIn("fdataid", new ArrayList(dataIds));

            Map<String, Object> savedUseRange = new HashMap<String, Object>(useOrgSet.size());
            try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, useRangeQuery)) {
                int savedCount = 0;
                for (Row row : ds) {
                    // Same 100000-row cap and KDBizException as the use-relation saves.
                    if (++savedCount > 100000) {
                        LOGGER.error("分配失败，重复分配的记录太多，请选择少量组织，或者减少分配的数据。");
                        throw new KDBizException(new ErrorCode("", ResManager.loadKDString("分配失败，重复分配的记录太多，请选择少量组织，或者减少分配的数据。", "AbstractBaseDataService_2", "bos-mservice-bd", new Object[0])), new Object[0]);
                    }
                    Long dataId = row.getLong("fdataid");
                    if (dataId != null) {
                        Long useOrgId = row.getLong("fuseorgid");
                        // The key here is data id then org id, the reverse of getUseReg's key. For
                        // example, data 25 and org 10 give "2510".
                        savedUseRange.put(dataId+""+useOrgId, "1");
                    }
                }
            }

            // Drops repeated pairs, keeping the first occurrence, so the same pair is not inserted
            // twice in this call.
            List<Object[]> saveParamsRmDuplicated = removeDuplicated(saveParams);

            for (Object[] saveParam : saveParamsRmDuplicated) {
                Object dataId = saveParam[0];
                Object useOrgId = saveParam[1];
                // The key is built from the raw param values, so they must print the same way as
                // the Long ids read above for a stored pair to be recognized.
                if(null == savedUseRange.get(dataId+""+useOrgId)) {
                    paramsList.add(saveParam);
                }

                // Checked after every element, including skipped ones, so a batch is sent as soon
                // as it reaches 10000 rows.
                if (paramsList.size() == 10000) {
                    DB.executeBatch(dbRoute, insertUseRangeSQL, paramsList);
                    paramsList.clear();
                }
            }
            if (!paramsList.isEmpty()) {
                DB.executeBatch(dbRoute, insertUseRangeSQL, paramsList);
            }
            //更新缓存，标记当前组织（分配到的组织）可以使用当前业务主体（基础数据）
            Map<Long, Boolean> cacheMap = new HashMap<>(saveParams.size());
            // Each org value is parsed through toString into a Long. A non-numeric value throws
            // here, which rolls back the inserts and rethrows. Orgs are flagged from the raw list,
            // whether or not anything was inserted for them.
            saveParams.forEach(param-> {cacheMap.putIfAbsent(Long.valueOf(param[1].toString()), Boolean.TRUE);});
            BaseDataCtrlCache.updateIsHasBaseDataUseRangeBatch(entityID, cacheMap);
        } catch (Exception e) {
            // Logs, marks the handle for rollback and rethrows. The handle is closed in finally.
            LOGGER.error(ResManager.loadKDString("批量保存基础数据使用范围", "AbstractBaseDataService_0", "bos-mservice-bd", new Object[0]), e);
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }
    }

    /**
     * Keeps the first element for each printed data-id + org-id pair, in input order. For example,
     * [{1,10},{1,10},{2,10}] becomes [{1,10},{2,10}]. Null values print as "null" and are
     * deduplicated the same way.
     */
    private List<Object[]> removeDuplicated(List<Object[]> saveParams) {
        List<Object[]> saveParamsRmDuplicated = new ArrayList<Object[]>(saveParams.size());
        Map<String, String> map = new HashMap<>(saveParams.size());
        for (Object[] saveParam : saveParams) {
            Object dataId = saveParam[0];
            Object useOrgId = saveParam[1];
            if(null == map.get(String.valueOf(dataId)+ String.valueOf(useOrgId))) {
                saveParamsRmDuplicated.add(saveParam);
                map.put(String.valueOf(dataId)+ String.valueOf(useOrgId), "1");
            }
        }
        return saveParamsRmDuplicated;
    }

}
