/*
 * Creates org-owned copies ("individualized" records) of shared base data and keeps the relation
 * tables in step with them: the alias-based UseReg registration table, the "_U" use-range table,
 * the "Exc" exclusion table and the "_r3" table. individualizePreVerify screens candidates without
 * changing anything. individualize and batchIndividualize clone each source record under the use
 * org as creator and save the clone. New-model entities then hand the relation work to
 * BaseDataCustomService; other entities have registration, use-range and exclusion rows written
 * here, branching on the control-strategy code. saveBaseDataExc is the shared writer for exclusion
 * rows and skips pairs that already exist. fixExcTable backfills exclusion rows, and
 * saveHistoryInfo repeats the clone-and-save path for version-enabled entities.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.service.AbstractBaseDataService;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.service.internal.BaseDataSupplementService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless static helpers; the only field is the logger, and every table name is built from the
 * entity's alias plus a fixed suffix, on the entity's DB route.
 */
@SdkInternal
public class IndividualizeAdapter {
    private static Log logger = LogFactory.getLog(IndividualizeAdapter.class);

    /**
     * Returns only the rejected records, keyed by primary key and mapped to a localized message,
     * so an empty map means every record may proceed; an empty list gives an empty map. The checks
     * run in order (strategy "5", strategy "7", already a copy, own create org, mutex lock) and
     * the first failure wins because each one continues to the next record.
     */
    public static Map<Long, String> individualizePreVerify(String entity, Long orgId, List<DynamicObject> dataList) {
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);

        Map<Long, String> verifyResult = new HashMap<>(16);
        boolean isNewModel = BaseDataCommonService.isNewModel(entity);
        // The mutex is only asked for existing lock info here; no lock is taken or released by
        // this method.
        DataMutex dataMutex = DataMutex.create();
        for (DynamicObject dynamicObject : dataList) {
            Long dataId = (Long) dynamicObject.getPkValue();
            String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
            if ("5".equals(ctrlStrategy)) {
                verifyResult.put(dataId, ResManager.loadKDString("全局共享类型数据不允许个性化。", "IndividualizeAdapter_0",
                        "bos-mservice-bd", new Object[0]));
                continue;
            }
            if ("7".equals(ctrlStrategy)) {
                verifyResult.put(dataId, ResManager.loadKDString("私有类型数据不允许个性化。", "IndividualizeAdapter_1", "bos-mservice-bd",
                        new Object[0]));
                continue;
            }
            Long masterId = dynamicObject.getLong(masterIdPropName);
            // A copy keeps its source's master id under a new id, so a mismatch marks an existing
            // copy: id 200 with master 100 is rejected, while id 100 with master 100 passes.
            if (!dataId.equals(masterId)) {
                verifyResult.put(dataId, ResManager.loadKDString("已个性化的数据不允许再个性化。", "IndividualizeAdapter_2",
                        "bos-mservice-bd", new Object[0]));
                continue;
            }
            // Individualizing for the org that created the record would duplicate it under the
            // same owner, so that case is refused.
            Long createOrg = dynamicObject.getLong("createorg");
            if (createOrg.equals(orgId)) {
                verifyResult.put(dataId, ResManager.loadKDString("不能个性化自己创建的数据。", "IndividualizeAdapter_3",
                        "bos-mservice-bd", new Object[0]));
                continue;
            }
            if (isNewModel) {
                // Only new-model entities are checked, using the data id as key together with the
                // "individuation" group and the entity name; a non-null result means another
                // operation holds the record.
                Map<String, String> lockInfo = dataMutex.getLockInfo(dataId.toString(), "individuation", entity);
                if (null != lockInfo) {
                    verifyResult.put(dataId, ResManager.loadKDString("该数据正在个性化中，不能同时对同一条数据进行个性化。",
                            "IndividualizeAdapter_4", "bos-mservice-bd", new Object[0]));
                }
            }
        }

