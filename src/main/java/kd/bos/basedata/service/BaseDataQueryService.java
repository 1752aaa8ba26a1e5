/*
 * Answers assign queries for controlled base data: for a list of data IDs, an entity and a
 * control-unit org, it reports the use orgs that each usable ID has been assigned to. A request
 * first passes a chain of checks: parameters and the CU org, function permission, data rules, a
 * 5000-ID cap, and finally a sorting step. That last step puts the requested IDs into two sets on
 * a per-call QueryContext, by control strategy '1' or else by being its own master created by the
 * org. The query step then reads those sets, through AssignQueryService for new-model entities or
 * by SQL over the use-registration table, so validation must run first. getBaseDataIdsFromDb
 * applies the same sorting rule to list the IDs an org may query.
 */
package kd.bos.basedata.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BaseDataQueryService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataQueryService.class);
    /**
     * Resource group name passed to every ResManager.loadKDString call here for localized
     * messages.
     */
    private static final String SYSTEM_TYPE = "bos-mservice-bd";
    /**
     * Upper bound on requested IDs, checked in validate after the permission checks: 5000 IDs
     * pass, 5001 fail.
     */
    private static final int MAX_DATA_SIZE = 5000;

    /**
     * 分配查询逻辑：按数据查询
     * 1、传入的数据中，可用的分配型数据有哪些
     * 2、上述可用数据注册到的组织有哪些
     * @param dataIds 数据ID
     * @param entity 实体
     * @param orgId 组织id
     * @param appId 应用id
     * @return
     */
    AssignQueryResponse assignQueryByData(List<Long> dataIds, String entity, Long orgId, String appId) {
        AssignQueryResponse response = new AssignQueryResponse();
        // The context carries the inputs and collects the free and step ID sets that validate
        // fills and the rest of this method reads.
        QueryContext context = new QueryContext(dataIds, entity, orgId, appId);
        try {
            // Every failed check has already put an error message, or per-ID messages, on the
            // response, so only the success flag is set here.
            if (!validate(context, response)) {
                response.setSuccess(false);
                return response;
            }
            // New-model entities delegate to AssignQueryService, querying free IDs with type "2"
            // and step IDs with "1". Both results are merged into the response's own data map,
            // which is filled in place.
            if (BaseDataCommonService.isNewModel(entity)) {
                Map<Long, List<Long>> assignMap = response.getData();
                AssignQueryService service = new AssignQueryService(entity);
                if (!context.freeDataSet.isEmpty()) {
                    assignMap.putAll(service.assignQueryByData(new ArrayList<>(context.freeDataSet), orgId, "2"));
                }
                if (!context.stepDataSet.isEmpty()) {
                    assignMap.putAll(service.assignQueryByData(new ArrayList<>(context.stepDataSet), orgId, "1"));
                }
                return response;
            }
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            Set<Long> cuOrgIds = new HashSet<>(16);
            // Step IDs keep only use orgs that are CU subordinates in the control view, so that
            // set is loaded only when step IDs exist; with no control view it stays empty and step
            // IDs get no orgs.
            if (null != ctrlView && !context.stepDataSet.isEmpty()) {
                AssignQueryService service = new AssignQueryService(entity);
                cuOrgIds.addAll(service.getAllCuSubordinateOrgIds((Long) ctrlView.getPkValue(), orgId));
            }
            // Only IDs that survived validation are queried, not the original request. For
            // example, request [1,2,3] with free {1} and step {3} queries [1,3].
            dataIds = new ArrayList<>(context.freeDataSet);
            dataIds.addAll(context.stepDataSet);
            IDataEntityType dt = ORM.create().getDataEntityType(entity);
            SqlBuilder builder = new SqlBuilder();
            builder.append( "select fdataid,fuseorgid from ")
                    .append(dt.getAlias() + "usereg")
                    .append(" where fisassign = '1' and")
                    .appendIn("fdataid", dataIds.toArray());
            // Assigned rows from the use-registration table are grouped by data ID. A free ID
            // keeps every assigned use org, while a step ID keeps only orgs in cuOrgIds. An ID
            // with no kept row is absent from the map rather than mapped to an empty list.
            Map<Long, List<Long>> assignMap = DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
                    Map<Long, List<Long>> result = new HashMap<>(16);
                    while (rs.next()) {
                        Long useOrgId = rs.getLong("fuseorgid");
                        Long dataId = rs.getLong("fdataid");
                        if (context.freeDataSet.contains(dataId)) {
                            result.computeIfAbsent(dataId, k -> new ArrayList<>(10))
                                    .add(useOrgId);
                            continue;
                        }
                        if (context.stepDataSet.contains(dataId) && cuOrgIds.contains(useOrgId)) {
                            result.computeIfAbsent(dataId, k -> new ArrayList<>(10))
                                    .add(useOrgId);
                        }
                    }
                    return result;
                });
            response.getData().putAll(assignMap);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("分配查询（按数据）接口调用失败：%1$s", "BaseDataQueryService_11", SYSTEM_TYPE, new Object[0]), e.getMessage());
            response.setSuccess(false);
            response.setErrorMsg(msg);
            LOGGER.error(msg, e);
        }
        return response;
    }
    /**
     * Runs the checks in order and stops at the first failure. The usable-data step fills the
     * context sets as a side effect, and assignQueryByData depends on those sets afterwards.
     */
    private boolean validate(QueryContext context, AssignQueryResponse response) {
        if (!paramValidate(context, response)) {
            return false;
        }
        if (!assignQueryPermValidate(context, response)) {
            return false;
        }
        if (context.dataIds.size() > MAX_DATA_SIZE) {
            response.setErrorMsg(ResManager.loadKDString("单次查询的数据量不能超过5000条。", "BaseDataQueryService_8",
                    SYSTEM_TYPE, new Object[0]));
            return false;
        }
        boolean isNewModel = BaseDataCommonService.isNewModel(context.entity);
        // Both branches fill freeDataSet and stepDataSet, and fail only when both stay empty.
        boolean enableData = isNewModel ? ableDataValidateOnNewModel(context) : ableDataValidate(context);
        if (!enableData) {
            response.setErrorMsg(ResManager.loadKDString("传入的数据中，组织无可用的分配型数据。", "BaseDataQueryService_7",
                    SYSTEM_TYPE, new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Checks the required inputs in order, then that entity is controlled base data and that orgId
     * is a control unit in the entity's control view. Each failure sets one localized message,
     * naming the value where the message has a placeholder.
     */
    private boolean paramValidate(QueryContext context, AssignQueryResponse response) {
        if (StringUtils.isBlank(context.entity)) {
            response.setErrorMsg(ResManager.loadKDString("参数entity的值不存在，请输入。", "BaseDataQueryService_0",
                    SYSTEM_TYPE, new Object[0]));
            return false;
        }
        if (StringUtils.isBlank(context.orgId)) {
            response.setErrorMsg(ResManager.loadKDString("参数orgId的值不存在，请输入。", "BaseDataQueryService_1",
                    SYSTEM_TYPE, new Object[0]));
            return false;
        }
        if (StringUtils.isBlank(context.appId)) {
            response.setErrorMsg(ResManager.loadKDString("参数appId的值不存在，请输入。", "BaseDataQueryService_2",
                    SYSTEM_TYPE, new Object[0]));
            return false;
        }
        if (CollectionUtils.isEmpty(context.dataIds)) {
            response.setErrorMsg(ResManager.loadKDString("参数dataIds的值不存在，请输入。", "BaseDataQueryService_3",
                    SYSTEM_TYPE, new Object[0]));
            return false;
        }
        if (!BaseDataServiceHelper.checkBaseDataCtrl(context.entity)) {
            String msg = ResManager.loadKDString("实体为【%1$s】的基础资料不是受控基础资料，请检查entity参数值。",
                    "BaseDataQueryService_9", SYSTEM_TYPE, new Object[0]);
            response.setErrorMsg(String.format(msg, context.entity));
            return false;
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(context.entity);
        SqlBuilder builder = new SqlBuilder();
        // The control view's primary key and orgId are concatenated into the SQL text. Any row
        // with fisctrlunit '1' for that view and org means orgId is a CU, and ResultSet::next
        // turns "has a row" into the boolean.
        builder.append("select top 1 forgid from t_org_structure where fviewid = ")
                .append(ctrlView.getPkValue().toString());
        builder.append(" and fisctrlunit = '1' and forgid =").append(context.orgId.toString());
        if (!DB.query(DBRoute.base, builder, ResultSet::next)) {
            String msg = ResManager.loadKDString("【%1$s】不是CU组织，不可以执行查询。", "BaseDataQueryService_10",
                    SYSTEM_TYPE, new Object[0]);
            response.setErrorMsg(String.format(msg, context.orgId));
            return false;
        }
        return true;
    }

    /**
     * Requires the current user to hold the given permission item on entity for orgId under the
     * DIM_ORG dimension. checkPermission returning 1 means granted, and any other value fails with
     * the form caption in the message. Data rules are checked only after this passes.
     */
    private boolean assignQueryPermValidate(QueryContext context, AssignQueryResponse response) {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasAssignPerm = 1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG"
                , context.orgId, context.appId, context.entity, "80513208000000ac");
        if (!hasAssignPerm) {
            //您没有“%1$s”的“分配查询”操作的功能权限。
            String caption = FormMetadataCache.getFormConfig(context.entity).getCaption().getLocaleValue();
            String msg = ResManager.loadKDString("您没有“%1$s”的“分配查询”操作的功能权限。",
                    "BaseDataQueryService_4", SYSTEM_TYPE, new Object[0]);
            response.setErrorMsg(String.format(msg, caption));
            return false;
        }
        return checkDataRule(context, response);
    }

    /**
     * With no data rule the check passes. Otherwise all entity IDs matching the rule are loaded,
     * and every requested ID outside that set gets a per-ID message. For example, request [10,11]
     * with matches {10,12} fails with {11: msg}. If nothing matches at all, a single general
     * message is set instead.
     */
    private boolean checkDataRule(QueryContext context, AssignQueryResponse response) {
        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = ServiceFactory.getService(PermissionService.class); // 查询数据规则
        QFilter dataRuleFilter = service.getDataRuleWithoutDim(currUserId, context.appId, context.entity
                , "47150e89000000ac", Collections.singletonList(context.orgId));
        if (null == dataRuleFilter) {
            return true;
        }
        DynamicObjectCollection objs = QueryServiceHelper
                .query(context.entity, "id", new QFilter[]{dataRuleFilter});
        Set<Long> idsMatchDataRule = objs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        if (idsMatchDataRule.isEmpty()) {
            response.setErrorMsg(ResManager.loadKDString("您没有所选数据对应的“分配查询”操作所需的数据规则权限，请联系管理员。",
                    "BaseDataQueryService_5", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        Map<Long, String> msgInfo = new HashMap<>(context.dataIds.size());
        String msg = ResManager.loadKDString("您没有“分配查询”操作所需的数据规则权限，请联系管理员。",
                    "BaseDataQueryService_6", SYSTEM_TYPE, new Object[0]);
        for (Long dataId : context.dataIds) {
            if (!idsMatchDataRule.contains(dataId)) {
                msgInfo.put(dataId, msg);
            }
        }
        if (!msgInfo.isEmpty()) {
            response.setErrorMsgInfo(msgInfo);
            return false;
        }
        return true;
    }

    /**
     * Intersects the request with the assign-type IDs that AssignQueryService returns for orgId,
     * then reads control strategy, create org and master ID for the survivors. Strategy '1' puts
     * an ID in stepDataSet. Any other strategy puts it in freeDataSet only if orgId created it and
     * it is its own master, so an ID whose master ID differs is dropped.
     */
    private boolean ableDataValidateOnNewModel(QueryContext context) {
        Set<Long> dataIds = new HashSet<>(context.dataIds);
        Set<Long> ids = new HashSet<>(new AssignQueryService(context.entity)
                .getAssignTypeDataList(context.entity, context.orgId));
        dataIds.retainAll(ids);
        // Returning early skips the SQL when no requested ID is assign-type data for this org.
        if (dataIds.isEmpty()) {
            return false;
        }

        String masterIdField = BaseDataServiceHelper.getMasterIdFieldName(context.entity);
        IDataEntityType dt = ORM.create().getDataEntityType(context.entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid, fcreateorgid, fctrlstrategy, ")
                .append(masterIdField)
                .append(" from ").append(dt.getAlias())
                .append(" where").appendIn("fid", new ArrayList<>(dataIds));
        DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
           while (rs.next()) {
               long dataId = rs.getLong("fid");
               String strategy = rs.getString("fctrlstrategy");
               if("1".equals(strategy)) {
                   context.stepDataSet.add(dataId);
                   continue;
               }
               Long masterId = rs.getLong(masterIdField);
               Long createOrgId = rs.getLong("fcreateorgid");
               if (context.orgId.equals(createOrgId) && masterId.equals(dataId)) {
                   context.freeDataSet.add(dataId);
               }
           }
           return true;
        });
        return CollectionUtils.isNotEmpty(context.freeDataSet) || CollectionUtils.isNotEmpty(context.stepDataSet);
    }

    /**
     * Old-model counterpart: a join with the entity's "_u" table keeps only requested IDs with
     * strategy '1' or '2' that have orgId as a use org. The same sorting rule then fills the two
     * sets, and the sets absorb an ID that the join returns more than once.
     */
    private boolean ableDataValidate(QueryContext context) {
        IDataEntityType dt = ORM.create().getDataEntityType(context.entity);
        String tableName = dt.getAlias();
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(context.entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select t.fid, ")
                .append("t." + masterIdFieldName)
                .append(", t.fctrlstrategy, t.fcreateorgid from ")
                .append(tableName)
                .append(" t")
                .append(" join ")
                .append(tableName + "_u")
                .append(" u ")
                .append("on t.fid = u.fdataid ")
                .append("where t.fctrlstrategy in ('1','2') ")
                .append("and u.fuseorgid  = ")
                .append(context.orgId.toString())
                .append(" and ")
                .appendIn("t.fid", context.dataIds.toArray());
        DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
           while (rs.next()) {
               Long dataId = rs.getLong("fid");
               if ("1".equals(rs.getString("fctrlstrategy"))) {
                   context.stepDataSet.add(dataId);
                   continue;
               }
               if (dataId.equals(rs.getLong(masterIdFieldName))
                       && context.orgId.equals(rs.getLong("fcreateorgid"))) {
                   context.freeDataSet.add(dataId);
               }
           }
           return true;
        });
        return CollectionUtils.isNotEmpty(context.freeDataSet) || CollectionUtils.isNotEmpty(context.stepDataSet);
    }

    /**
     * Lists IDs of strategy '1' or '2' data that currentOrgId can query. Results are restricted by
     * the user's data rule when one exists, and by the assign-type list (new model) or the org's
     * base-data filter (old model). Strategy '1' IDs are kept as they are; others are kept only
     * when they are their own master and were created by currentOrgId, the same rule the
     * validations apply.
     */
    public List<Long> getBaseDataIdsFromDb(String entity, Long currentOrgId, String appId) {
        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = ServiceFactory.getService(PermissionService.class); // 查询数据规则
        QFilter dataRuleFilter = service.getDataRuleWithoutDim(currUserId, appId, entity
                , "47150e89000000ac", Collections.singletonList(currentOrgId));
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("ctrlstrategy", "in"
                , Arrays.asList(new String[]{"1", "2"})));
        if (null != dataRuleFilter) {
            filters.add(dataRuleFilter);
        }
        if (BaseDataCommonService.isNewModel(entity)){
            List<Long> dataIds = new AssignQueryService(entity).getAssignTypeDataList(entity, currentOrgId);
            // An empty assign-type list is returned at once, so no query runs for an org with no
            // assign-type data.
            if (dataIds.isEmpty()) {
                return dataIds;
            }
            filters.add(new QFilter("id", "in", dataIds));
        } else {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, currentOrgId));
        }
        String masterIdPro = BaseDataServiceHelper.getMasterIdPropName(entity);
        DynamicObjectCollection collection = QueryServiceHelper.query(entity,
                "id, ctrlstrategy, createorg, " + masterIdPro,
                filters.toArray(new QFilter[0]));

        List<Long> dataIds = new ArrayList<>(collection.size());
        for (DynamicObject data : collection) {
            Long dataId = data.getLong("id");
            // Strategy '1' rows skip the master and create-org test entirely.
            if ("1".equals(data.getString("ctrlstrategy"))) {
                dataIds.add(dataId);
                continue;
            }
            if (dataId.equals(data.getLong(masterIdPro))
                    && currentOrgId.equals(data.getLong("createorg"))) {
                dataIds.add(dataId);
            }
        }
        return dataIds;
    }

    /**
     * Per-call state shared between validation and the query step: the request inputs plus the two
     * ID sets the usable-data checks fill. Because these are sets, a requested ID listed twice
     * ends up queried once in the old-model path.
     */
    private static class QueryContext {
        /**
         * IDs outside strategy '1' that orgId created and that are their own master; all their
         * assigned use orgs are returned.
         */
        private Set<Long> freeDataSet = new HashSet<>(16);
        /**
         * Strategy '1' IDs; in the old-model path their use orgs are limited to CU subordinates.
         */
        private Set<Long> stepDataSet = new HashSet<>(16);
        private List<Long> dataIds;
        private String entity;
        private Long orgId;
        private String appId;

        private QueryContext(List<Long> dataIds, String entity, Long orgId, String appId) {
            this.dataIds = dataIds;
            this.entity = entity;
            this.orgId = orgId;
            this.appId = appId;
        }
    }
}
