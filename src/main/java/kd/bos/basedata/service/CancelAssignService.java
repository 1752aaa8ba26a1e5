/*
 * Cancels the assignment of base data records to use organizations and returns one
 * CancelAssignResult row per outcome. Entities on the new model go to
 * BaseDataCancelAssignAPIValidator and BaseDataAssignService. The old-model path runs init to fill
 * the instance maps. cancelAssignOnOldModel then prunes the data/org pairs blocked by tree
 * children, a business plugin, individualized data or a subordinate assignment, and deletes the
 * rest from the use-register, individualized and use-range tables in one transaction. Error rows,
 * success rows, an operation log and a control log follow. The maps are instance state that the
 * helpers read and prune in place, and nothing clears them between calls.
 */
package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.bd.validator.BaseDataCancelAssignAPIValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;

/**
 * The old-model maps fill in a fixed order: init first, then checkTreeDataIntegrity,
 * businessValidate, initDataInfo and validateOnOldModel. Each step reads what the earlier ones
 * stored, so a later helper run alone finds empty or partial maps.
 */
public class CancelAssignService {

    /**
     * log
     * */
    private static final Log LOGGER = LogFactory.getLog(CancelAssignService.class);

    /**
     * Resource project name passed to ResManager.loadKDString with every message key used for
     * result rows and the operation log name.
     */
    private static final String SYSTEM_TYPE = "bos-mservice-bd";

    /**
     * Maps the number of an individualized record to the names of organizations where it blocks
     * cancelling. customValidate fills it; showCancelAssignErrorTip looks it up by the selected
     * record's number.
     */
    private Map<String, Set<String>> personalDataMap = new HashMap(16);

    /**
     * Maps an individualized record's number to its id; customValidate writes it in the strategy
     * "1" branch.
     */
    private Map<String, Long> personalNumber2Id = new HashMap(16);

    /**
     * base data map
     * */
    private Map<Object, DynamicObject> baseDataMap = new HashMap(16);

    /**
     * number info
     * */
    private Map<Long, String> dataId2NumberMap = new HashMap(16);

    /**
     * dataId to useOrgId info
     * */
    private Map<Long, Set<Long>> dataId2UseOrgIdMap = new HashMap(16);

    /**
     * useOrgId to useOrgName info
     * */
    private Map<Long, String> useOrgId2NameMap = new HashMap(16);

    /**
     * dataId to pId info
     * */
    private Map<Long, Long> dataId2PidMap = new HashMap(16);

    /**
     * Child-to-parent links like dataId2PidMap, but init loads them without the create-org base
     * data filter. It keeps only links whose parent is selected, and getAllParentDataId walks it.
     */
    private Map<Long, Long> allDataId2PidMap = new HashMap(16);

    /**
     * dataId to OrgName info
     * */
    private Map<Long, String> dataId2OrgNameMap = new HashMap(16);

    /**
     * Data and unable to cancel assignment
     * */
    private Map<Long, Set<String>> unableCancelAssignDataMap = new HashMap(16);

    /**
     * Child and parent organizational relationship
     * */
    private Map<Long, Long> child2ParentOrgMap = new HashMap(16);

    /**
     * dataId to ctrlStrategy info
     * */
    private Map<Long, String> dataStrategyMap = new HashMap(16);

    /**
     * dataId-orgId unableCancelAssign list
     * */
    private Set<String> unableCancelDataIdOrgSet = new HashSet(16);

    /**
     * Tree or not
     * */
    private boolean isTreeTypeBaseData = false;

    /**
     * The field corresponding to the number
     * */
    private String numberField;

    /**
     * MasterId corresponding field
     */
    private String masterIdPropName;

    /**
     * appId
     * */
    private String appId = null;

    /**
     * Return result
     * */
    private List<CancelAssignResult> result = new ArrayList(16);

    /**
     * UnableCancelAssignOrg info
     * */
    private Map<Long, Set<Long>> unableCancelMap = new HashMap(16);

    /**
     * Single table+USE
     * */
    private static final String BASEDATAUSERANGESUFFIX = "_U";

    /**
     * Actual basic data id field
     * */
    private static final String FIELD_DATA_ID = "fdataid";

    /**
     * Actual use orgid field
     * */
    private static final String FIELD_USE_ORGID = "fuseorgid";

    /**
     * Organizational Relationship Entity Name
     * */
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";

    /**
     * Single table+Singular Register
     * */
    private static final String SUFFIX_BD_USE_REG = "UseReg";

    /**
     * Single table+Custom data table
     * */
    private static final String SUFFIX_BD_EXC = "Exc";

    /**
     * Single table+Use the range table
     * */
    private static final String SUFFIX_BD_USE_RANGE = "_U";

    /**
     * Organizational Relationship View org field
     * */
    private static final String FIELD_ORG_ID = "org.id";

    /**
     * Organizational relationship view parent field
     * */
    private static final String FIELD_ORG_PARENT_ID = "parent.id";