        return verifyResult;
    }

    /**
     * Returns false without writing anything when there is nothing to copy. Otherwise it saves a
     * clone owned by the use org and updates the relation tables. On success it overwrites
     * dataInfo's id with the new primary key, so the caller's object afterwards points at the
     * copy. It also returns false when no control view exists, but only after the use
     * registration, use range and exclusion rows have been written.
     */
    public static boolean individualize(DynamicObject dataInfo) {
        Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);
        Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, "useorg");
        // A zero id on either side, or a use org equal to the create org (e.g. both 10), leaves no
        // other org to copy for.
        if (createOrgId == 0L || useOrgId == 0L || createOrgId.equals(useOrgId)) {
            return false;
        }

        // The clone becomes the new record; dataInfo itself is only read until its id is switched
        // at the very end.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject newDataInfo = (DynamicObject) cloneUtils.clone(dataInfo);

        String entityType = dataInfo.getDataEntityType().getName();
        boolean isNewModel = BaseDataCommonService.isNewModel(entityType);
        // New-model copies are linked back to the source pk by setIndexAndSourceId. Other copies
        // have their bitmap fields cleared instead, and an entity lacking those properties only
        // logs the exception.
        if (isNewModel) {
            new BaseDataCustomService(entityType).setIndexAndSourceId(newDataInfo, (Long) dataInfo.getPkValue());
        } else {
            try {
                newDataInfo.set("bitindex", null);
                newDataInfo.set("sourcedata", null);
                newDataInfo.set("srcindex", null);
            } catch (Exception e) {
                logger.error("新模型个性化数据，设置相关位图字段信息发生异常...", e);

            }
        }

        // The master id is read from the source before any field changes, so the copy lands in the
        // same master group as its source.
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityType);

        Object oldPk = dataInfo.getPkValue();
        Object masterId = dataInfo.get(masteridPropName);
        // A null id makes the save assign a fresh pk. All three org fields point at the use org,
        // so the copy is owned and created by the org that will use it.
        newDataInfo.set("id", null);
        newDataInfo.set("createorg", useOrgId);
        newDataInfo.set("createorg_id", useOrgId);
        newDataInfo.set("org_id", useOrgId);
        newDataInfo.set(masteridPropName, masterId);
        List<DynamicObject[]> dataList = new ArrayList<>(1);
        DynamicObject[] individualizeData = {dataInfo, newDataInfo};
        dataList.add(individualizeData);
        // The pair is passed as [source, copy]; the returned map is not needed on this
        // single-record path.
        new BaseDataSupplementService().individualizeSupplement(entityType, dataList);

        boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entityType);
        String ctrlStrategy = dataInfo.getString("ctrlstrategy");
        // A strategy "5" source yields a copy with strategy "7" unless versioning is on, in which
        // case the copy keeps the source's code.
        if ("5".equals(ctrlStrategy) && !enableVersion) {
            newDataInfo.set("ctrlstrategy", "7");
        }

        DynamicObjectType dt = dataInfo.getDynamicObjectType();
        // Tree entities (those with a "level" property) relink the copy's parent to the use org's
        // own copy of that parent. The parent may arrive as a loaded object or as a raw Long id,
        // and its master id may be nested the same two ways.
        if (dt.getProperty("level") != null && !enableVersion) {
            String entity = dataInfo.getDataEntityType().getName();
            DynamicObject parentObj = null;
            // Stays -1 when no parent resolves, so the query below matches nothing and the cloned
            // parent_id is left as is.
            Long parentMasterId = -1L;
            if (dataInfo.get("parent") instanceof DynamicObject) {
                parentObj = dataInfo.getDynamicObject("parent");
            } else if (dataInfo.get("parent") instanceof Long) {
                parentObj = BusinessDataServiceHelper.loadSingle(dataInfo.get("parent"), entity);
            }

            if (parentObj != null) {
                if (parentObj.get(masteridPropName) instanceof DynamicObject) {
                    DynamicObject master = parentObj.getDynamicObject(masteridPropName);
                    parentMasterId = (Long) master.getPkValue();
                } else if (parentObj.get(masteridPropName) instanceof Long) {
                    parentMasterId = (Long) parentObj.get(masteridPropName);
                }
            }

            // look up the parent's individualized copy in the use org (its master id differs from its own id)
            QFilter[] filters = {new QFilter(masteridPropName, "=", parentMasterId),
                    new QFilter("createorg", "=", useOrgId),
                    new QFilter(masteridPropName, "!=", "id", true)};
            // With an empty field list only the pks matter; when several copies match, the first
            // row returned is used.
            DynamicObject[] load = BusinessDataServiceHelper.load(entity, "", filters);
            if ((load != null) && (load.length > 0)) {
                newDataInfo.set("parent_id", load[0].getPkValue());
            }
        }

        // The "_r3" row with frefstatus '1' is written only when the save reports a saved object;
        // the pk is numeric, so it is concatenated straight into the SQL.
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{newDataInfo});
        if ((saveObjs != null) && (saveObjs.length > 0)) {
            String baseDataTableName = dataInfo.getDataEntityType().getAlias();
            String baseDataR3TableName = baseDataTableName + "_r3";

            String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            DynamicObject saveObj = (DynamicObject) saveObjs[0];
            String insertSql = "insert into " + baseDataR3TableName + "(fid,frefstatus) values("
                    + saveObj.getPkValue() + ",'1')";
            // requiresNew isolates this insert: a failure is logged and only this inner
            // transaction is rolled back, leaving the saved copy intact.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DB.execute(dbRoute, insertSql, null);
                } catch (Exception e1) {
                    logger.error(e1);
                    h.markRollback();
                }
            }
        }

        // The control plugin is optional and sees only the copy, while the sub-extension service
        // is called unconditionally with both source and copy.
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataCtrlAdapter.getBaseDataCtrlPlugin(entityType);
        if (baseDataCtrlPlugin != null) {
            baseDataCtrlPlugin.handleModify(newDataInfo);
        }

        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityType);
        ext.handleModify(dataInfo, newDataInfo);

        // The new pk is read back from newDataInfo, which depends on the save having written the
        // generated id onto that object.
        Long newPk = (Long) newDataInfo.getPkValue();
        boolean isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entityType);

        // New-model entities finish here: BaseDataCustomService does the relation work, and only
        // non-leaf nodes of assign-undetail trees get a hierarchy correction. Versioned entities
        // and strategy "1" pass the old-to-new pk map, strategy "2" passes an empty map, and other
        // codes skip the correction. Any failure is logged and rethrown as a KDBizException with
        // message IndividualizeAdapter_7.
        if (isNewModel) {
            try {
                new BaseDataCustomService(entityType).handleCustomBaseData(entityType, useOrgId, newDataInfo);
                if ((isAssignUnDetail) && (!newDataInfo.getBoolean("isleaf"))) {

                    if (enableVersion) {
                        ext.correctTreeDataHierarchy(entityType, useOrgId, Collections.singletonList(newPk),
                                Collections.singletonMap((Long) oldPk, newPk));
                    } else if ("2".equals(ctrlStrategy)) {
                        TreeBaseDataCommonService treeService = new TreeBaseDataCommonService(entityType);
                        treeService.correctTreeDataHierarchy(useOrgId,
                                Collections.singletonList(newPk), Collections.emptyMap());
                    } else if ("1".equals(ctrlStrategy)) {
                        TreeBaseDataCommonService treeService = new TreeBaseDataCommonService(entityType);
                        treeService.correctTreeDataHierarchy(useOrgId,
                                Collections.singletonList(newPk), Collections.singletonMap((Long) oldPk, newPk));
                    }

                }

                // This return skips every table write below, which serves only the other model.
                dataInfo.set("id", newPk);
                return true;
            } catch (Exception e) {
                logger.error("更新位图信息异常", e);
                throw new KDBizException(ResManager.loadKDString("更新位图信息异常。", "IndividualizeAdapter_7", "bos-mservice-bd",
                        new Object[0]));
            }
        }

        // Registers the copy for the use org, with that org also as create and admin org, and adds
        // it to the use range. The source is then excluded for that org and dropped from its use
        // range, so the org sees the copy instead of the source.
        List<Long> useOrgSet = new ArrayList<>(Collections.singletonList(useOrgId));
        List<Long> dataIds = new ArrayList<>(Collections.singletonList((Long) newDataInfo.getPkValue()));
        BaseDataOrgRelationAdapter.saveBaseDataUseReg(entityType, dataIds, useOrgId,
                useOrgId, useOrgSet, ctrlStrategy, false);
        BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityType, dataIds, useOrgSet);

        List<Long> useOrgs = new ArrayList<>(Collections.singletonList(useOrgId));
        saveBaseDataExc(dataInfo, (Long) oldPk, createOrgId, useOrgs);
        deleteBaseDataUseRange(dataInfo, useOrgs);
        BaseDataCtrlCache.clearBaseDataFilter(entityType, new HashSet<>(useOrgSet));

        // The control view is looked up only after the relation tables have changed, so returning
        // false here leaves those rows in place and dataInfo's id unchanged.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(dataInfo.getDataEntityType().getName());
        if (null == ctrlView) {
            return false;
        }

        // Strategies "2" and "4" need only the tree fix, with no pk mapping. Strategies "1" and
        // "3" first move subordinate assignments to the copy through handleCuAssignExc, then fix
        // the tree with the old-to-new map. Strategy "6" works on the use org's subordinates, and
        // any other code gets no extra step.
        if (("2".equals(ctrlStrategy)) || ("4".equals(ctrlStrategy))) {
            if ((isAssignUnDetail) && (!newDataInfo.getBoolean("isleaf"))) {
                if (enableVersion) {
                    ext.correctTreeDataHierarchy(entityType, useOrgId, Collections.singletonList(newPk),
                            Collections.singletonMap((Long) oldPk, newPk));
                } else {
                    TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityType);
                    service.correctTreeDataHierarchy(useOrgId, Collections.singletonList(newPk), Collections.emptyMap());
                }

            }

            BaseDataCtrlCache.clearBaseDataFilter(entityType, new HashSet<>(Collections.singletonList(useOrgId)));
        } else if (("1".equals(ctrlStrategy)) || ("3".equals(ctrlStrategy))) {
            handleCuAssignExc(dataInfo, (Long) oldPk, newDataInfo, (Long) ctrlView.getPkValue());

            if ((isAssignUnDetail) && (!newDataInfo.getBoolean("isleaf"))) {
                if (enableVersion) {
                    ext.correctTreeDataHierarchy(entityType, useOrgId, Collections.singletonList(newPk),
                            Collections.singletonMap((Long) oldPk, newPk));
                } else {
                    TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityType);
                    service.correctTreeDataHierarchy(useOrgId, Collections.singletonList(newPk),
                            Collections.singletonMap((Long) oldPk, newPk));
                }

            }

        } else if ("6".equals(ctrlStrategy)) {
            // Subordinates of the use org under the control view get use-range rows for the
            // source. Without versioning, the same orgs are then excluded from the source, removed
            // from its use range, and duplicate ranges are repaired for its master id.
            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(useOrgId);
            List<Long> allSubordinateOrgList =
                    OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), orgIds, false);
            if ((allSubordinateOrgList != null) && (allSubordinateOrgList.size() > 0)) {
                List<Long> orgIdList = new ArrayList<>(allSubordinateOrgList);
                BaseDataOrgRelationAdapter.saveBaseDataUseRange(new DynamicObject[]{dataInfo}, orgIdList);

                if (!enableVersion) {
                    saveBaseDataExc(dataInfo, (Long) oldPk, createOrgId, orgIdList);
                    deleteBaseDataUseRange(dataInfo, orgIdList);
                    List<Long> masterIds = new ArrayList<>(1);
                    masterIds.add(dataInfo.getLong(masteridPropName));

                    BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
                    baseDataRepairService.repairDupUseRang(entityType, orgIdList, masterIds);
                }
            }
        }

        // Switching the id is the caller-visible result. The entity-level flag is set so that
        // later reads know individualized data now exists for this entity.
        dataInfo.set("id", newPk);

        BaseDataCtrlCache.updateIsHasIndividualData(entityType, true);

        return true;
    }

    /**
     * Each list element is a pair [source, copy]. Returns messages keyed by the copy's pk, and an
     * empty map means every pair succeeded. New-model entities are handed off whole to
     * batchCustomBaseData. Otherwise saveCustomData first creates and saves the copies, after
     * which each pair gets relation rows for orgId. The method returns early when no control view
     * exists, after the current pair's registration and exclusion rows have been written; pairs
     * later in the list are not processed.
     */
    public static Map<Long, String> batchIndividualize(String entity, Long orgId, List<DynamicObject[]> dataList) {
        if (BaseDataCommonService.isNewModel(entity)) {
            return new BaseDataCustomService(entity).batchCustomBaseData(entity, orgId, dataList);
        }

        // Must run first: it may replace element [1] of a pair with a new clone and saves the
        // copies, so the loop below reads real pks.
        saveCustomData(orgId, dataList, entity);

        boolean isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entity);
        // Tree fixes are batched: non-leaf copies are collected during the loop and corrected in a
        // single call afterwards. Only strategies "1" and "3" add an old-to-new pk mapping.
        Map<Long, Long> original2CurrPkMap = new HashMap<>(dataList.size());
        List<Long> resetLeaves = new ArrayList<Long>(dataList.size());
        Map<Long, String> verifyResult = new HashMap<>(dataList.size());

        List<Long> oldDataIds = new ArrayList<Long>(dataList.size());
        Map<Long, String> failedDetail = new HashMap<Long, String>(dataList.size());
        for (DynamicObject[] dynamicObjects : dataList) {
            DynamicObject oldObj = dynamicObjects[0];
            DynamicObject newObj = dynamicObjects[1];

            // Pairs with a missing side are skipped entirely, so they are neither logged nor
            // reported.
            if ((oldObj == null) || (newObj == null)) {
                continue;
            }
            Long oldDataId = (Long) oldObj.getPkValue();
            oldDataIds.add(oldDataId);
            String ctrlStrategy = newObj.getString("ctrlstrategy");
            Long newPk = (Long) newObj.getPkValue();
            // A null strategy is recorded under both the copy's pk and the source's pk, but the
            // pair still goes through the registration and exclusion steps below.
            if (ctrlStrategy == null) {
                String msg = ResManager.loadKDString("基础资料控制策略类型不能为空。", "IndividualizeAdapter_5",
                        "bos-mservice-bd", new Object[0]);
                verifyResult.put(newPk, msg);
                failedDetail.put(oldDataId, msg);
            }

            Long newDataCreateOrg = BaseDataCommonService.getLongPropertyFromDynamicObject(newObj, "createorg");
            Long oldDataCreateOrg = BaseDataCommonService.getLongPropertyFromDynamicObject(oldObj, "createorg");
            List<Long> useOrgSet;
            List<Long> dataIds;

            useOrgSet = new ArrayList<>();
            useOrgSet.add(orgId);
            dataIds = new ArrayList<>(1);
            dataIds.add((Long) newObj.getPkValue());
            // The copy is registered with its own create org as both create and admin org, and
            // with orgId as the use org.
            BaseDataOrgRelationAdapter.saveBaseDataUseReg(entity, dataIds,
                    newDataCreateOrg, newDataCreateOrg, useOrgSet, ctrlStrategy, false);
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entity, dataIds, useOrgSet);
            List<Long> useOrgs = new ArrayList<>();
            useOrgs.add(orgId);
            saveBaseDataExc(oldObj, (Long) oldObj.getPkValue(), oldDataCreateOrg, useOrgs);
            deleteBaseDataUseRange(oldObj, useOrgs);

            // The control view depends only on the entity, so when it is missing the first pair
            // that reaches this check ends the whole batch.
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(oldObj.getDataEntityType().getName());
            if (null == ctrlView) {
                verifyResult.put(newPk, ResManager.loadKDString("基础资料控制视图不能为空。", "IndividualizeAdapter_6",
                        "bos-mservice-bd", new Object[0]));
                return verifyResult;
            }

            // Repeats the registration, range and exclusion writes for orgId with a fresh list;
            // saveBaseDataExc skips pairs that already exist, so the exclusion table gets no
            // second row.
            if (("2".equals(ctrlStrategy)) || ("4".equals(ctrlStrategy))) {
                List<Long> useOrgIdList = new ArrayList<>();
                useOrgIdList.add(orgId);
                BaseDataOrgRelationAdapter.saveBaseDataUseReg(entity, dataIds,
                        newDataCreateOrg, newDataCreateOrg, useOrgIdList, ctrlStrategy,
                        false);
                BaseDataOrgRelationAdapter.saveBaseDataUseRange(entity, dataIds, useOrgIdList);
                saveBaseDataExc(oldObj, (Long) oldObj.getPkValue(), oldDataCreateOrg, useOrgIdList);
                deleteBaseDataUseRange(oldObj, useOrgIdList);

                if ((isAssignUnDetail) && (!newObj.getBoolean("isleaf"))) {
                    resetLeaves.add(newPk);
                }

            } else if (("1".equals(ctrlStrategy)) || ("3".equals(ctrlStrategy))) {

                // Orgs below orgId that used the source are moved onto the copy; see
                // handleCuAssignExc.
                handleCuAssignExc(oldObj, (Long) oldObj.getPkValue(), newObj, (Long) ctrlView.getPkValue());
                if ((isAssignUnDetail) && (!newObj.getBoolean("isleaf"))) {
                    resetLeaves.add(newPk);
                    original2CurrPkMap.put((Long) oldObj.getPkValue(), newPk);
                }
            } else if ("6".equals(ctrlStrategy)) {
                // Strategy "6" only adds exclusion rows for the subordinate orgs here; their
                // use-range rows are not deleted in this branch.
                List<Long> orgIds = new ArrayList(Collections.singletonList(orgId));
                List<Long> orgIdList =
                        new ArrayList(OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), orgIds, true));
                saveBaseDataExc(oldObj, (Long) oldObj.getPkValue(), oldDataCreateOrg, orgIdList);
            }
        }

        // A single correction covers every collected non-leaf copy, using whatever old-to-new
        // mappings were gathered.
        if ((isAssignUnDetail) && (!resetLeaves.isEmpty())) {
            new TreeBaseDataCommonService(entity).correctTreeDataHierarchy(orgId, resetLeaves, original2CurrPkMap);
        }

        // The log source is set to OTHER only when the caller has not already set one on this
        // thread.
        Map<String, Object> threadLocal = BDCtrlLogHelper.THREAD_LOCAL.get();
        if (null == threadLocal || null == threadLocal.get("source")) {
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.OTHER);
        }

        BaseDataCtrlCache.updateIsHasIndividualData(entity, true);
        BDCtrlLogHelper.saveIndividualizeLog(entity, oldDataIds, orgId, failedDetail);

        return verifyResult;
    }

    /**
     * Creates and saves the copies for a batch. Each pair whose two sides share a pk gets a fresh
     * clone owned by useOrgId. Every copy without a pk is queued under its master id, and a copy
     * is put into dataMap only when that master id is not already a key. All values of dataMap,
     * including any the supplement service returned, are saved together. The control plugin then
     * sees each queued copy with useorg set to the org loaded from bos_org; plugin errors are
     * logged and swallowed.
     */
    private static void saveCustomData(Long useOrgId, List<DynamicObject[]> dataList, final String entity) {
        Map<Object, DynamicObject> dataMap = new BaseDataSupplementService().individualizeSupplement(entity, dataList);
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);

        List<DynamicObject> needSaveDataList = new ArrayList<>(dataList.size());
        for (DynamicObject[] node : dataList) {
            DynamicObject newObj = node[1];
            if ((node[0] == null) || (newObj == null)) {
                continue;
            }
            // Equal pks mean the caller passed the source itself as the copy; the clone is written
            // back into the pair so batchIndividualize later reads the new object.
            boolean equals = node[0].getPkValue().equals(newObj.getPkValue());
            if (equals) {
                CloneUtils cloneUtils = new CloneUtils(true, true);
                newObj = node[1] = (DynamicObject) cloneUtils.clone(newObj);
                newObj.set("id", null);
                newObj.set("createorg", useOrgId);
                newObj.set("bitindex", null);
                newObj.set("sourcedata", null);
                newObj.set("srcindex", null);
                newObj.set("createorg_id", useOrgId);
                newObj.set("org_id", useOrgId);
                newObj.set(masterIdPropName, node[0].getLong(masterIdPropName));
            }

            // A null or zero pk marks an unsaved copy; copies that already carry a pk are neither
            // queued nor saved here.
            if ((newObj.getPkValue() == null) || (newObj.getPkValue().equals(0L))) {
                needSaveDataList.add(newObj);
                Object masterId = newObj.get(masterIdPropName);
                if (!dataMap.containsKey(masterId)) {
                    dataMap.put(masterId, newObj);
                }
            }
        }

        // Each saved copy receives its generated pk on the object itself, which later lookups
        // through the pairs rely on.
        if (!dataMap.isEmpty()) {
            SaveServiceHelper.save(dataMap.values().toArray(new DynamicObject[0]));
        }

        if (!needSaveDataList.isEmpty()) {
            try {
                IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataCtrlAdapter.getBaseDataCtrlPlugin(entity);

                if (baseDataCtrlPlugin != null) {
                    QFilter[] qFilters = {new QFilter("id", "=", useOrgId)};
                    DynamicObject useOrg = BusinessDataServiceHelper.loadSingle("bos_org", qFilters);
                    for (DynamicObject newDataInfo : needSaveDataList) {
                        newDataInfo.set("useorg", useOrg);
                        baseDataCtrlPlugin.handleModify(newDataInfo);
                    }
                }

            } catch (Exception e) {
                logger.error("批量个性化业务处理异常...", e);
            }
        }
    }

    /**
     * Deletes the record's rows from the "_U" use-range table, one batch entry per org. An empty
     * org list gives an empty batch, and any error is logged and swallowed.
     */
    private static void deleteBaseDataUseRange(DynamicObject dataInfo, List<Long> orgIds) {
        try {
            String baseDataTableName = dataInfo.getDataEntityType().getAlias();
            String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            String useRangeTableName = baseDataTableName + "_U";
            String deleteUseRangeSql = "delete from " + useRangeTableName + " where fdataid = ? and fuseorgid = ?";
            Long dataId = (Long) dataInfo.getPkValue();
            List<Object[]> paramsList = new ArrayList<>(orgIds.size());
            for (Long orgId : orgIds) {
                paramsList.add(new Object[]{dataId, orgId});
            }
            DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);

        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Moves the source's assignments for the use org's subtree onto the copy. Subordinate orgs
     * come from the control view and are filtered by getCuOrgList; the source is dropped from
     * their use range, and its UseReg rows are split by FIsAssign. Example: rows org 11 '1', org
     * 12 '0', org 13 '1' with subordinates {11,12} give assigned [11], shared [12] and affected
     * [11,12]. Org 13 stays on the source. Orgs 11 and 12 are excluded from the source and ranged
     * on the copy, and only org 11's registration row is copied.
     */
    private static void handleCuAssignExc(DynamicObject dataInfo, Long oldPk, DynamicObject newDataInfo, Long ctrlViewId) {
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(dataInfo.getDataEntityType().getName());

        // Stays 0 when useorg is neither a loaded object nor a Long.
        Long useOrgId = 0L;
        if (dataInfo.get("useorg") instanceof DynamicObject) {
            DynamicObject useorg = dataInfo.getDynamicObject("useorg");
            useOrgId = (Long) useorg.getPkValue();
        } else if (dataInfo.get("useorg") instanceof Long) {
            useOrgId = (Long) dataInfo.get("useorg");
        }

        List<Long> useorgList = new ArrayList<>(Collections.singletonList(useOrgId));
        List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewId, useorgList, false);

        subordinateOrgList = BaseDataCtrlAdapter.getCuOrgList(ctrlViewId, subordinateOrgList);
        Long createOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(dataInfo);

        // Runs before the UseReg query; this only touches the source's use-range rows, not its
        // registration.
        deleteBaseDataUseRange(dataInfo, subordinateOrgList);
        StringBuilder sb = new StringBuilder();
        Set<Long> useorgIds = new HashSet<>(16);
        Set<Long> assignOrgSet = new HashSet<>(10);
        Set<Long> shareOrgSet = new HashSet<>(10);
        try {
            String baseDataTableName = dataInfo.getDataEntityType().getAlias();
            String baseDataUseRegTableName = baseDataTableName + "UseReg";
            sb.append("select fuseorgid,FIsAssign from ").append(baseDataUseRegTableName).append(" where fdataid = ")
                    .append(oldPk);
            String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
            // oldPk is a Long, so concatenating it into the query only ever adds a number.
            DBRoute dbRoute = DBRoute.of(dbRouteKey);

            // [0]: assigned orgs, [1]: shared orgs
            Set<Long>[] orgSets = DB.query(dbRoute, sb.toString(), null, rs -> {
                Set<Long> assignOrgs = new HashSet<>(10);
                Set<Long> shareOrgs = new HashSet<>(10);
                Set<Long>[] result = new Set[]{assignOrgs, shareOrgs};
                while (rs.next()) {
                    // Only the value '1' counts as assigned; every other value, null included,
                    // counts as shared.
                    if ("1".equals(rs.getString("FIsAssign"))) {
                        assignOrgs.add(rs.getLong("fuseorgid"));
                    } else {
                        shareOrgs.add(rs.getLong("fuseorgid"));
                    }
                }
                return result;
            });
            // If the query throws, both sets stay empty, so no registration is copied and the
            // source is excluded for no org.
            assignOrgSet = orgSets[0];
            shareOrgSet = orgSets[1];

            useorgIds.addAll(assignOrgSet);
            useorgIds.addAll(shareOrgSet);
        } catch (Exception e) {
            logger.error(e);
        }

        List<Long> useOrgIdList = new ArrayList<>();
        for (Long id : useorgIds) {
            // Only orgs that both registered the source and sit under the use org in the control
            // view are affected.
            if (subordinateOrgList.contains(id)) {
                useOrgIdList.add(id);
            }
        }
        saveBaseDataExc(dataInfo, oldPk, createOrgId, useOrgIdList);

        List<Long> shareOrgIdList = new ArrayList(10);
        for (Long id : shareOrgSet) {
            if (subordinateOrgList.contains(id)) {
                shareOrgIdList.add(id);
            }
        }
        List<Long> assignOrgIdList = new ArrayList(10);
        for (Long id : assignOrgSet) {
            if (subordinateOrgList.contains(id)) {
                assignOrgIdList.add(id);
            }
        }
        String ctrlStrategy = dataInfo.getString("ctrlstrategy");

        String entityId = dataInfo.getDataEntityType().getName();
        List<Long> dataIds = new ArrayList(1);
        dataIds.add((Long) newDataInfo.getPkValue());

        List<Long> masterIds = new ArrayList(1);
        masterIds.add(newDataInfo.getLong(masteridPropName));

        Long newCreateOrgId = BaseDataCtrlAdapter.getBaseDataCreateOrgId(newDataInfo);
        // copyBaseDataUseReg needs a non-empty list, and this check guarantees one.
        if (assignOrgIdList.size() > 0) {
            copyBaseDataUseReg(entityId, newCreateOrgId, oldPk, (Long) newDataInfo.getPkValue(), assignOrgIdList);
        }

        if (useOrgIdList.size() > 0) {
            BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityId, dataIds, useOrgIdList);
        }

        // Orgs that already hold their own record of this master, together with all their
        // subordinates, are excluded from the new copy and removed from its use range, so they
        // keep seeing their own copy.
        Set<Long> excludeOrgIds = getExcludeOrgIds(newDataInfo, subordinateOrgList, ctrlViewId);
        saveBaseDataExc(newDataInfo, (Long) newDataInfo.getPkValue(), createOrgId, new ArrayList(excludeOrgIds));
        if (!CollectionUtils.isEmpty(excludeOrgIds)) {
            deleteBaseDataUseRange(newDataInfo, new ArrayList(excludeOrgIds));
        }

        // Without versioning, duplicate ranges for the master id are repaired. For strategy "1"
        // the source's registration and exclusion rows for the affected orgs are then removed.
        if (!BaseDataBusinessServiceUtils.isEnableVersion(entityId)) {
            BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
            baseDataRepairService.repairDupUseRang(entityId, subordinateOrgList, masterIds);
            if ("1".equals(ctrlStrategy)) {
                List<Long> dataIdList = new ArrayList<>(1);
                dataIdList.add((Long) dataInfo.getPkValue());
                Set<Long> uesOrgSet = new HashSet<>();
                uesOrgSet.addAll(shareOrgIdList);
                uesOrgSet.addAll(assignOrgIdList);
                deleteBaseDataUseReg(entityId, dataIdList, createOrgId, uesOrgSet);
            }
        }
    }

    /**
     * Copies the old record's UseReg rows for the given orgs with INSERT ... SELECT. FDATAID
     * becomes newPk, and FCREATEORGID and FADMINORGID both become createOrgId, while the strategy
     * and assign columns are kept. Parameters follow the placeholder order: newPk, createOrgId
     * twice, oldPk, then the orgs. The list must be non-empty, since trimming the trailing comma
     * from an empty builder would throw.
     */
    private static void copyBaseDataUseReg(String entity, Long createOrgId, Long oldPk, Long newPk, List<Long> useOrgIdList) {
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String baseDataTableName = dt.getAlias();
        String baseDataUseRegTableName = baseDataTableName + "UseReg";
        StringBuilder orgParamFormat = new StringBuilder();
        // One "?," per org; the final comma is trimmed when the IN clause is appended.
        useOrgIdList.forEach(useOrgId -> orgParamFormat.append("?,"));
        StringBuilder copySql = new StringBuilder();
        copySql.append(" insert into ").append(baseDataUseRegTableName).append(
            "(FUSEORGID, FDATAID, FCREATEORGID,FADMINORGID,FCTRLSTRATEGY, FISASSIGN, FASSIGNORGID) ");
        copySql.append(
            " select FUSEORGID, ? FDATAID, ? FCREATEORGID, ? FADMINORGID,FCTRLSTRATEGY, FISASSIGN, FASSIGNORGID ");
        copySql.append(" from ").append(baseDataUseRegTableName).append(" where FDATAID = ? and FUSEORGID in(")
                .append(orgParamFormat.substring(0, orgParamFormat.length() - 1)).append("); ");
        // The parameter order must match the SQL exactly: the three select placeholders, then
        // FDATAID, then the org ids.
        List params = new ArrayList(useOrgIdList.size() + 2);
        params.add(newPk);
        params.add(createOrgId);
        params.add(createOrgId);
        params.add(oldPk);
        params.addAll(useOrgIdList);
        DB.execute(dbRoute, copySql.toString(), params.toArray(new Object[0]));
    }

    /**
     * Finds orgs from subordinateOrgList that registered a record of the same master with
     * themselves as both create and use org, meaning they have their own copy. It then replaces
     * that set with all of their subordinates under the control view. An empty input, or no such
     * org, gives an empty set.
     */
    private static Set<Long> getExcludeOrgIds(DynamicObject newDataInfo, List<Long> subordinateOrgList,
                                              Long ctrlViewId) {
        Set<Long> excOrgIds = new HashSet<>(subordinateOrgList.size());
        if (CollectionUtils.isEmpty(subordinateOrgList)) {
            return excOrgIds;
        }
        String entity = newDataInfo.getDataEntityType().getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        String baseDataTableName = newDataInfo.getDataEntityType().getAlias();
        String useRegTableName = baseDataTableName + "UseReg";
        String dbRouteKey = newDataInfo.getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        // The join runs on the master column, so records created by other orgs for the same master
        // match too.
        Long masterId = newDataInfo.getLong(masterIdPropName);
        StringBuilder excSql = new StringBuilder();
        excSql.append(" select u.fcreateorgid,u.fuseorgid from  ");
        excSql.append(useRegTableName).append(" u ");
        excSql.append("inner join ").append(baseDataTableName).append(" t ");
        excSql.append("on t.fid = u.fdataid ");
        excSql.append(" where t.").append(masterIdFieldName).append(" = ? ");
        excSql.append(" and u.fcreateorgid = u.fuseorgid ");
        excSql.append(" and u.fcreateorgid in( ");

        // One placeholder per subordinate org; the master id takes the first parameter slot.
        for (int i = 0; i < subordinateOrgList.size(); i++) {
            if (i > 0) {
                excSql.append(',');
            }
            excSql.append('?');
        }
        excSql.append(" ) ");

        List paramList = new ArrayList(subordinateOrgList.size() + 1);
        paramList.add(masterId);
        paramList.addAll(subordinateOrgList);
        try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, excSql.toString(),
                paramList.toArray())) {
            for (Row row : ds) {
                Long createOrgId = row.getLong("fcreateorgid");
                if (null != createOrgId) {
                    excOrgIds.add(createOrgId);
                }
            }
        }

        // Each found org is expanded to its subordinates, and that result replaces the set.
        if (!CollectionUtils.isEmpty(excOrgIds)) {
            List<Long> useOrgList = new ArrayList(excOrgIds);
            List<Long> excSubordinateOrgIds =
                    OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewId, useOrgList, true);
            excOrgIds.clear();
            excOrgIds.addAll(excSubordinateOrgIds);
        }
        return excOrgIds;
    }

    /**
     * Reads the UseReg rows that match both the org set and the data ids, then deletes exactly
     * those (data id, org) pairs from UseReg and from Exc. An empty data-id list or org set
     * returns without touching the database.
     */
    private static void deleteBaseDataUseReg(String entity, List<Long> dataIds, Long createOrgId, Set<Long> useOrgIds) {
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)) {
            return;
        }
        Set<Long> useOrgSet = new HashSet<>(useOrgIds);
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String baseDataTableName = dt.getAlias();
        String useRegTableName = baseDataTableName + "UseReg";
        String excTableName = baseDataTableName + "Exc";
        String dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        StringBuilder param = new StringBuilder();
        // Parameters go in SQL order: org ids for the first IN clause, then data ids for the
        // second.
        useOrgSet.forEach(useOrgId -> param.append("?,"));
        List useRegSQLParams = new ArrayList(useOrgSet.size() + dataIds.size());
        useRegSQLParams.addAll(useOrgSet);
        useRegSQLParams.addAll(dataIds);
        StringBuilder useRegQuery = new StringBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid from ");
        useRegQuery.append(useRegTableName);
        useRegQuery.append("  where fuseorgid in (");
        useRegQuery.append(param.substring(0, param.length() - 1));
        useRegQuery.append(")");
        useRegQuery.append("  and fdataid in(  ");
        for (int i = 0; i < dataIds.size(); i++) {
            if (i > 0) {
                useRegQuery.append(',');
            }
            useRegQuery.append('?');
        }
        useRegQuery.append(" ) ");
        // Each entry is an [dataId, useOrgId] pair, matching both delete statements.
        List deleteParamsList = new ArrayList(useOrgSet.size());
        try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, useRegQuery.toString(),
                useRegSQLParams.toArray())) {
            for (Row row : ds) {
                Long dataId = row.getLong("fdataid");
                if (dataId != null) {
                    Long useOrgId = row.getLong("fuseorgid");
                    Object[] tempParams = new Object[2];
                    tempParams[0] = dataId;
                    tempParams[1] = useOrgId;
                    deleteParamsList.add(tempParams);
                }
            }
            // Both deletes run only when at least one matching registration row was found.
            if (!CollectionUtils.isEmpty(deleteParamsList)) {
                String deleteUseRegSql =
                        "delete from " + useRegTableName + " where fdataid = ? and fuseorgid = ?;";
                DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);

                String deleteExcSql =
                        "delete from " + excTableName + " where fdataid = ? and fuseorgid = ?;";
                DB.executeBatch(dbRoute, deleteExcSql, deleteParamsList);
            }
        }
    }

    /**
     * Excludes one record, using the pk read from dataInfo, for the listed orgs through the
     * list-based overload.
     */
    public static void saveBaseDataExc(DynamicObject dataInfo, Long dataPk, Long createOrgId, List<Long> orgList) {
        String entityId = dataInfo.getDataEntityType().getName();
        List dataIds = new ArrayList(1);
        dataIds.add((Long) dataInfo.getPkValue());
        saveBaseDataExc(entityId, dataIds, createOrgId, orgList);
    }

    /**
     * Adds one exclusion row per (org, data id) pair that is not present yet, with FNEWDATAID set
     * to 0. Duplicate orgs are collapsed first. Example: ids [100,101], orgs [11,12] and an
     * existing row (11,100) insert (11,101), (12,100) and (12,101). The read of existing rows
     * happens outside the transaction; the insert runs in a required transaction that is marked
     * for rollback on failure and always closed.
     */
    public static void saveBaseDataExc(String entity, List<Long> dataIds, Long createOrgId, List<Long> orgIds) {
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        Set<Long> useOrgSet = new HashSet(orgIds);
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String baseDataTableName = dt.getAlias();
        String baseDataExcTableName = baseDataTableName + "Exc";

        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());

        StringBuilder excQuery = new StringBuilder();
        StringBuilder param = new StringBuilder();
        // The org set is known to be non-empty here, so trimming the trailing comma is safe.
        useOrgSet.forEach(useOrgId -> param.append("?,"));
        excQuery.append(" select fdataid,fuseorgid from ");
        excQuery.append(baseDataExcTableName);
        excQuery.append("  where fuseorgid in (");
        excQuery.append(param.substring(0, param.length() - 1));
        excQuery.append(")");

        // Groups every already-excluded data id by use org, across all data, not only the given
        // ids.
        Map allExc = new HashMap(useOrgSet.size());
        try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute, excQuery.toString(),
                useOrgSet.toArray())) {
            for (Row row : ds) {
                if (row.getLong("fdataid") != null) {
                    Long useOrgId = row.getLong("fuseorgid");
                    List<Long> tempDataIds = (List) allExc.get(useOrgId);
                    if (null == tempDataIds) {
                        tempDataIds = new ArrayList(16);
                    }
                    Long dataId = row.getLong("fdataid");
                    tempDataIds.add(dataId);
                    allExc.put(useOrgId, tempDataIds);
                }
            }
        }

        String insertSql = "insert into " + baseDataExcTableName
                + "(fuseorgid, FDataID, FCreateOrgID, FNEWDATAID) values(?, ?, ?, ?)";
        // beginRequired joins a caller's transaction when one exists, and close runs in finally
        // even after a rollback mark.
        TXHandle h = TX.beginRequired();
        try {
            List paramsList = new ArrayList(useOrgSet.size());
            Set savedDataIds = new HashSet(dataIds.size());
            Set<Long> needSaveDataIds = new HashSet<>(dataIds.size());

            // insert only the data ids that are not yet excluded for each use org
            for (Long useOrgId : useOrgSet) {
                // The two sets are reused across orgs and cleared at the end of each pass, so one
                // org's existing rows never hide another org's inserts.
                List<Long> tempDataIds = (List) allExc.get(useOrgId);
                if (!CollectionUtils.isEmpty(tempDataIds)) {
                    savedDataIds.addAll(tempDataIds);
                }
                needSaveDataIds.addAll(dataIds);
                needSaveDataIds.removeAll(savedDataIds);
                for (Long dataId : needSaveDataIds) {
                    Object[] params = {useOrgId, dataId, createOrgId, 0L};
                    paramsList.add(params);
                }
                savedDataIds.clear();
                needSaveDataIds.clear();
            }

            // When every pair already exists, nothing is executed.
            if (!paramsList.isEmpty()) {
                DB.executeBatch(dbRoute, insertSql, paramsList);
            }
        } catch (Exception e) {
            logger.error("批量保存基础数据个性化排除表失败...", e);
            h.markRollback();
        } finally {
            h.close();
        }
    }

    /**
     * Lists UseReg rows with fisassign '1' whose use org has its own record of the same master (a
     * data row with that master and created by that org) but no Exc row for that org and data id.
     * Each row is returned as [use org, data id, create org]. Org ids are appended as literals,
     * and an empty list drops the org filter.
     */
    public static List<Object[]> getUnInsertExcHistory(String entity, List<Long> uesOrgIds) {
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        String baseDataTableName = dt.getAlias();
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());

        String useRegTableName = baseDataTableName + "UseReg";
        String excTableName = baseDataTableName + "Exc";
        Object[] paramList = new Object[0];
        StringBuilder sql = new StringBuilder();
        sql.append("select ur.fuseorgid fuseorgid, ur.fdataid fdataid, ur.fcreateorgid fcreateorgid from ");
        sql.append(useRegTableName)
                .append(" ur ");
        sql.append("inner join ").append(baseDataTableName).append(" t");
        // fmasterid ties the registration row to the master group; fixExcTable fills zero values
        // before this query runs.
        sql.append(" on t.").append(masterIdFieldName).append(" = ur.fmasterid and t.fcreateorgid = ur.fuseorgid ");

        sql.append("where ");
        // With no org ids the WHERE clause starts directly at the fisassign test.
        if (uesOrgIds.size() > 0) {
            sql.append("ur.fuseorgid in(");
            for (int i = 0; i < uesOrgIds.size(); i++) {
                sql.append(uesOrgIds.get(i));
                if (i < uesOrgIds.size() - 1) {
                    sql.append(",");
                }
            }
            sql.append(") and");
        }
        sql.append(" ur.fisassign = '1' and not exists ");
        sql.append("(select fdataid,fcreateorgid,fuseorgid from ");
        sql.append(excTableName).append(" exc ");
        sql.append("where exc.fuseorgid = ur.fuseorgid and exc.fdataid = ur.fdataid);");

        return DB.query(dbRoute, sql.toString(), paramList, rs -> {
            // The driver's fetch size only sets the list's starting capacity, not a limit on rows.
            List<Object[]> resultList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                resultList.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getLong(3)});
            }
            return resultList;
        });
    }

    /**
     * Repairs exclusion history for custom entities and returns immediately for others. First
     * UseReg rows with fmasterid 0 get the master id of their data row, because the history query
     * joins on that column. Then every missing exclusion is inserted and the matching use-range
     * rows are deleted. A failure in the backfill update is logged, and the repair continues.
     */
    public static void fixExcTable(String entity, List<Long> orgIds) {
        if (BaseDataServiceHelper.isNoneCustomEntity(entity)) {
            return;
        }

        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        String tableName = dt.getAlias();
        String regTableName = tableName + "UseReg";
        String excTableName = tableName + "Exc";
        String rangeTableName = tableName + "_U";

        try {
            SqlBuilder builder = new SqlBuilder();
            // The correlated subquery copies the master field from the data row whose fid equals
            // the registration's data id.
            builder.append("update ").append(regTableName).append(" r set fmasterid")
                    .append(" = (select d.").append(masterIdFieldName).append(" from ").append(tableName)
                    .append(" d where d.fid = r.fdataid) where fmasterid = 0");

            DB.execute(dbRoute, builder);
        } catch (Exception e) {
            logger.error(e);
        }

        // Result rows are [use org, data id, create org], which matches the insert column order
        // directly.
        List<Object[]> fixHistoryExcList = getUnInsertExcHistory(entity, orgIds);
        if (fixHistoryExcList.size() > 0) {
            String insertExcSQL =
                    "insert into " + excTableName + "(fuseorgid, fdataid, fcreateorgid) values (?,?,?)";
            DB.executeBatch(dbRoute, insertExcSQL, fixHistoryExcList);

            StringBuilder deleteUseRangeSql = new StringBuilder();
            deleteUseRangeSql.append("delete from ").append(rangeTableName);
            deleteUseRangeSql.append(" where FDataID = ? and fuseorgid = ? ");

            // The use-range delete expects [data id, use org], so each pair is swapped here.
            List params = new ArrayList(fixHistoryExcList.size());
            for (Object[] objArr : fixHistoryExcList) {
                Object useOrgId = objArr[0];
                Object dataId = objArr[1];
                params.add(new Object[]{dataId, useOrgId});
            }
            try (TXHandle h = TX.required()) {
                DB.executeBatch(dbRoute, deleteUseRangeSql.toString(), params);
            }
        }
    }

    /**
     * Saves a clone of a version-enabled record as a new version owned by its use org and points
     * dataInfo at the new pk. Entities without versioning return true with nothing done. Unlike
     * individualize, it does not relink the parent, change strategy "5", or write exclusion rows.
     * It returns false only when no control view exists, after registration and use range are
     * written and before dataInfo's id is switched.
     */
    public static boolean saveHistoryInfo(DynamicObject dataInfo) {
        String entityType = dataInfo.getDataEntityType().getName();
        boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entityType);

        // Versioning decides whether anything happens at all; every later step assumes it is on.
        if (!enableVersion) {
            return true;
        }

        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject newDataInfo = (DynamicObject) cloneUtils.clone(dataInfo);

        boolean isNewModel = BaseDataCommonService.isNewModel(entityType);
        if (isNewModel) {
            new BaseDataCustomService(entityType).setIndexAndSourceId(newDataInfo, (Long) dataInfo.getPkValue());
        } else {
            try {
                newDataInfo.set("bitindex", null);
                newDataInfo.set("sourcedata", null);
                newDataInfo.set("srcindex", null);
            } catch (Exception localException) {
            }
        }

        // The use org becomes the copy's create and owning org, exactly as in individualize.
        Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(dataInfo, "useorg");

        Object oldPk = dataInfo.getPkValue();
        newDataInfo.set("id", null);
        newDataInfo.set("createorg", useOrgId);

        newDataInfo.set("createorg_id", useOrgId);
        newDataInfo.set("org_id", useOrgId);

        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityType);
        newDataInfo.set(masterIdPropName, dataInfo.get(masterIdPropName));

        List<DynamicObject[]> dataList = new ArrayList<>(1);
        DynamicObject[] individualizeData = {dataInfo, newDataInfo};
        dataList.add(individualizeData);
        new BaseDataSupplementService().individualizeSupplement(entityType, dataList);
        String ctrlStrategy = dataInfo.getString("ctrlstrategy");

        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{newDataInfo});
        if ((saveObjs != null) && (saveObjs.length > 0)) {
            String baseDataTableName = dataInfo.getDataEntityType().getAlias();
            String baseDataR3TableName = baseDataTableName + "_r3";

            DBRoute dbRoute = DBRoute.of(dataInfo.getDataEntityType().getDBRouteKey());
            DynamicObject saveObj = (DynamicObject) saveObjs[0];
            String insertSql = "insert into " + baseDataR3TableName + "(fid,frefstatus) values("
                    + saveObj.getPkValue() + ",'1')";
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DB.execute(dbRoute, insertSql, null);
                } catch (Exception e1) {
                    logger.error(e1.getMessage());
                    h.markRollback();
                }
            }

        }

        Long newPk = (Long) newDataInfo.getPkValue();
        boolean isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entityType);
        // New-model entities let BaseDataCustomService record the history. Non-leaf nodes of
        // assign-undetail trees are then corrected with the old-to-new pk map. Any failure is
        // rethrown as a KDBizException with message IndividualizeAdapter_7.
        if (isNewModel) {
            try {
                new BaseDataCustomService(entityType).saveHistoryInfo(useOrgId, newDataInfo);

                if ((isAssignUnDetail) && (!newDataInfo.getBoolean("isleaf"))) {
                    IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityType);
                    ext.correctTreeDataHierarchy(entityType, useOrgId, Collections.singletonList(newPk),
                            Collections.singletonMap((Long) oldPk, newPk));
                }
                dataInfo.set("id", newPk);
            } catch (Exception e) {
                logger.error("更新位图信息异常", e);
                throw new KDBizException(ResManager.loadKDString("更新位图信息异常。", "IndividualizeAdapter_7", "bos-mservice-bd",
                        new Object[0]));
            }
            return true;
        }

        // Other entities register the copy for its use org, with that org also as create and admin
        // org, and add it to the use range.
        List<Long> dataIds = new ArrayList(Collections.singletonList((Long) newDataInfo.getPkValue()));
        List<Long> useOrgSet = new ArrayList(Collections.singletonList(useOrgId));
        BaseDataOrgRelationAdapter.saveBaseDataUseReg(entityType, dataIds, useOrgId,
                useOrgId, useOrgSet, ctrlStrategy, false);
        BaseDataOrgRelationAdapter.saveBaseDataUseRange(entityType, dataIds, useOrgSet);

        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(dataInfo.getDataEntityType().getName());
        if (null == ctrlView) {
            return false;
        }

        // Codes "1" through "4" share one path, a tree correction for non-leaf nodes. Only "6"
        // adds use-range rows for the use org's subordinates, and any other code gets neither
        // step.
        boolean freeStrategy = ("2".equals(ctrlStrategy)) || ("4".equals(ctrlStrategy));
        boolean stepStrategy = ("1".equals(ctrlStrategy)) || ("3".equals(ctrlStrategy));
        if ((freeStrategy) || (stepStrategy)) {
            if ((isAssignUnDetail) && (!newDataInfo.getBoolean("isleaf"))) {
                IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityType);
                ext.correctTreeDataHierarchy(entityType, useOrgId, Collections.singletonList(newPk),
                        Collections.singletonMap((Long) oldPk, newPk));
            }
        } else {

            // Unlike individualize, these use-range rows are for the copy, not the source.
            if ("6".equals(ctrlStrategy)) {
                List<Long> orgIds = new ArrayList(Collections.singletonList(useOrgId));
                List<Long> allSubordinateOrgList =
                        OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlView.getPkValue(), orgIds, false);
                if ((allSubordinateOrgList != null) && (allSubordinateOrgList.size() > 0)) {
                    BaseDataOrgRelationAdapter.saveBaseDataUseRange(new DynamicObject[]{newDataInfo},
                            new ArrayList(allSubordinateOrgList));
                }
            }
        }
        // Same caller-visible result as individualize: dataInfo now carries the pk of the saved
        // copy.
        dataInfo.set("id", newPk);
        return true;
    }
}