    /**
     * Entry point. Every outcome, including argument errors, comes back as result rows rather than
     * an exception. The control log is written on the new-model path always, and on the old-model
     * path only when at least one pair was deleted.
     */
    public List<CancelAssignResult> cancelAssign(String entityId,
                                                 Set<Long> dataIds,
                                                 Set<Long> orgIds) {

        // Checking parameter
        if (validateParam(entityId,dataIds, orgIds)) {
            // The field list now holds the single error row that validateParam added.
            return result;
        }

        // Getting appId
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // appId ends up in the operation log. It stays null when the entity has no business app
        // number; if the app lookup throws, the entity's own app id is used instead.
        String appNumber = mainEntityType.getBizAppNumber();
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = mainEntityType.getAppId();
            }
        }

        // The request's current organization is the operating org: it goes into the new service,
        // the non-CU query filter and the operation log.
        Long currentOrgId = RequestContext.get().getOrgId();

        // New model
        if (BaseDataCommonService.isNewModel(entityId)) {

            BaseDataCancelAssignAPIValidator validator = new BaseDataCancelAssignAPIValidator(entityId);
            BaseDataAssignService newService = new BaseDataAssignService(entityId);

            // When validation fails, its rows are logged and returned unchanged, and nothing is
            // cancelled.
            if (!validator.validate(dataIds, orgIds)) {
                BDCtrlLogHelper.saveCancelAssignLog(
                        entityId,
                        new ArrayList(dataIds),
                        new ArrayList(orgIds),
                        validator.getResult(),
                        null);
                return validator.getResult();
            }

            // cancelData maps data id to the org ids the validator allows; beforeUnAssign may
            // shrink these sets in place before the cancel runs.
            Map<Long, Set<Long>> cancelData = validator.getCancelData();
            newService.setOpOrgId(currentOrgId);
            newService.setAppId(appId);
            // This local list shadows the result field. Extension failures land here directly,
            // while addResult in the catch block writes to the field, which is then copied in.
            List<CancelAssignResult> result = validator.getResult();
            try {

                // The params list is a throwaway here, since the new service takes the map and not
                // the pair list.
                ExtActionInfo extActionInfo = beforeUnAssign(entityId, cancelData, new ArrayList<>(16), result);
                // When the extension vetoes the whole action, the rows gathered so far are
                // returned and the control log below is skipped.
                if (!extActionInfo.isExecute()) {
                    return result;
                }
                newService.cancelAssign(cancelData);
                // Runs the plugin's afterUnAssign on a thread pool, so this call returns without
                // waiting for it.
                afterUnAssign(entityId, cancelData);
            } catch (Exception e) {
                // Exceptions from the extension or the cancel are logged and the pairs left to
                // cancel get a failure row with the error's message. The log below is still
                // written with those rows.
                LOGGER.error("BaseDataCancelAssignService error:", e);
                addResult(cancelData, e.getMessage(), false);
                result.addAll(this.result);
            }

            BDCtrlLogHelper.saveCancelAssignLog(entityId, new ArrayList(dataIds), new ArrayList(orgIds),
                    validator.getResult(), null);
            return result;
        }

        // old model
        init(entityId, dataIds, orgIds);

        // init must run first: every old-model helper reads the maps it fills.
        boolean isSuccess = cancelAssignOnOldModel(entityId, currentOrgId);

        // false also covers a missing control view or an extension veto, so the rows may hold only
        // errors and no log is written.
        if (isSuccess) {
            BDCtrlLogHelper.saveCancelAssignLog(entityId, new ArrayList(dataIds), new ArrayList(orgIds),
                    result, null);
        }
        return result;
    }

    /**
     * Operation before execution
     * @return execution result
     */
    private ExtActionInfo beforeUnAssign(String entityId, Map<Long, Set<Long>> cancelData, List<Object[]> params, List<CancelAssignResult> result) {

        // With nothing to cancel, the extension is not consulted and the action is allowed.
        if (CollectionUtils.isEmpty(cancelData)) {
            return new ExtActionInfo(true);
        }

        // Base data extension interface to determine whether the base data can be cancelled assigned
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entityId);

        ExtActionInfo extActionInfo = ext.beforeUnAssign(entityId, cancelData);
        // A null or empty data map means no pair was rejected, so params is left as the caller
        // built it.
        Map<Long, Map<Long, String>> unAssignCheckResMap = extActionInfo.getData();

        // Failure information
        if (CollectionUtils.isEmpty(unAssignCheckResMap)) {

            return extActionInfo;
        }

        for (Map.Entry<Long, Map<Long, String>> entry : unAssignCheckResMap.entrySet()) {
            Long dataId = entry.getKey();
            Map<Long, String> value = entry.getValue();
            CancelAssignResult rs = new CancelAssignResult();
            rs.setSuccess(false);
            rs.setDataId(dataId);
            rs.setOrgIds(new ArrayList<>(value.keySet()));
            rs.setErrorMsg(String.join("\n", value.values()));
            result.add(rs);

            // A data id the extension names but cancelData lacks still gets its failure row.
            Set<Long> cancelDataSet = cancelData.get(dataId);
            if (!CollectionUtils.isEmpty(cancelDataSet)) {
                cancelDataSet.removeAll(value.keySet());
            }
        }

        // params is rebuilt from the pruned map so the pairs deleted later match what survived.
        // Data ids whose sets became empty stay as keys but add no pair.
        params.clear();
        // Redetermine available cancel assignments
        for (Map.Entry<Long, Set<Long>> entry : cancelData.entrySet()) {

            Set<Long> values = entry.getValue();
            values.forEach(orgId -> params.add(new Object[]{entry.getKey(), orgId}));
        }
        return extActionInfo;
    }

    /**
     * Parameter check
     *
     * @param dataIds Data Id list
     * @param orgIds Organization list
     * @return true if there is a problem, otherwise it is false
     */
    private boolean validateParam(String entityId, Set<Long> dataIds, Set<Long> orgIds) {

        if (CollectionUtils.isEmpty(dataIds)) {
            setParamEmptyResult("dataIds is empty");
            return true;
        }

        if (CollectionUtils.isEmpty(orgIds)) {
            setParamEmptyResult("orgIds is empty");
            return true;
        }

        if (StringUtils.isEmpty(entityId)) {
            setParamEmptyResult("entityId is empty");
            return true;
        }
        return false;
    }

    /**
     * Parameter empty access error function
     *
     * @param errorMsg error message
     */
    private void setParamEmptyResult(String errorMsg) {
        CancelAssignResult car = new CancelAssignResult();
        car.setSuccess(false);
        car.setErrorMsg(errorMsg);
        result.add(car);
    }

    /**
     * Post processing
     *
     * @param cancelData This unassigned data
     */
    private static void afterUnAssign(String entityId, Map<Long, Set<Long>> cancelData) {
        if (CollectionUtils.isEmpty(cancelData)) {
            return;
        }
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
        if (baseDataCtrlPlugin != null) {

            // Get a thread pool
            ThreadPool threadPool = BaseDataThreadPoolUtils.getBdCommonThreadPool();

            // The same map instance is handed to the pooled task, so callers must not change it
            // afterwards.
            threadPool.execute(() -> baseDataCtrlPlugin.afterUnAssign(entityId, cancelData));
        }
    }

    /**
     * Cancel assignment on the old model
     * @param entity  Entity form id
     *
     * @return Whether any data was cancelled assigned
     * */
    private boolean cancelAssignOnOldModel(String entity, Long currentOrgId) {

        // Without a control view there is no org view to resolve subordinates, so the whole path
        // stops with no rows added and no log.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            LOGGER.info("cancelAssignOnOldModel ERROR:" + entity + ",ctrlView is null");
            return false;
        }

        // For tree data, pairs whose unselected children are assigned at the same org are removed
        // from dataId2UseOrgIdMap before the plugin sees them.
        if (isTreeTypeBaseData) {
            checkTreeDataIntegrity(entity);
        }

        // Business validation
        Set<Long> dataIds = new HashSet(dataId2UseOrgIdMap.size());
        // Flattens the remaining selection into [dataId, orgId] pairs for the plugin and, as a
        // side effect, fills dataIds with every selected data id.
        List<Long[]> unAssignDataList = getBusinessCancelAssignCheckData(dataIds);
        // The plugin check removes the rejected pairs from the selection, or sends them through
        // the tree exclusion, and records them in unableCancelMap.
        List<Object[]> checkResult = businessValidate(entity, unAssignDataList);

        // Must follow the checks above only in that the id set is final. It loads every record
        // sharing a master id with the selection, which validateOnOldModel needs.
        initDataInfo(entity, dataIds);

        // Validation
        Map<Long, Set<Long>> unableCancelData = new HashMap(dataId2UseOrgIdMap.size());

        List<Object[]> params = new ArrayList<>();

        // Fills params with the pairs to delete and unableCancelData with the pairs blocked by
        // subordinate assignments.
        validateOnOldModel(entity, ctrlView, currentOrgId, unableCancelData, params);

        // Regroups the flat pairs by data id so the extension sees the same shape as on the new
        // model. Example: [(7,100), (7,200), (8,100)] becomes {7: {100, 200}, 8: {100}}.
        Map<Long, Set<Long>> cancelDataMap = new HashMap<>(params.size());
        for (Object[] param : params) {
            Long dataId = (Long) param[0];
            Long orgId = (Long) param[1];
            cancelDataMap.computeIfAbsent(dataId, k -> new HashSet<>()).add(orgId);
        }

        // Runs before the error tips so extension rejections are added to the result before the
        // other error rows.
        ExtActionInfo extActionInfo = beforeUnAssign(entity, cancelDataMap, params, result);
        // Show error messages/successful messages
        showCancelAssignErrorTip(checkResult, unableCancelData);

        if (extActionInfo.isExecute()) {
            // Cache keys come from what remains in the working selection after the exclusions, not
            // from the original request, and from every org whose rows are deleted.
            Set<Long> userOrgIds = new HashSet<>(16);
            dataId2UseOrgIdMap.values().forEach(userOrgIds::addAll);
            // Cache keys cover both what stays selected and every org touched by a deletion,
            // including sub-orgs added for non-CU or individualized rows.
            params.forEach(param -> userOrgIds.add(Long.valueOf(param[1].toString())));
            deleteDataInfo(entity, params, userOrgIds);

            // Display successful messages
            showCancelSuccessTip(entity, params);

            // The operation log is written
            writOpLog(params, entity, currentOrgId);

            // true only when some pair was actually deleted, which decides whether cancelAssign
            // writes the control log.
            return !params.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Decides each selected (data, org) pair. A pair marked earlier as blocked by the tree check
     * is skipped. On custom entities without versioning, individualized data at the org blocks it.
     * An org with no direct sub-orgs is cancelled directly. An org whose sub-org still holds a CU
     * assignment for the data is blocked. Otherwise the pair is cancelled together with non-CU
     * sub-org rows and the individualized rows sharing its master.
     */
    private void validateOnOldModel(String entity, DynamicObject ctrlView, Long currentOrgId, Map<Long, Set<Long>> unableCancelData, List<Object[]> params) {

        // Iterates over a copy because the exclusion helpers called inside the loop remove orgs
        // from the sets in dataId2UseOrgIdMap.
        Map<Long, Set<Long>> cancelDataMap = copyCancelData();

        long viewId = (long) ctrlView.getPkValue();

        // Only direct children of selected orgs are known here, so descendant checks below can
        // descend only through selected orgs.
        Map<Long, List<Long>> directSubOrgIdsMap = getDirectSubOrgIdsMap(viewId);

        Map<Long, List<Long>> allSubOrgIdsMap = getAllSubOrgIdsMap(viewId);

        // Data id → direct sub-orgs holding an assigned strategy-"1" use-register row; these block
        // cancelling at the parent.
        Map<Long, List<Long>> dataUseRegMap = getDataCuUseRegMap(directSubOrgIdsMap, entity);

        // Data id → direct sub-orgs holding an unassigned row whose create org differs from the
        // use org, with rows used by the current org left out; these rows are deleted along with
        // the parent.
        Map<Long, List<Long>> isNotCuDataUseRegMap = getIsNotCuDataUseRegMap(directSubOrgIdsMap, entity,
                currentOrgId);

        boolean customEntity = !BaseDataServiceHelper.isNoneCustomEntity(entity);

        // Groups the loaded records by master id, so a master with individualized copies maps to
        // more than one id.
        Map<Long, List<Long>> masterId2IdMap = getMasterIdToIdInfo();

        // Every org selected for any data; cancelSubOrgIds only considers sub-orgs in this set,
        // and orgs are removed from it as they are found blocked.
        Set<Long> selectOrgIds = dataId2UseOrgIdMap.values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());

        Map<Long, List<Long>> org2DataUseRange = getOrg2DataUseRange(entity, selectOrgIds, masterId2IdMap);

        boolean isEnableHistory = BaseDataBusinessServiceUtils.isEnableVersion(entity);

        for (Map.Entry<Long, Set<Long>> entry : cancelDataMap.entrySet()) {

            Long currentDataId = entry.getKey();
            // Stays 0 for non-custom entities, so the master-id lookups below find no group.
            Long masterId = 0L;

            // Selected ids that initDataInfo did not load are skipped silently and get no result
            // row.
            DynamicObject baseData = baseDataMap.get(currentDataId);
            if (null == baseData) {
                continue;
            }

            if (customEntity) {
                masterId = getMasterIdFromDynamicObject(baseData);
            }

            Set<Long> useOrgIds = entry.getValue();
            String strategy = baseData.getString("ctrlstrategy");

            Set<Long> subOrgIds = new HashSet<>(16);
            // Descendants of the selected orgs are needed only for strategy "1" custom data, where
            // customValidate checks whether the individualized record's create org lies among
            // them.
            if (customEntity && "1".equals(strategy)) {
                subOrgIds.addAll(getAllSubOrgIds(allSubOrgIdsMap, useOrgIds));
            }

            for (Long orgId : useOrgIds) {

                // In the control strategy is a tree-type base data can not be cancelled assigned
                if (unableCancelDataIdOrgSet.contains(currentDataId.toString() + orgId)) {
                    treeDataSubUnCancelAssign(unableCancelData, currentDataId, orgId);
                    continue;
                }

                // When versioning is enabled, or the entity is not custom, the individualized-data
                // check is skipped and the sub-org rules below decide.
                if (!isEnableHistory && customEntity) {

                    boolean result = customValidate(
                            masterId2IdMap,
                            currentDataId,
                            masterId,
                            orgId,
                            subOrgIds);

                    // The org itself is kept out of params and out of the sub-org scan.
                    // Individualized rows at selected sub-orgs are still queued by
                    // cancelSubOrgIds.
                    if (result) {
                        selectOrgIds.remove(orgId);
                        cancelSubOrgIds(
                                params,
                                masterId2IdMap,
                                selectOrgIds,
                                org2DataUseRange,
                                masterId,
                                subOrgIds);
                        continue;
                    }
                }

                List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);

                // An org with no direct children in the view can have no subordinate assignment,
                // so the pair is cancelled straight away.
                if (CollectionUtils.isEmpty(directSubOrgIds)) {
                    params.add(packCancelParams(currentDataId, orgId));
                    continue;
                }
                Long unableOrgId = getAlreadyAssignSubOrgId(
                        useOrgIds,
                        currentDataId,
                        directSubOrgIdsMap,
                        dataUseRegMap,
                        orgId);
                // The blocked pair is recorded for getUnableCancelAssignMsg; no sibling or sub-org
                // rows are queued for it.
                if (null != unableOrgId) {
                    unableCancelData.computeIfAbsent(currentDataId, k -> new HashSet<>(10)).add(orgId);
                    continue;
                }

                // Prepare value
                params.add(packCancelParams(currentDataId, orgId));

                // Non-cu data
                List<Object[]> tempParam = packNotCuParams(isNotCuDataUseRegMap, currentDataId, useOrgIds, directSubOrgIds);
                // Example: org 100 has direct children 110 and 120, data 7 has a non-CU row at
                // 120, and 120 is not itself selected, so (7,120) is queued with (7,100).
                params.addAll(tempParam);
                // Custom data
                tempParam = packCustomDataParams(
                        masterId2IdMap,
                        currentDataId,
                        masterId,
                        orgId);

                // May repeat pairs already queued. A repeated delete matches no further row, and
                // the success rows group pairs into sets.
                params.addAll(tempParam);
            }
        }
    }

    /**
     * For each selected sub-org that appears in subOrgIds, queues the individualized ids of this
     * master that appear in the use range at that sub-org. Pairs already marked blocked are left
     * out.
     */
    private void cancelSubOrgIds(List<Object[]> params, Map<Long, List<Long>> masterId2IdMap, Set<Long> selectOrgIds, Map<Long, List<Long>> org2DataUseRange, Long masterId, Set<Long> subOrgIds) {
        if (CollectionUtils.isEmpty(subOrgIds)) {
            return;
        }

        // Only sub-orgs that are also selected are touched; unselected descendants keep their
        // rows.
        List<Long> orgIds = subOrgIds.stream().filter(selectOrgIds::contains).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }

        for (Long tempOrgId : orgIds) {

            List<Long> dataIdsUseRange = org2DataUseRange.get(tempOrgId);
            List<Long> tempDataIds = masterId2IdMap.get(masterId);
            // Removes the master id from the list stored in masterId2IdMap itself, which later
            // customValidate and packCustomDataParams calls for the same master also read.
            tempDataIds.remove(masterId);

            // A sub-org with no use-range rows contributes nothing. Example: use range at 110
            // holds [5, 9] and the master's list is now [9], so only (9,110) is queued.
            List<Long> customDataIds = Optional.ofNullable(dataIdsUseRange)
                    .orElseGet(Collections::emptyList)
                    .stream()
                    .filter(tempDataIds::contains)
                    .collect(Collectors.toList());

            customDataIds.stream()
                    .filter(tempDataId -> !unableCancelDataIdOrgSet.contains(tempDataId.toString() + tempOrgId))
                    .forEach(tempDataId -> params.add(new Object[]{tempDataId, tempOrgId}));
        }
    }

    /**
     * Returns use org → data ids from the use-range table, limited to records whose master has
     * individualized copies and to selected orgs. The result is empty when either set is empty.
     */
    private Map<Long, List<Long>> getOrg2DataUseRange(String entityID,
                                                      Set<Long> selectOrgIds,
                                                      Map<Long, List<Long>> masterId2IdMap) {

        // individualized data
        Set<Long> hasIndividualizedDataSet = masterId2IdMap.values()
                .stream()
                .filter(longs -> 1 != longs.size())
                .flatMap(Collection::stream).collect(Collectors.toSet());

        // Masters with a single id have no individualized copies. Example: {5: [5, 9], 6: [6]}
        // leaves {5, 9} to query.
        if (CollectionUtils.isEmpty(hasIndividualizedDataSet) || CollectionUtils.isEmpty(selectOrgIds)) {
            return Collections.emptyMap();
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityID);
        String baseDataTableName = dt.getAlias();

        // DBRoute
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityID);
        String dbRouteKey = entityType.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        String baseDataUseRangeTableName = baseDataTableName + SUFFIX_BD_USE_RANGE;

        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select " + FIELD_DATA_ID + ',' + FIELD_USE_ORGID + " from ")
                .append(baseDataUseRangeTableName)
                .append(" where ");
        querySql.appendIn(FIELD_DATA_ID, hasIndividualizedDataSet.toArray())
                .append(" and ");
        querySql.appendIn(FIELD_USE_ORGID, selectOrgIds.toArray());

        Map<Long, List<Long>> org2DataUseRange = new HashMap<>(selectOrgIds.size());

        // The callback fills the outer map; the value DB.query returns is not used.
        DB.query(dbRoute, querySql, rs -> {
            while (rs.next()) {

                Long dataId = rs.getLong(FIELD_DATA_ID);
                Long useOrgId = rs.getLong(FIELD_USE_ORGID);

                org2DataUseRange.computeIfAbsent(useOrgId, k -> new ArrayList<>(10))
                        .add(dataId);
            }
            return org2DataUseRange;
        });

        return org2DataUseRange;
    }

    /**
     * To eliminate the case that a tree-type base data cannot be cancelled assigned to the subordinate organization
     *
     * @param unableCancelData  Unable cancel assign data
     * @param dataId            The current data id
     * @param orgId             The current organization id
     */
    private void treeDataSubUnCancelAssign(Map<Long, Set<Long>> unableCancelData, Long dataId, Long orgId) {
        // For non-tree data a pair skipped by the caller gets no error row here.
        if (isTreeTypeBaseData) {

            // Remove the value that cannot be cancelled assigned
            unableCancelData.computeIfAbsent(dataId, k -> new HashSet<>(10))
                    .add(orgId);
        }
    }

    /**
     * Get all sub-organization of the selected organization
     *
     * @param allSubOrgIdsMap  Organizational Relationships Map
     * @param useOrgIds selected organization
     * @return all sub-organization
     */
    private Set<Long> getAllSubOrgIds(Map<Long, List<Long>> allSubOrgIdsMap,
                                      Set<Long> useOrgIds) {

        // Union of all descendants of every selected org that appears as a key in the map;
        // selected orgs missing from it add nothing.
        Set<Long> allSubOrgIds = new HashSet<>(useOrgIds.size());

        Set<Map.Entry<Long, List<Long>>> entrySet = allSubOrgIdsMap.entrySet();

        for (Map.Entry<Long, List<Long>> entry : entrySet) {
            if (useOrgIds.contains(entry.getKey())) {
                allSubOrgIds.addAll(entry.getValue());
            }
        }

        return allSubOrgIds;
    }

    /**
     * Collects every org selected for any data and asks the org service for their subordinates in
     * the control view.
     */
    private Map<Long, List<Long>> getAllSubOrgIdsMap(long viewId) {

        Map<Long, Set<Long>> cancelDataMap = copyCancelData();
        Set<Long> useOrgIds = new HashSet<>(cancelDataMap.size());

        for (Map.Entry<Long, Set<Long>> entry : cancelDataMap.entrySet()) {
            useOrgIds.addAll(entry.getValue());
        }
        Map<Long, List<Long>> allSubOrgIdsMap = OrgUnitServiceHelper
                .getAllSubordinateOrgMap(viewId, new ArrayList<>(useOrgIds), true);

        return allSubOrgIdsMap;
    }

    /**
     * Groups the deleted pairs by data id, hands them to the plugin's afterUnAssign and adds one
     * success row per data id with an empty message. Example: [(7,100), (7,200), (8,100)] gives
     * rows 7:[100,200] and 8:[100].
     */
    private void showCancelSuccessTip(String entityId, List<Object[]> params) {

        Map<Long, Set<Long>> successMap = new HashMap(params.size());

        for (Object[] param : params) {
            Long dataId = Long.valueOf(param[0].toString());
            Long orgId = Long.valueOf(param[1].toString());
            successMap.computeIfAbsent(dataId, k -> new HashSet<>()).add(orgId);
        }

        afterUnAssign(entityId, successMap);
        addResult(successMap, "", true);
    }

    /**
     * Copy cancelData
     *
     * @return copy cancelData
     */
    private Map<Long, Set<Long>> copyCancelData() {

        // Each set is copied too, so removals from the live selection do not reach the copy.
        Map<Long, Set<Long>> copy = new HashMap(dataId2UseOrgIdMap.size());
        for (Map.Entry<Long, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {

            copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        return copy;
    }

    /**
     * Tree data only. A selected parent cannot be cancelled at an org where one of its children is
     * assigned unless that child is also selected. Example: parent 1 is selected for orgs {100,
     * 200} and child 2 is unselected but has a use-range row at 100, so 1 is blocked at 100 and
     * the message names child 2's create org.
     */
    private void checkTreeDataIntegrity(String entity) {

        Set<Long> selectDataIds = new HashSet<>(16);
        selectDataIds.addAll(dataId2UseOrgIdMap.keySet());

        // Orgs come from the names found in bos_org, so ids absent there are not checked.
        Set<Long> orgIds = new HashSet<>(useOrgId2NameMap.size());
        orgIds.addAll(useOrgId2NameMap.keySet());

        // Query for current organizational sub-organization data
        Map<Long, Set<Long>> assignDataInfo = getAssignDataInfo(selectDataIds, orgIds, entity);

        Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap(16);

        // dataId2PidMap holds only children whose parent is selected, so pid always has a
        // selection entry unless the tree check or plugin already emptied it.
        for (Map.Entry<Long, Long> entry : dataId2PidMap.entrySet()) {

            Long dataId = entry.getKey();

            Long pid = entry.getValue();
            // dataId in dataId2uOidMap index value pid
            Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(pid);
            // When dataId not in selectDataIds, the dataId may exist in the current organization
            if (!selectDataIds.contains(dataId) && !CollectionUtils.isEmpty(selectOrgIds)) {
                for (Long orgId : selectOrgIds) {

                    Set<Long> assignDataId = assignDataInfo.get(orgId);
                    // The child must be assigned at that exact org; assignments at other orgs do
                    // not block.
                    if (!CollectionUtils.isEmpty(assignDataId) && assignDataId.contains(dataId)) {
                        unableCancelData2OrgMap.computeIfAbsent(pid, k -> new HashSet<>(16)).add(orgId);
                        // unableCancelAssignDataMap being non-empty later makes
                        // showCancelAssignErrorTip emit tree messages instead of every other kind.
                        unableCancelAssignDataMap.computeIfAbsent(pid, k -> new HashSet<>(16))
                                .add(dataId2OrgNameMap.get(dataId));
                        unableCancelMap.computeIfAbsent(pid, k -> new HashSet<>(16)).add(orgId);
                    }
                }
            }
        }

        excludeUnableCancelData(unableCancelData2OrgMap);
    }

    /**
     * Exclude temporary cancel assignment of data
     *
     * @param unableCancelData2OrgMap all data that can not be cancel assign
     */
    private void excludeUnableCancelData(Map<Long, Set<Long>> unableCancelData2OrgMap) {
        // Removes blocked orgs from the selection and marks them in unableCancelDataIdOrgSet, then
        // spreads the block by strategy. Under "1" it climbs the org tree above the blocked org
        // for this record, and climbs the data tree removing that org and its org ancestors from
        // each parent. Under "2" it removes the same org from each data ancestor.
        for (Map.Entry<Long, Set<Long>> entry : unableCancelData2OrgMap.entrySet()) {

            Long dataId = entry.getKey();
            String strategy = dataStrategyMap.get(dataId);

            // Any other strategy, including null for records init did not load, leaves the
            // selection untouched here.
            if (!"1".equals(strategy) && !"2".equals(strategy)) {
                continue;
            }

            // The current data is in the currently selected organizational data that cannot be cancelled assigned
            Set<Long> unableCancelOrgIds = entry.getValue();
            Set<Long> selectOrgId = dataId2UseOrgIdMap.get(dataId);

            if (!CollectionUtils.isEmpty(selectOrgId)) {
                // The selection set is the live one in dataId2UseOrgIdMap, so validateOnOldModel
                // and later steps no longer see these orgs.
                selectOrgId.removeAll(unableCancelOrgIds);
            }

            for (Long unableCancelOrgId : unableCancelOrgIds) {

                unableCancelDataIdOrgSet.add(dataId.toString() + unableCancelOrgId);

                // Example for "1": org 110 is blocked for data 2, and 110's parent org is 100. Org
                // 100 is dropped for data 2, and org 110 and then 100 are dropped for data 2's
                // selected parent, and so on upward.
                if ("1".equals(strategy)) {
                    // Recursively eliminate parent organizations that cannot be cancelled assigned
                    Long parentOrgId = child2ParentOrgMap.get(unableCancelOrgId);
                    eachExcludeUnableCancelOrg(parentOrgId, dataId2UseOrgIdMap.get(dataId), dataId);

                    // Recursively eliminate parent-child basis
                    eachExcludeUnableCancelData(unableCancelOrgId, dataId);
                } else {
                    eachExcludeUnableCancelDataOnFreeType(dataId, unableCancelOrgId);
                }
            }
        }
    }

    /**
     * Eliminate each organization that cannot be cancelled assigned
     *
     * @param parentOrgId The parent organization that cannot be cancelled assigned currently
     * @param selectOrgIds List of selected organizations
     * @param dataId The currently selected data id
     */
    private void eachExcludeUnableCancelOrg(Long parentOrgId, Set<Long> selectOrgIds, Long dataId) {

        // Stops at the top of the org chain or once the record has no selected orgs left; each
        // level marks the pair as blocked before climbing.
        if (CollectionUtils.isEmpty(selectOrgIds) || null == parentOrgId) {
            return;
        }

        unableCancelDataIdOrgSet.add(dataId.toString() + parentOrgId);
        selectOrgIds.remove(parentOrgId);
        parentOrgId = child2ParentOrgMap.get(parentOrgId);

        eachExcludeUnableCancelOrg(parentOrgId, selectOrgIds, dataId);
    }

    /**
     * Eliminate base data that cannot be cancelled assigned
     *
     * @param currentOrgId All organizations
     * @param currentDataId The currently selected data id
     */
    private void eachExcludeUnableCancelData(Long currentOrgId, Long currentDataId) {

        // The walk ends at the first ancestor that is not selected, because dataId2PidMap only
        // links to selected parents.
        Long parentDataId = dataId2PidMap.get(currentDataId);

        if (null == parentDataId) {
            return;
        }

        Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(parentDataId);
        if (!CollectionUtils.isEmpty(selectOrgIds)) {
            eachExcludeUnableCancelOrg(currentOrgId, selectOrgIds, parentDataId);
        }

        // Recurses even when this parent has no selected orgs left, so ancestors further up are
        // still cleared.
        eachExcludeUnableCancelData(currentOrgId, parentDataId);
    }

    /**
     * Eliminate base data that cannot be cancelled assigned on free type
     *
     * @param dataId The currently selected data id
     * @param currentOrgId All organizations
     */
    private void eachExcludeUnableCancelDataOnFreeType(Long dataId,
                                                       Long currentOrgId) {

        // Marks and removes the same org on the record and each selected ancestor; the walk ends
        // when dataId2PidMap has no parent.
        if (null == dataId) {
            return;
        }

        unableCancelDataIdOrgSet.add(dataId.toString() + currentOrgId);

        Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(dataId);
        if (!CollectionUtils.isEmpty(selectOrgIds)) {
            selectOrgIds.remove(currentOrgId);
        }

        // Get parent data
        dataId = dataId2PidMap.get(dataId);
        eachExcludeUnableCancelDataOnFreeType(dataId, currentOrgId);
    }

    /**
     * Get assignment information
     *
     * @param dataIds Basic data set
     * @param orgIds Organization collection
     * @param entity Entity form
     * @return Assignment information
     */
    private Map<Long, Set<Long>> getAssignDataInfo(Set<Long> dataIds, Set<Long> orgIds, String entity) {

        // Includes the loaded children so the result shows whether an unselected child is assigned
        // at a selected org.
        Set<Long> allDataIds = new HashSet<>(dataIds);
        allDataIds.addAll(dataId2PidMap.keySet());

        // SQL statement
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append(String.format("select " + FIELD_DATA_ID + ", " + FIELD_USE_ORGID + " from %s_u where ", dt.getAlias()));
        builder.appendIn(FIELD_DATA_ID, allDataIds.toArray(new Object[0]))
                .append(" and ");
        builder.appendIn(FIELD_USE_ORGID, orgIds.toArray(new Object[0]))
                .append(";");

        // Returns use org → data ids present in the use-range table for those ids and orgs.
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            Map<Long, Set<Long>> resultMap = new HashMap<>(16);
            while (rs.next()) {
                resultMap.computeIfAbsent(rs.getLong(FIELD_USE_ORGID), k -> new HashSet<>(16)).add(rs.getLong(FIELD_DATA_ID));
            }
            return resultMap;
        });
    }

    /**
     * Pack custom data
     *
     * @param masterId2IdMap Base data master id and id information
     * @param currentDataId Current data id
     * @return Individual Data Set
     */
    private List<Object[]> packCustomDataParams(Map<Long, List<Long>> masterId2IdMap,
                                                Long currentDataId,
                                                Long masterId,
                                                Long orgId) {

        // Only applies when the current record is not the master itself. Then every id under the
        // master, the current one included, is queued at orgId. Example: master 5 with ids [5, 9]
        // and current 9 queues (5,org) and (9,org).
        List<Long> dataIds = masterId2IdMap.get(masterId);
        if (!currentDataId.equals(masterId) && !CollectionUtils.isEmpty(dataIds)) {
            List<Object[]> params = new ArrayList<>(dataIds.size());
            dataIds.forEach(dataId -> params.add(packCancelParams(dataId, orgId)));
            return params;
        }
        return Collections.emptyList();
    }

    /**
     * Packing non-cu data
     *
     * @param isNotCuDataUseRegMap Store non-cu data
     * @param currentDataId current data id
     * @param directSubOrgIds Direct sub-organization set
     * @return Non-cu data parameter
     */
    private List<Object[]> packNotCuParams(Map<Long, List<Long>> isNotCuDataUseRegMap,
                                           Long currentDataId,
                                           Set<Long> useOrgIds,
                                           List<Long> directSubOrgIds) {

        // Keeps only the non-CU orgs of this record that are direct children of the org being
        // cancelled.
        List<Long> isNotCuOrgIds = getIsNotCuOrgIds(
                currentDataId,
                directSubOrgIds,
                isNotCuDataUseRegMap);

        if (CollectionUtils.isEmpty(isNotCuOrgIds)) {
            return Collections.emptyList();
        }

        List<Object[]> params = new ArrayList<>(isNotCuOrgIds.size());
        for (Long notCuOrgId : isNotCuOrgIds) {

            // Orgs that are selected themselves are left to their own loop iteration, which
            // applies the full checks to them.
            if (useOrgIds.contains(notCuOrgId)) {
                continue;
            }

            params.add(packCancelParams(
                    currentDataId,
                    notCuOrgId));
        }

        return params;
    }

    /**
     * Pack the value that can be cancelled assigned
     *
     * @param dataId Basic data id
     * @param orgId Organization id
     * @return List of values available for cancelled assignment
     */
    private Object[] packCancelParams(Long dataId, Long orgId) {

        Object[] param = new Object[2];
        param[0] = dataId;
        param[1] = orgId;
        return param;
    }

    /**
     * Verify base data
     *
     * @param entity Entity form
     * @param unAssignDataList Base data information in the need to cancel assignment
     * @return Verify transient information
     */
    private List<Object[]> businessValidate(String entity, List<Long[]> unAssignDataList) {
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        // Without a plugin no pair is vetoed and the error tips see an empty list.
        if (null == baseDataCtrlPlugin) {
            return Collections.emptyList();
        }

        Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap(16);

        // One-to-one correspondence between data and orgId
        List<Object[]> checkResult = baseDataCtrlPlugin.unAssignCheckWitchDetail(unAssignDataList);

        // Compatible with past practice
        if (CollectionUtils.isEmpty(checkResult)) {
            // Older plugins get an empty message for each vetoed pair.
            List<Long[]> checkResultOlds = baseDataCtrlPlugin.unAssignCheck(unAssignDataList);
            Object[] tempResult = null;
            Long tempDataId = null;
            Long tempUseOrgId = null;
            for (Long[] checkResultOld : checkResultOlds) {
                tempDataId = checkResultOld[0];
                tempUseOrgId = checkResultOld[1];
                tempResult = new Object[]{ tempDataId, tempUseOrgId, "" };
                checkResult.add(tempResult);
            }
        }

        // Mark the unassignable list
        if (!CollectionUtils.isEmpty(checkResult)) {
            Long tempDataId = null;
            Long tempUseOrgId = null;
            for (Object[] tempResult : checkResult) {
                tempDataId = Long.valueOf(String.valueOf(tempResult[0]));
                tempUseOrgId = Long.valueOf(String.valueOf(tempResult[1]));
                // Every vetoed pair is recorded here, even for data no longer selected.
                unableCancelMap.computeIfAbsent(tempDataId, k -> new HashSet<>()).add(tempUseOrgId);
            }
        }

        // Pairs whose data has no selected orgs left are ignored for pruning.
        for (Object[] dataArr : checkResult) {
            Long curDataId = Long.valueOf(String.valueOf(dataArr[0]));

            Set<Long> useOrgIds = dataId2UseOrgIdMap.get(curDataId);
            if (CollectionUtils.isEmpty(useOrgIds)) {
                continue;
            }

            Long useOrgId = Long.valueOf(dataArr[1].toString());

            // Tree data is collected so the block also spreads to ancestors and parent orgs in one
            // pass below.
            if (isTreeTypeBaseData) {
                unableCancelData2OrgMap.computeIfAbsent(curDataId, k -> new HashSet<>(16)).add(useOrgId);
            } else {
                useOrgIds.remove(useOrgId);
            }
        }

        if (isTreeTypeBaseData && !unableCancelData2OrgMap.isEmpty()) {
            excludeUnableCancelData(unableCancelData2OrgMap);
        }

        return checkResult;
    }

    /**
     * Delete form data
     * */
    private void deleteDataInfo(String entity, List<Object[]> params, Set<Long> userOrgIds) {

        // Nothing is deleted and no cache is cleared when no pair survived.
        if (CollectionUtils.isEmpty(params)) {
            return;
        }

        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        String dataTableName = dt.getAlias();

        // The three tables are deleted from in one transaction, which a failure rolls back.
        TXHandle h = TX.requiresNew();
        try {
            // Delete singular register table data
            executeDelete(params, dataTableName + SUFFIX_BD_USE_REG, dbRoute);

            // Delete custom data
            boolean isCustomEntity = !BaseDataServiceHelper.isNoneCustomEntity(entity);
            if (isCustomEntity) {
                executeDelete(params, dataTableName + SUFFIX_BD_EXC, dbRoute);
            }

            // Delete use range table data
            executeDelete(params, dataTableName + SUFFIX_BD_USE_RANGE, dbRoute);
        } catch (Exception e) {
            // The rollback also undoes the use-register delete if a later table fails, and the
            // exception reaches the caller.
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }

        // Clean up the cache
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        List<String> keys = new ArrayList<>(userOrgIds.size());
        // One cache key per org, formed from the entity id followed by the org id.
        userOrgIds.forEach(orgId -> keys.add(entity + orgId));

        if (!CollectionUtils.isEmpty(keys)) {
            BaseDataCtrlCacheMrg.clearCache(type, keys.toArray(new String[0]));
        }
    }

    /**
     * Execute delete operation
     *
     * @param params Delete parameters
     * @param dataTableName The name of the table
     * @param dbRoute db router
     * */
    private void executeDelete(List<Object[]> params, String dataTableName, DBRoute dbRoute) {

        String deleteUseRegSql;
        try {
            // One parameterized delete keyed by data id and use org, shared by all three tables.
            deleteUseRegSql = "delete from " + dataTableName + " where " + FIELD_DATA_ID + " = ? and "
                    + FIELD_USE_ORGID + " = ?";

            List<Object[]> deleteParamsList = new ArrayList<>(params.size());
            for (Object[] param : params) {
                deleteParamsList.add(param);
                // Sends a batch every 50000 pairs. Example: 120000 pairs go as 50000, 50000 and a
                // final 20000.
                if (deleteParamsList.size() % 50000 == 0) {
                    DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
                    deleteParamsList.clear();
                }
            }

            if (!deleteParamsList.isEmpty()) {
                DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
            }
        } catch (Exception e) {
            // Errors are logged and rethrown, so deleteDataInfo rolls back the other tables.
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Preparatory base data
     *
     * @param entity Entity form
     * @param dataIds Base Data Set
     */
    private void initDataInfo(String entity, Set<Long> dataIds) {

        // First load gets only the master id of each selected record.
        Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(entity, masterIdPropName, new QFilter[]{new QFilter("id", "in", dataIds)});

        Set<Long> masterIdSet = new HashSet<>(dataIds.size());
        dynamicObjects.values().forEach(bd -> masterIdSet.add(getMasterIdFromDynamicObject(bd)));

        List<String> selectFieldList = new ArrayList(Arrays.asList(masterIdPropName,
                numberField,
                "createorg",
                "ctrlstrategy"));

        String selectFields = String.join(String.valueOf(','), selectFieldList);

        // Second load gets every record sharing those master ids, individualized copies included,
        // with the number, create org and strategy that validation reads.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(entity, selectFields, new QFilter[]{new QFilter(masterIdPropName, "in", masterIdSet)});

        // Keyed by primary key, so later lookups by data id find both selected records and their
        // copies.
        baseDataMap.putAll(objectMap);
    }

    /**
     * Set base data master and id information
     *
     * @return Base data master and id information
     */
    private Map<Long, List<Long>> getMasterIdToIdInfo() {

        Map<Long, List<Long>> masterId2IdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : baseDataMap.values()) {
            Long masterId = getMasterIdFromDynamicObject(dynamicObject);
            // Example: records 5 and 9 with master 5, and 6 with master 6, give {5: [5, 9], 6:
            // [6]}.
            masterId2IdMap.computeIfAbsent(masterId, k -> new ArrayList<>(1))
                    .add((Long) dynamicObject.getPkValue());
        }
        return masterId2IdMap;
    }

    /**
     * Individualized data verification
     *
     * @param currentDataId current data id
     * @return Whether individualized data exists for the organization
     */
    private boolean customValidate(Map<Long, List<Long>> masterId2IdMap,
                                   Long currentDataId,
                                   Long masterId,
                                   Long useOrgId,
                                   Set<Long> subOrgIds) {

        Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap(16);

        boolean hasCustomData = false;

        // Assumes the master group exists in masterId2IdMap; it is built from the same records the
        // caller looked up.
        List<Long> dataIds = masterId2IdMap.get(masterId);

        for (Long dataId : dataIds) {

            DynamicObject curObj = baseDataMap.get(dataId);
            if (null == curObj) {
                continue;
            }

            Long createOrgId = curObj.getLong("createorg.id");
            String ctrlStrategy = curObj.getString("ctrlstrategy");
            // Strategy "1": an individualized copy blocks only when its create org is this use org
            // and is also a descendant of a selected org. Other strategies need only that the copy
            // was created by this use org.
            if ("1".equals(ctrlStrategy)) {

                // Verification is necessary to determine that the current organization is not included in the lower level organization
                if (!masterId.equals(dataId)
                        && subOrgIds.contains(createOrgId)
                        && createOrgId.equals(useOrgId)) {

                    // For tree data the block is spread at once, so the org also leaves the
                    // selection of ancestors and parent orgs.
                    if (isTreeTypeBaseData) {
                        unableCancelData2OrgMap.computeIfAbsent(currentDataId, k -> new HashSet<>(16))
                                .add(createOrgId);
                        excludeUnableCancelData(unableCancelData2OrgMap);
                    }

                    // The create org's name is used here, while the other branch uses the name of
                    // the selected use org.
                    String createOrgName = String.valueOf(curObj.get("createorg.name"));

                    String number = curObj.getString(numberField);

                    // Get organizational data used by personalized data
                    personalDataMap.computeIfAbsent(number, k -> new HashSet<>(16))
                            .add(createOrgName);

                    // Get individualized data
                    personalNumber2Id.put(curObj.getString(numberField), dataId);

                    /**
                     * In addition, you need to add all parent items that contain non-discretion information on your current business into the module that cannot be cancelled assigned
                     * */
                    Set<Long> allUnAbleCancelOrgList = Optional.ofNullable(unableCancelData2OrgMap.get(currentDataId))
                            .orElseGet(Collections::emptySet);
                    // Only tree data fills the map used here, so for other data this adds nothing.
                    allUnAbleCancelOrgList
                            .forEach(orgId -> personalDataMap.computeIfAbsent(number, k -> new HashSet<>(16))
                                    .add(useOrgId2NameMap.get(orgId)));

                    // Ancestor records also cannot be cancelled at the blocked orgs, and the tree
                    // message lists them.
                    if (isTreeTypeBaseData) {
                        List<Long> parentDataIds = new ArrayList<>(10);
                        getAllParentDataId(dataId, parentDataIds);
                        parentDataIds.forEach(parentDataId -> unableCancelMap.computeIfAbsent(parentDataId, k -> new HashSet<>())
                                .addAll(allUnAbleCancelOrgList));
                    }

                    hasCustomData = true;
                }
                continue;
            }

            // Verify that there is individualized information under the organization
            if (!masterId.equals(dataId)
                    && useOrgId.equals(createOrgId)) {

                // Same handling as the strategy "1" branch, for copies whose create org is the use
                // org itself.
                if (isTreeTypeBaseData) {
                    unableCancelData2OrgMap.computeIfAbsent(currentDataId, k -> new HashSet<>(16))
                            .add(createOrgId);
                    excludeUnableCancelData(unableCancelData2OrgMap);
                }

                String number = curObj.getString(numberField);

                // Get organizational data used by individualized data
                personalDataMap.computeIfAbsent(number, k -> new HashSet<>(16))
                        .add(useOrgId2NameMap.get(useOrgId));

                /**
                 * In addition, you need to add all parent items that contain non-discretion information on your current business into the module that cannot be cancelled assigned
                 * */
                Set<Long> allUnAbleCancelOrgList = Optional.ofNullable(unableCancelData2OrgMap.get(currentDataId))
                        .orElseGet(Collections::emptySet);

                allUnAbleCancelOrgList
                        .forEach(orgId -> personalDataMap.computeIfAbsent(number, k -> new HashSet<>(16))
                                .add(useOrgId2NameMap.get(orgId)));

                if (isTreeTypeBaseData) {
                    List<Long> parentDataIds = new ArrayList<>(10);
                    getAllParentDataId(dataId, parentDataIds);
                    parentDataIds.forEach(parentDataId -> unableCancelMap.computeIfAbsent(parentDataId, k -> new HashSet<>())
                            .addAll(allUnAbleCancelOrgList));
                }

                hasCustomData = true;
            }
        }

        // Runs the exclusion again on the accumulated map; repeated removals and marks have no
        // further effect.
        if (isTreeTypeBaseData && !unableCancelData2OrgMap.isEmpty()) {
            excludeUnableCancelData(unableCancelData2OrgMap);
        }

        // Records the org as blocked for the selected record so the personal-data message can name
        // it.
        if (hasCustomData) {

            Set<Long> tempOrgIds = unableCancelMap.get(currentDataId);
            if (null == tempOrgIds) {
                tempOrgIds = new HashSet<>();
            }
            tempOrgIds.add(useOrgId);
            unableCancelMap.put(currentDataId, tempOrgIds);
        }

        return hasCustomData;
    }

    private void getAllParentDataId(Long dataId, List<Long> parentDataIds) {

        // Stops at the top of the chain or when a parent repeats, so a cycle in the links cannot
        // recurse forever.
        Long parentDataId = allDataId2PidMap.get(dataId);

        if (null != parentDataId) {
            if (parentDataIds.contains(parentDataId)) {
                return;
            }
            parentDataIds.add(parentDataId);
            getAllParentDataId(parentDataId, parentDataIds);
        }
    }

    private Long getMasterIdFromDynamicObject(DynamicObject baseData) {

        Long masterId = 0L;
        if (baseData == null) {
            return masterId;
        }
        // Handles a master reference loaded as an object or as a plain Long. For the "masterid"
        // property it also tries "masterid_id". Any other value gives 0.
        Object value = baseData.get(this.masterIdPropName);
        if (null == value && "masterid".equals(this.masterIdPropName)) {
            value = baseData.get("masterid_id");
        }
        if (value instanceof DynamicObject) {
            DynamicObject masterObj = (DynamicObject) value;
            masterId = (Long) masterObj.getPkValue();
        } else if (value instanceof Long) {
            return (Long)value;
        }

        return masterId;
    }

    /**
     * Get direct sub-organization ids
     *
     * @param viewId Organizational view
     * @return Direct Sub Organization ID
     */
    private Map<Long, List<Long>> getDirectSubOrgIdsMap(long viewId) {
        ORM orm = ORM.create();
        Map<Long, List<Long>> directSubOrgIdsMap = new HashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);

        // Creates an empty list for every selected org, so a selected org with no children maps to
        // an empty list rather than null.
        for (Map.Entry<Long, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
            Set<Long> dataOrgIds = entry.getValue();
            orgIds.addAll(dataOrgIds);
            for (Long orgId : orgIds) {
                directSubOrgIdsMap.put(orgId, new ArrayList(16));
            }
        }

        // Query the direct children of the selected organizations in the view
        QFilter[] filters = new QFilter[]{
                new QFilter("view.id", "=", viewId),
                new QFilter(FIELD_ORG_PARENT_ID, "in", orgIds)
        };

        // Only parents among the selected orgs are queried, which keeps the get below from
        // returning null.
        try (DataSet ds = orm.queryDataSet(getClass().getName(),
                ENTITY_ORG_STRUCTURE,
                FIELD_ORG_ID + ',' + FIELD_ORG_PARENT_ID,
                filters)) {

            for (Row row : ds) {

                Long orgId = row.getLong(FIELD_ORG_ID);
                Long orgParentId = row.getLong(FIELD_ORG_PARENT_ID);

                if (null == orgId || null == orgParentId) {
                    continue;
                }

                directSubOrgIdsMap.get(orgParentId).add(orgId);
            }
        }

        return directSubOrgIdsMap;
    }

    /**
     * Cancel the assigned basic data
     *
     * @return Cancel the assigned basic data
     * */
    private List<Long[]> getBusinessCancelAssignCheckData(Set<Long> dataIds) {

        // Example: {7: {100, 200}} yields [7,100] and [7,200], and dataIds gains 7.
        List<Long[]> unAssignDataList = new ArrayList<>(10);
        for (Map.Entry<Long, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {

            Long dataId = entry.getKey();
            dataIds.add(dataId);

            for (Long orgId : entry.getValue()) {

                Long[] unAssignData = new Long[2];
                unAssignData[0] = dataId;
                unAssignData[1] = orgId;

                unAssignDataList.add(unAssignData);
            }
        }
        return unAssignDataList;
    }

    /**
     * Pack cu type data
     *
     * @param directSubOrgIdsMap Direct Subordinate List
     * @return CU type information
     */
    private Map<Long, List<Long>> getDataCuUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity) {

        return getDataUseRegMap(directSubOrgIdsMap, entity, null, true);
    }

    /**
     * Pack non-cu type data
     *
     * @param directSubOrgIdsMap Direct Subordinate List
     * @return Non-cu type information
     */
    private Map<Long, List<Long>> getIsNotCuDataUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity, Long createOrgId) {

        return getDataUseRegMap(directSubOrgIdsMap, entity, createOrgId, false);
    }


    /**
     * For subordinate data, you can't cancel assignments
     *
     * @param directSubOrgIdsMap Direct Subordinate List
     * @param entity entity
     * @param createOrgId createOrgId
     * @param isSelectCuData Whether to query data in cu mode
     *
     * @return Data that can't be cancelled assigned
     * */
    private Map<Long, List<Long>> getDataUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity, Long createOrgId, boolean isSelectCuData) {

        Set<Object> orgIds = new HashSet<>(16);
        List<Object> dataIds = new ArrayList<>(dataId2UseOrgIdMap.size());
        for (Map.Entry<Long, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
            Long dataId = entry.getKey();
            dataIds.add(dataId);

            for (Long orgId : entry.getValue()) {

                List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);

                if (!CollectionUtils.isEmpty(directSubOrgIds)) {
                    orgIds.addAll(directSubOrgIds);
                }
            }
        }

        // When no selected org has children, no query is run and every later lookup sees no rows.
        if (orgIds.isEmpty()) {
            return new HashMap<>(0);
        }

        // SQL statement
        IDataEntityType dt = ORM.create().getDataEntityType(entity);

        String dataTableName = dt.getAlias();
        String dataTableUseName = dataTableName + SUFFIX_BD_USE_REG;
        SqlBuilder sqlBuilder = new SqlBuilder();

        // The join with the main table keeps only rows whose record still exists.
        sqlBuilder.append(String.format("SELECT mu.fdataid,mu.fuseorgid uoid from %s mu INNER JOIN %s m on m.fid = mu.fdataid where ", dataTableUseName, dataTableName));
        sqlBuilder.appendIn("mu.fdataid", dataIds)
                .append(" and ");
        sqlBuilder.appendIn("mu.fuseorgid", orgIds.toArray());

        if (isSelectCuData) {
            sqlBuilder.append(" and mu.FisAssign = '1' and mu.fctrlstrategy = '1';");
        } else {
            sqlBuilder.append(" and mu.FisAssign = '0' and mu.fcreateorgid <> mu.fuseorgid;");
        }

        return DB.query
                (DBRoute.of(dt.getDBRouteKey()), sqlBuilder, rs -> {
                    Map<Long, List<Long>> map = new HashMap<>(orgIds.size());

                    while (rs.next()) {

                        // Columns are read by position: first data id, then use org.
                        Long dataId = rs.getLong(1);
                        Long useOrgId = rs.getLong(2);

                        if (isSelectCuData) {
                            map.computeIfAbsent(dataId, k -> new ArrayList<>(16))
                                    .add(useOrgId);
                            continue;
                        }

                        // The key is created even when the row is dropped, so such records map to
                        // an empty list.
                        List<Long> orgIdList = map.computeIfAbsent(dataId, k -> new ArrayList<>(16));
                        if (createOrgId.equals(useOrgId)) {
                            continue;
                        }
                        orgIdList.add(useOrgId);
                    }

                    return map;
                });
    }

    /**
     * 获取已经被分配的子孙组织id
     * @param dataId      The data dataId
     * @param useOrgIds    The organization set that this base data can be used
     * @param dataUseRegMap All data involved in configuration
     * @param currentOrgId Organization id
     * @return The subordinate organization ID that has been assigned
     */
    private Long getAlreadyAssignSubOrgId(Set<Long> useOrgIds, Long dataId,
                                          Map<Long, List<Long>> directSubOrgIdsMap,
                                          Map<Long, List<Long>> dataUseRegMap,
                                          Long currentOrgId) {

        // Returns the first descendant of currentOrgId that holds a CU row for the record and is
        // not itself being cancelled, or null. Example: selected {100}, 100's children [110, 120],
        // CU row at 120 gives 120. Selecting {100, 120} gives null.
        List<Long> useOrgList = dataUseRegMap.get(dataId);

        if (CollectionUtils.isEmpty(useOrgList)) {
            return null;
        }

        // Get descendant organizations of the current organization
        Set<Long> directAndInDirectSubOrgIds = getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, currentOrgId);

        for (Long useOrgId : useOrgList) {
            if (directAndInDirectSubOrgIds.contains(useOrgId) && !useOrgIds.contains(useOrgId)) {

                // Tree data spreads this block to ancestors and parent orgs right away.
                if (isTreeTypeBaseData) {

                    Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap(16);
                    unableCancelData2OrgMap.computeIfAbsent(dataId, k -> new HashSet<>(10))
                            .add(currentOrgId);
                    excludeUnableCancelData(unableCancelData2OrgMap);
                }

                // The current data has performed the overall operation in the sub-organization
                return useOrgId;
            }
        }

        return null;
    }

    /**
     * Get direct sub-organization ids
     *
     * @param directSubOrgIdsMap Direct Subordinate List
     * @return Sub-child organization ID
     */
    private Set<Long> getDirectAndInDirectSubOrgIds(Map<Long, List<Long>> directSubOrgIdsMap, Long currentSelectOrgId) {

        Set<Long> directAndInDirectSubOrgIds = new HashSet<>(directSubOrgIdsMap.size());

        // Called only for orgs with a non-empty child list, and recursion enters only non-empty
        // lists, so this is never null. Children of unselected orgs are unknown, so the walk stops
        // at them.
        List<Long> directSubOrgIds = directSubOrgIdsMap.get(currentSelectOrgId);

        directAndInDirectSubOrgIds.addAll(directSubOrgIds);
        for (Long inDirectSubOrgId : directSubOrgIds) {

            List<Long> inDirectSubOrgIds = directSubOrgIdsMap.get(inDirectSubOrgId);

            if (CollectionUtils.isEmpty(inDirectSubOrgIds)) {
                continue;
            }
            directAndInDirectSubOrgIds.addAll(getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, inDirectSubOrgId));
        }
        return directAndInDirectSubOrgIds;
    }

    /**
     * Get all organizational information that are configured for non-cu type data and are in direct subordinate organizations
     *
     * @param dataId           Basic data id
     * @param directSubOrgIds         直接下级组织id
     * @param isNotCuDataUseRegMap     Data Set that is not cu type
     * @return All organizational collection information ranges for non-cu types and are direct sub-organization
     */
    private List<Long> getIsNotCuOrgIds(Long dataId, List<Long> directSubOrgIds,
                                        Map<Long, List<Long>> isNotCuDataUseRegMap) {

        List<Long> useOrgIds = isNotCuDataUseRegMap.get(dataId);
        List<Long> isNotCuOrgIds = new ArrayList<>(10);

        if (CollectionUtils.isEmpty(useOrgIds)) {
            return isNotCuOrgIds;
        }

        // Keeps the order of the non-CU list and drops orgs that are not direct children.
        for (Long useOrgId : useOrgIds) {
            if (directSubOrgIds.contains(useOrgId)) {
                isNotCuOrgIds.add(useOrgId);
            }
        }
        return isNotCuOrgIds;
    }

    /**
     * Show error messages
     *
     * @param checkResult    Information that cannot be cancelled assigned by business
     * @param unableCancelData Information that cannot be cancelled assigned
     */
    private void showCancelAssignErrorTip(List<Object[]> checkResult, Map<Long, Set<Long>> unableCancelData) {

        // Prompt on the tree type
        if (!unableCancelAssignDataMap.isEmpty()) {

            showTreeDataValidateTipNotification();

        } else if (!personalDataMap.isEmpty()) {   // Non-cu data processing
            // Names come from bos_org for every org in unableCancelMap.
            Map<Long, String> orgNameMap = getOrgNameMap(unableCancelMap);

            Set<Map.Entry<Long, Set<Long>>> unableCancelES = unableCancelMap.entrySet();
            for (Map.Entry<Long, Set<Long>> entry : unableCancelES) {

                Long dataId = entry.getKey();
                Set<Long> useOrgIds = entry.getValue();

                Map<Long, Set<Long>> unableCancelMapTemp = new HashMap<>(1);
                unableCancelMapTemp.put(dataId, useOrgIds);

                String number = dataId2NumberMap.get(dataId);

                // Lookup uses the selected record's number, while customValidate keys by the
                // number of the individualized copy.
                Set<String> customerOrgCol = personalDataMap.get(number);

                // One row per org name holding the data id and all its blocked orgs.
                if (!CollectionUtils.isEmpty(customerOrgCol)) {
                    for (String orgName : customerOrgCol) {
                        String msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在个性化数据，请先删除个性化数据再取消分配。",
                                "CancelAssignService_1", SYSTEM_TYPE, new Object[0]);
                        addResult(unableCancelMapTemp, String.format(msg, number, orgName), false);
                    }

                } else {
                    // Data blocked without individualized data gets the subordinate-assignment
                    // message, one row per org.
                    for (Long useOrgId : useOrgIds) {

                        String msg = ResManager.loadKDString("%1$s：在【%2$s】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
                                "CancelAssignService_3", SYSTEM_TYPE, new Object[0]);
                        addResult(unableCancelMapTemp, String.format(msg, number, orgNameMap.get(useOrgId)), false);
                    }
                }
            }

        } else if (unableCancelData.isEmpty()) {

            if (checkResult.isEmpty()) {
                return;
            }
            addBusinessValidateErrorTip(checkResult);

        } else {
            if (checkResult.isEmpty()) {

                getUnableCancelAssignMsg(unableCancelData);
            } else {

                addBusinessValidateErrorTip(checkResult);
            }
        }
    }

    /**
     * Accepts null and returns an empty map when there is nothing to look up.
     */
    private static Map<Long, String> getOrgNameMap(Map<Long, Set<Long>> unableCancelData) {
        Set<Long> orgIds = new HashSet();
        Optional.ofNullable(unableCancelData)
                .orElseGet(Collections::emptyMap)
                .values()
                .forEach(orgIds::addAll);

        QFilter[] filters = {new QFilter("id", "in", orgIds)};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name", filters);
        Map<Long, String> orgNameMap = new HashMap<>(orgCol.size());
        orgCol.forEach(org -> orgNameMap.put(org.getLong("id"), org.getString("name")));
        return orgNameMap;
    }

    /**
     * Add business verification error message
     *
     * @param checkResult checkResult
     */
    private void addBusinessValidateErrorTip(List<Object[]> checkResult) {

        if (checkResult.isEmpty()) {
            return;
        }

        Map<Long, Set<Long>> errorMap = null;
        Set<Long> errorSet = null;
        // Data Name/Organization Name
        String number = null;
        String orgName = null;
        // One row per vetoed pair with the record number, org name and plugin message; names are
        // null for orgs outside the selection.
        for (Object[] checkResultTemp : checkResult) {
            Long dataId = Long.valueOf(checkResultTemp[0].toString());
            Long orgId = Long.valueOf(checkResultTemp[1].toString());
            // Business error message
            String errorMsg = (null == checkResultTemp[2]) ? "" : checkResultTemp[2].toString();
            // Delegate data structure
            errorMap = new HashMap<>(1);
            errorSet = new HashSet<>(1);
            errorSet.add(orgId);
            errorMap.put(dataId, errorSet);

            number = dataId2NumberMap.get(dataId);
            orgName = useOrgId2NameMap.get(orgId);
            String msg =
                    ResManager.loadKDString("%1$s：在组织【%2$s】取消分配失败。%3$s",
                            "CancelAssignService_0", SYSTEM_TYPE, new Object[0]);

            addResult(errorMap, String.format(msg, number, orgName, errorMsg),
                    false);
        }
    }

    /**
     * Construct the return value
     *
     * @param unableCancelData Unable cancel assign data
     * @param errorMsg error message
     * @param isSuccess Is it successful
     */
    private void addResult(Map<Long, Set<Long>> unableCancelData,
                           String errorMsg,
                           boolean isSuccess) {
        // One row per map entry carrying every org in its set, so grouping decides how many rows a
        // caller gets.
        Set<Map.Entry<Long, Set<Long>>> entrySet = unableCancelData.entrySet();
        for (Map.Entry<Long, Set<Long>> entry : entrySet) {
            CancelAssignResult cancelAssignResult = new CancelAssignResult();
            cancelAssignResult.setDataId(entry.getKey());
            cancelAssignResult.setOrgIds(new ArrayList<>(entry.getValue()));
            cancelAssignResult.setSuccess(isSuccess);
            cancelAssignResult.setErrorMsg(errorMsg);
            result.add(cancelAssignResult);
        }
    }

    /**
     * Tree structure
     * */
    private void showTreeDataValidateTipNotification() {

        String msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在下级资料，请先取消该下级资料的分配或者删除该下级资料。",
                "CancelAssignService_2", SYSTEM_TYPE, new Object[0]);

        Map<Long, Set<Long>> tempErrorMap = null;
        Set<Long> tempOrgSet = null;
        // Walks unableCancelMap, not unableCancelAssignDataMap, so plugin vetoes and
        // individualized blocks are reported with the tree message too.
        for (Map.Entry<Long, Set<Long>> entry : unableCancelMap.entrySet()) {
            String dataNumber = dataId2NumberMap.get(entry.getKey());
            Set<Long> values = entry.getValue();
            for (Long value : values) {

                tempErrorMap = new HashMap<>(1);
                tempOrgSet = new HashSet<>(1);
                tempOrgSet.add(value);
                tempErrorMap.put(entry.getKey(), tempOrgSet);

                addResult(tempErrorMap, String.format(msg, dataNumber, useOrgId2NameMap.get(value)), false);
            }
        }
    }

    /**
     * Get recommendations that cannot be cancelled assigned
     *
     * @param unableCancelData Unable cancel assign data
     */
    private void getUnableCancelAssignMsg(Map<Long, Set<Long>> unableCancelData) {
        Map<Long, String> orgNameMap = getOrgNameMap(unableCancelData);
        // Each org gets its own row and message, but every row carries all the record's blocked
        // orgs. Example: {7: {100, 200}} gives two rows with orgs [100, 200], naming 100 and 200.
        for (Map.Entry<Long, Set<Long>> entry : unableCancelData.entrySet()) {
            Long dataId = entry.getKey();
            String dataNumber = dataId2NumberMap.get(dataId);

            Set<Long> values = entry.getValue();
            for (Long orgId : values) {
                String msg = ResManager.loadKDString("%1$s：在【%2$s】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
                        "CancelAssignService_3", SYSTEM_TYPE, new Object[0]);
                Map<Long, Set<Long>> unableCancelDataTemp = new HashMap<>(10);
                unableCancelDataTemp.put(dataId, values);

                addResult(unableCancelDataTemp, String.format(msg, dataNumber, orgNameMap.get(orgId)),
                        false);
            }
        }
    }

    /**
     * Print operation log
     *
     * @param params Operation data
     * @param entity Entity form id
     */
    private void writOpLog(List<Object[]> params, String entity, Long currentOrgId) {

        if (CollectionUtils.isEmpty(params)) {
            return;
        }

        // Writes a single entry for the whole operation, however many pairs were deleted.
        List<AppLogInfo> logs = new ArrayList<>(1);
        AppLogInfo appLogInfo;
        Date opTime = new Date();

        // Getting contextual information
        RequestContext context = RequestContext.get();
        Long userId = context.getCurrUserId();

        String opName = ResManager.loadKDString("取消分配", "CancelAssignService_4", SYSTEM_TYPE, new Object[0]);

        appLogInfo = new AppLogInfo();
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(currentOrgId);
        appLogInfo.setAccountId(context.getAccountId());
        appLogInfo.setClientIP(context.getLoginIP());
        appLogInfo.setClientName(context.getClient());
        appLogInfo.setClientType(context.getClient());
        appLogInfo.setTenantId(context.getTenantId());
        appLogInfo.setLanguage(context.getLang().name());
        appLogInfo.setOpTime(opTime);
        appLogInfo.setOpName(opName);
        appLogInfo.setBizObjID(entity);
        appLogInfo.setBizAppID(appId);

        logs.add(appLogInfo);
        LogServiceHelper.addBatchLog(logs);
    }

    private void init(String entityId,
                      Set<Long> allDataIds,
                      Set<Long> allUseOrgIds) {
        // Fields set here decide how the later steps read numbers and master ids and whether the
        // tree maps are built.
        isTreeTypeBaseData = BaseDataCommonService.isTreeType(entityId);
        boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entityId);
        numberField = isOtherMasterIdType ? "masterid.number" : "number";
        masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        Map<Long, Set<Long>> cancelData = new HashMap<>(allDataIds.size());

        // Cross product of the request. Example: data {7, 8} and orgs {100, 200} give 7→{100, 200}
        // and 8→{100, 200}, each set a separate instance.
        allDataIds.forEach(dataId -> cancelData.computeIfAbsent(dataId, k -> new HashSet<>())
                .addAll(allUseOrgIds));

        dataId2UseOrgIdMap = new HashMap(cancelData);

        // Organization names
        QFilter[] orgFilters = {new QFilter("id", "in", allUseOrgIds)};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name", orgFilters);
        orgCol.forEach(org -> useOrgId2NameMap.put(org.getLong("id"), org.getString("name")));

        QFilter[] dataFilters = {new QFilter("id", "in", allDataIds)};
        // Records not found here have no number, and their messages format it as null.
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityId, "id," + numberField + ",ctrlstrategy,createorg.id", dataFilters);

        List<Long> useOrgList = new ArrayList(10);
        dataCol.forEach(data -> {
            dataId2NumberMap.put(data.getLong("id"), data.getString(numberField));
            // Create orgs feed the base data filter for the first tree query.
            useOrgList.add(data.getLong("createorg.id"));
        });

        // The remaining maps matter only for tree data.
        if (!isTreeTypeBaseData || dataId2UseOrgIdMap.isEmpty()) {
            return;
        }

        Set<Long> selectDataIds = new HashSet<>(16);
        selectDataIds.addAll(dataId2UseOrgIdMap.keySet());

        // Query the selected data and their child data
        String selectFields = "id,createorg.name,parent.id,ctrlstrategy";

        // Loads the selected records and their direct children that pass the base data filter for
        // the create orgs.
        QFilter[] filters = new QFilter[] {
                new QFilter("parent.id", "in", selectDataIds)
                        .or(new QFilter("id", "in", selectDataIds)),
                BaseDataServiceHelper.getBaseDataFilter(entityId, useOrgList, false)
        };
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityId,
                selectFields,
                filters);

        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject data = entry.getValue();

            Long dataId = data.getLong("id");
            Long pId = data.getLong("parent.id");

            dataStrategyMap.put(dataId, data.getString("ctrlstrategy"));

            dataId2OrgNameMap.put(dataId, data.getString("createorg.name"));

            // Only links to a selected parent are kept, so ancestor walks stop at the first
            // unselected level.
            if (selectDataIds.contains(pId)) {
                dataId2PidMap.put(dataId, pId);
            }
        }

        // Same query without the base data filter, for the complete child links in
        // allDataId2PidMap.
        filters = new QFilter[] {
                new QFilter("parent.id", "in", selectDataIds)
                        .or(new QFilter("id", "in", selectDataIds))
        };
        Map<Object, DynamicObject> allObjectMap = BusinessDataServiceHelper.loadFromCache(entityId,
                selectFields,
                filters);

        for (Map.Entry<Object, DynamicObject> entry : allObjectMap.entrySet()) {
            DynamicObject data = entry.getValue();

            Long dataId = data.getLong("id");
            Long pId = data.getLong("parent.id");

            if (selectDataIds.contains(pId)) {
                allDataId2PidMap.put(dataId, pId);
            }
        }

        // Build the child to parent relationship of the selected organizations
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        // Without a control view, child2ParentOrgMap stays empty and org-chain climbs stop at
        // once.
        if (null == ctrlView) {
            return;
        }

        OrgTreeParam orgTreeParam = new OrgTreeParam();
        orgTreeParam.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        orgTreeParam.setOrgViewId((long) ctrlView.getPkValue());

        List<Long> orgIds = new ArrayList(useOrgId2NameMap.size());
        orgIds.addAll(useOrgId2NameMap.keySet());

        orgTreeParam.setOrgRangeList(orgIds);

        // The tree over the selected orgs gives the top org passed when building the
        // child-to-parent org map.
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
        Long topOrgId = Long.valueOf(rootNode.getId());

        child2ParentOrgMap.putAll(new BaseDataCommonService().getChild2ParentOrgMap(orgIds, topOrgId, entityId));
    }
}
