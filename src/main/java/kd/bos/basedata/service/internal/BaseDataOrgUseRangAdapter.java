/*
 * Builds use-organization filters for base data entities and keeps each entity's use-range table
 * (alias + "_U") in step with its assignment table (alias + "UseReg") and exclusion table (alias +
 * "Exc"). Entities for which BaseDataCommonService.isNewModel is true are handed to that service;
 * the others are handled here with SQL on the entity's DB route. The filter builders read
 * BaseDataCtrlCache flags that say whether use-range or strategy '5' rows exist. On a cache miss
 * they run top-1 probes that write the answer back, then choose a share filter, a subquery or a
 * join. The refresh path rebuilds _U rows per organization under distributed locks in one new
 * transaction, resets the cache flags and writes app logs asynchronously.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.ext.IBaseDataUseRangeExtService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataMaintenanceService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.utils.BaseDataThreadPoolUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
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
import kd.bos.entity.validate.BillStatus;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * 基础资料按使用组织过滤数据对外提供的方法
 * 
 */
@SdkInternal
public class BaseDataOrgUseRangAdapter {

	private static Log logger = LogFactory.getLog(BaseDataOrgUseRangAdapter.class);

	/**
	 * 控制策略视图下组织
	 * 刷新使用组织下控制策略为指定使用组织的基础资料为 非分配数据
	 * @param orgViewId
	 * @param orgIdList
	 */
	public static void afterSetCtrlUintHandle(String orgViewId,List<String> orgIdList){
		if(orgViewId == null || CollectionUtils.isEmpty(orgIdList)) {
			logger.debug("BaseDataOrgUseRangAdapter.afterSetCtrlUnitHandle:orgViewId or orgIdList is null");
			return;
		}
		//查询展示字段
		String selectFields = "id,basedataid.id entityID,ctrlview.treetype";
		// orgViewId must be numeric text. Long.valueOf throws before any query runs if it is not.
		QFilter orgViewFilter = new QFilter("ctrlview.id","=",Long.valueOf(orgViewId));
		QFilter filter = orgViewFilter;
		QFilter[] filters = new QFilter[] { filter };
		//查询该控制视图下的基础资料控制策略
		DynamicObjectCollection baseDataCol = QueryServiceHelper.query("bd_bddefctrlstrtgy", selectFields, filters);
		// A view with no control strategies leaves nothing to clean.
		if(baseDataCol == null || baseDataCol.isEmpty()){
			return ;
		}
		// Each id is parsed before any entity is touched, so one non-numeric entry aborts the
		// whole call.
		List<Long> orgIds = orgIdList.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList());
		// The expanded subordinate list, not orgIds, scopes the deletes and cache clearing below;
		// orgIds only goes to repairCushare.
		List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(orgViewId), orgIds, true);

		// Each strategy row is handled on its own. The outer catch logs a failure and moves on to
		// the next entity.
		for (DynamicObject baseData : baseDataCol) {
			String entityID = baseData.getString("entityID");
			try {
				//首先指定单据的分配数据清除
				if(BaseDataCommonService.isNewModel(entityID)) {
					// New-model entities only get repairCushare. The continue skips the table
					// cleanup and the cache clear at the end of the loop body.
					new BaseDataRepairService().repairCushare(entityID, orgIds);
					continue;
				}
				MainEntityType entityType;
				DBRoute dbRoute;
				// If metadata or the route cannot be resolved, the entity is skipped without
				// repairCushare.
				try {
					entityType = EntityMetadataCache.getDataEntityType(entityID);
					String dbRouteKey = entityType.getDBRouteKey();
					dbRoute = DBRoute.of(dbRouteKey);
				} catch (Exception e) {
					logger.error("获取对象报错", e);
					continue;
				}
				BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
				// Old-model entities are also repaired first, before their assignment rows are
				// trimmed.
				baseDataRepairService.repairCushare(entityID, orgIds);
				try {
					String baseDataTableName = entityType.getAlias();
					// Table names are derived from the alias, so an entity without one is skipped.
					// This continue also bypasses the cache clear below.
					if(StringUtils.isEmpty(baseDataTableName)) {
						logger.info("基础资料"+entityType+",表名为空");
						continue;
					}
					// For an alias such as t_bd_x these give t_bd_xUseReg and t_bd_x_U.
					String dataBaseUseReg = baseDataTableName + "UseReg";
					String baseDataUseRange = baseDataTableName + "_U";
					SqlBuilder queryAssignDataSql = new SqlBuilder();
					queryAssignDataSql.append("select fdataid,fuseorgid,fcreateorgid,fctrlstrategy,fisassign from ");
					//已分配到使用组织没有分享到使用组织的数据给清掉
					queryAssignDataSql.append(dataBaseUseReg).append(" where fisassign = '0' and ");
					// A copy of the subordinate list is passed to appendIn.
					queryAssignDataSql.appendIn("fuseorgid", new ArrayList<>(subordinateOrgList));
					List<Object[]> dataIds = DB.query(dbRoute, queryAssignDataSql, (rs) -> {
						List<Object[]> pairs = new ArrayList<>(16);
						while (rs.next()) {
							// getLong returns 0 for SQL NULL, so a missing create or use org
							// compares as 0.
							Long dataId = rs.getLong(1);
							Long useOrgId = rs.getLong(2);
							Long createOrgId = rs.getLong(3);
							String ctrlStrategy = rs.getString(4);
							String fisassign = rs.getString(5);
							// Only strategies 1, 2 and 7 count as unshared. fisassign is checked
							// again in Java although the SQL already filters on it.
							boolean unShareData = "1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "7".equals(ctrlStrategy);
							// Rows where the creator is also the user are kept, because they are
							// the org's own data. Example: (data 10, use 5, create 5, '1') is
							// kept; (data 10, use 6, create 5, '2') is queued for delete.
							if (!createOrgId.equals(useOrgId) && unShareData && "0".equals(fisassign)) {
								pairs.add(new Object[]{dataId, useOrgId});
							}
						}
						return pairs;
					});

					// Both statements bind the same pair per row: fdataid first, then fuseorgid.
					StringBuilder deleteUseRangeSql = new StringBuilder();
					deleteUseRangeSql.append("delete ").append(baseDataUseRange).append(" where fdataid = ? ");
					deleteUseRangeSql.append(" and fuseorgid =? ");
					StringBuilder deleteUseRegSql = new StringBuilder();
					deleteUseRegSql.append("delete ").append(dataBaseUseReg).append(" where fdataid = ? ");
					deleteUseRegSql.append(" and fuseorgid = ? ");
					// Both delete statements take the same (dataid, useorgid) rows, flushed every
					// 1000 rows and once more for the remainder; e.g. 2500 rows give batches of
					// 1000, 1000 and 500. A failure rolls both deletes back, is logged and the
					// remaining steps still run.
					TXHandle h = TX.requiresNew();
					try {
						if(!CollectionUtils.isEmpty(dataIds)){
							List<Object[]> params = new ArrayList<>(1000);
							for(Object[] tempDataIds : dataIds){
								params.add(tempDataIds);
								if(params.size() == 1000){
									DB.executeBatch(dbRoute,deleteUseRangeSql.toString(),params);
									DB.executeBatch(dbRoute,deleteUseRegSql.toString(),params);
									params.clear();
								}
							}
							if(!CollectionUtils.isEmpty(params)){
								DB.executeBatch(dbRoute,deleteUseRangeSql.toString(),params);
								DB.executeBatch(dbRoute,deleteUseRegSql.toString(),params);
								params.clear();
							}
						}
					}catch(Exception e) {
						h.markRollback();
						logger.error("删除分配数据报错",e);
					} finally {
						h.close();
					}
				}catch(Exception e) {
					logger.error("处理异常entityID:"+entityID,e);
				}
				// Drops cached filters for every subordinate so the next getBaseDataFilter call
				// recomputes against the trimmed tables.
				BaseDataCtrlCache.clearBaseDataFilter(entityID,new HashSet<>(subordinateOrgList));
			} catch (Exception e) {
				logger.error("处理异常entityID:"+entityID,e);
			}
		}
	}

	/**
	 * 按照使用组织，获取基础资料过滤条件
	 * @param entity 对象ID
	 * @param orgId 使用组织ID
	 * @return 基础资料过滤条件
	 */
	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		// A null or zero org means no organization restriction; a null return stands for no
		// filter.
		if (null == orgId || orgId.longValue() == 0L) {
			return null;
		}
		if(!BaseDataCtrlAdapter.checkBaseDataCtrl(entity)){
			//没有启用基础资料控制策略。无需过滤基础资料
			return null;
		}
		if(BaseDataCommonService.isNewModel(entity)) {
			// New-model entities take their filter entirely from BaseDataCommonService.
			return new BaseDataCommonService().getBaseDataFilter(entity,orgId);
		}
		orgId = new BaseDataCommonService().getSupCtrlUnitIfIsUnCtrlUint(entity, orgId);
		if (null == orgId || orgId.longValue() == 0L) {
			// 如果是主业务组织，而且上级业务组织为空，则直接返回空
			return null;
		}
		// A registered extension service for the entity supplies the whole filter and bypasses the
		// logic below.
		IBaseDataUseRangeExtService service = BaseDataBusinessServiceUtils.getBaseDataUseRangeExtService(entity);
		if(null != service) {
			return service.getBaseDataFilter(entity, orgId);
		}
		// 全局分享 状态为C
		QFilter globalShareFilter = new QFilter("ctrlstrategy", "=", "5");
		// The cast assumes the entity's metadata is a BillEntityType.
		BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entity);
		String billStatusKey = dt.getBillStatus();

		// The audited-status condition is added only when the entity has a bill-status property
		// that is stored in the database.
		if(StringUtils.isNotBlank(billStatusKey) && !dt.getProperty(billStatusKey).isDbIgnore()) {
			// b_status = 'C'
			QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
			// The result of and() is not used, so this relies on and() extending globalShareFilter
			// itself.
			globalShareFilter.and(statusFilter);
		}
		String baseDataTableName = dt.getAlias();
		String baseDataUseRangeTableName = baseDataTableName + "_U";
		// 开启缓存是否有分配数据
		Boolean hasUseRangeData = BaseDataCtrlCache.isHasBaseDataUseRange(entity, orgId);
		// Null means the cache holds no answer for this entity and org. The probe queries _U and
		// stores the answer for later calls.
		if (null == hasUseRangeData) {
			// 缓存没有数据，直接查询服务端
			hasUseRangeData = checkHasUseRangeData(dt, baseDataUseRangeTableName, orgId, entity);
		}
		boolean isHasGlobalShareData = false;
		// 开启缓存是否是全局分享
		Boolean hasGlobalShareData = BaseDataCtrlCache.hasGlobalShareData(entity);
		// Same three-state cache: a stored TRUE or FALSE is used as is; null triggers a probe that
		// also caches its result.
		if(null != hasGlobalShareData) {
			isHasGlobalShareData = hasGlobalShareData;
		}else {
			isHasGlobalShareData = checkHasGlobalShareData(dt, baseDataTableName, entity);
		}

		// b.fid = _U.fdataid and _U.fuseorgid =
		QFilter useRangeFilter = QFilter.sqlExpress("id", "in",
				" ( select fdataid from " + baseDataUseRangeTableName + " where fuseorgid = " + orgId + " )");

		// 默认分配数据
		QFilter baseDataFilter = useRangeFilter;

		// Both kinds exist: share rows OR the _U subquery. Share rows only: the share filter.
		// Use-range rows only: an inner join on _U. Neither: the default subquery, which the probe
		// found empty for this org.
		if(isHasGlobalShareData && hasUseRangeData){
			// 全局分享或分配数据
			baseDataFilter = globalShareFilter.or(useRangeFilter);
		}else if(isHasGlobalShareData){
			// 全局分享
			baseDataFilter = globalShareFilter;
		}else if(hasUseRangeData){
			// A generated suffix keeps the alias unique when several such joins end up in one
			// query.
			String useRangeAliasName = "ur" + DB.genLongId("ur");
			// 分配
			StringBuilder join = new StringBuilder();
			// Produces text like "inner join T_U urN on urN.fdataid = <entity>.fid and
			// urN.fuseorgid=123", referring to the main table by the entity id.
			join.append("inner join ").append(baseDataUseRangeTableName).append(" ");
			join.append(useRangeAliasName).append(" on ").append(useRangeAliasName).append(".fdataid = ");
			join.append(entity).append(".fid and ").append(useRangeAliasName).append(".fuseorgid=");
			join.append(orgId);
			baseDataFilter = QFilter.joinSQL(entity, join.toString());
		}

		return baseDataFilter;
	}

	/**
	 * 基础资料使用组织过滤
	 * 
	 * @param entity
	 *            基础资料实体ID
	 * @param orgIds
	 *            使用组织ID集合，至少需要有一个组织
	 * @param isRemoveDup
	 *            是否去重
	 * @return
	 */
	public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean isRemoveDup) {
		// An empty org list yields no filter, and no restriction.
		if (CollectionUtils.isEmpty(orgIds)) {
			return null;
		}
		// Only an explicit FALSE skips filtering here.
		if(Boolean.FALSE.equals(BaseDataCtrlAdapter.checkBaseDataCtrl(entity))){
			//没有启用基础资料控制策略。无需过滤基础资料
			return null;
		}
		if(BaseDataCommonService.isNewModel(entity)) {
			return new BaseDataCommonService().getBaseDataFilter(entity,orgIds,isRemoveDup);
		}
		// Non-control-unit orgs may be swapped for their superior control units. An empty result
		// means there is nothing to filter on.
		orgIds = new BaseDataCommonService().getSupCtrlUnitIfIsUnCtrlUint(entity, orgIds);
		if (CollectionUtils.isEmpty(orgIds)) {
			// 如果是主业务组织，而且上级业务组织为空，则直接返回空
			return null;
		}
		// 全局分享 状态为C
		QFilter globalShareFilter = new QFilter("ctrlstrategy", "=", "5");
		BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
		String billStatusKey = dt.getBillStatus();

		if (StringUtils.isNotBlank(billStatusKey) && !dt.getProperty(billStatusKey).isDbIgnore()) {
			// b_status = 'C'
			QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
			globalShareFilter.and(statusFilter);
		}

		String baseDataTableName = dt.getAlias();
		String baseDataUseRangeTableName = baseDataTableName + "_U";

		// 开启缓存是否有分配数据
		boolean hasUseRangeData = false;
		// The batch cache can hold TRUE, FALSE or no entry per org. Only a cached TRUE for at
		// least one org avoids the database check.
		Map<Long, Boolean> orgBbUseRangeMap = BaseDataCtrlCache.isHasBaseDataUseRangeBatch(entity, orgIds);
		if (!orgBbUseRangeMap.isEmpty()) {
			Collection<Boolean> useRangeDataCol = orgBbUseRangeMap.values();
			if (useRangeDataCol.contains(Boolean.TRUE)) {
				hasUseRangeData = true;
			}
		}
		// A cached FALSE for every org still triggers the probe, which re-caches the answer for
		// all requested orgs.
		if (!hasUseRangeData) {
			// 缓存没有数据，直接查询服务端
			hasUseRangeData = checkHasUseRangeDataBatch(dt, baseDataUseRangeTableName, orgIds, entity);
		}
		// 开启缓存是否是全局分享
		Boolean hasGlobalShareData = BaseDataCtrlCache.hasGlobalShareData(entity);

		// The cached entity-level flag is used when present; otherwise the probe runs and caches
		// it.
		boolean isHasGlobalShareData = null != hasGlobalShareData ? hasGlobalShareData
				: checkHasGlobalShareData(dt, baseDataTableName, entity);

		// b.fid = _U.fdataid and _U.fuseorgid =
		StringJoiner orgIdJoiner = new StringJoiner(",");
		// For example, [101, 102] gives "101,102", and the subquery becomes "( select fdataid from
		// T_U where fuseorgid in (101,102) )".
		orgIds.stream().map(String::valueOf).forEach(orgIdJoiner::add);

		StringBuilder useRangeBuilder = new StringBuilder();
		useRangeBuilder.append(" ( select fdataid from ").append(baseDataUseRangeTableName).append(" where fuseorgid in (")
				.append(orgIdJoiner).append(") )");
		QFilter useRangeFilter = QFilter.sqlExpress("id", "in", useRangeBuilder.toString());

		// The master-id rewrite is only needed when there are assigned rows to map.
		if (hasUseRangeData && isRemoveDup) {
			useRangeFilter = removeDuplicateData(entity, baseDataTableName, useRangeBuilder, useRangeFilter);
		}

		// 默认分配数据
		QFilter baseDataFilter;
		// The last two branches give the same subquery. With no _U rows for these orgs it matches
		// nothing.
		if (isHasGlobalShareData && hasUseRangeData) {
			baseDataFilter = globalShareFilter.or(useRangeFilter);
		} else if (isHasGlobalShareData) {
			baseDataFilter = globalShareFilter;
		} else if (hasUseRangeData) {
			baseDataFilter = useRangeFilter;
		} else {
			baseDataFilter = useRangeFilter;
		}
		return baseDataFilter;
	}

	/**
	 * 
	 * @param userId
	 * @param appId 应用标识
	 * @param entityId 实体标识
	 * @param orgFilter 孤岛+组织过滤
	 * @param isRemoveDup ormFilter为空且该参数为true时，对结果去重以及分配数据进行标识处理
	 * @return
	 *
	 * 功能描述：获取基础资料使用权限 | 总分支持
	 *
	 **/
	public static QFilter getBaseDataFilter(Long userId,String appId,String entityId, QFilter orgFilter, boolean isRemoveDup) {
		// Any missing identifier means no filter.
		if (null == userId || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityId)) {
			return null;
		}
		if(Boolean.FALSE.equals(BaseDataCtrlAdapter.checkBaseDataCtrl(entityId))){
			//没有启用基础资料控制策略。无需过滤基础资料
			return null;
		}
		// Without a control view there is no org structure to resolve orgs from.
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
		if(null == ctrlView){
			return null;
		}
		// The span is closed by try-with-resources. Tags are only recorded when the span is
		// realtime.
		try(EntityTraceSpan span = EntityTracer.create(BaseDataOrgUseRangAdapter.class.getSimpleName(),"getBaseDataFilter_with_org_filter" ) ){
			if(span.isRealtime()){
				span.addLocaleTag("userId",userId);
				span.addTag("appId",appId);
				span.addTag("entityId",entityId);
				span.addLocaleTag("isRemoveDup",isRemoveDup);
				span.addLocaleTag("orgFilter",orgFilter);
			}
			// The orgs come from the control view: either all its control units, or its members
			// that match orgFilter.
			List<Long> orgIds = getDependOrgIds(orgFilter,ctrlView.getLong("id"));
			if(CollectionUtils.isEmpty(orgIds)) {
				// With no resolvable orgs, the constant-false condition makes the query return no
				// rows.
				return new QFilter("1", "!=", 1);
			}
			// The permission rule covers the resolved orgs. The rule identifier is passed as is.
			QFilter dataPermissionFilter = ServiceFactory.getService(PermissionService.class)
					.getDataRuleWithoutDim(userId, appId, entityId, "47150e89000000ac", orgIds);
			// Without an org filter and without dedupe, the permission rule alone is returned, and
			// it may be null.
			if(null == orgFilter && !isRemoveDup){
				return dataPermissionFilter;
			}
			if(null == orgFilter){
				// Requiring id to equal the master id keeps only rows that are their own master,
				// so each master appears once.
				String masterIdPropName  = BaseDataServiceHelper.getMasterIdPropName(entityId);
				QFilter filter = QFilter.of(String.join(" ","id","=",masterIdPropName));
				if(null == dataPermissionFilter){
					return filter;
				}else {
					return filter.and(dataPermissionFilter);
				}
			}else{
				// orgFilter only chose the orgs. The returned filter is the use-org filter for
				// those orgs, narrowed by the permission rule.
				QFilter baseDataFilter = getBaseDataFilter(entityId,orgIds, isRemoveDup);
				if(null != baseDataFilter && null != dataPermissionFilter){
					// Like at 222, the returned value is discarded, so this depends on and()
					// modifying baseDataFilter itself.
					baseDataFilter.and(dataPermissionFilter);
				}else if(null == baseDataFilter && null != dataPermissionFilter){
					baseDataFilter = dataPermissionFilter;
				}
				return baseDataFilter;
			}
		}
	}

	/**
	 * 获取依赖的组织
	 */
	private static List<Long> getDependOrgIds(QFilter orgFilter,long viewId) {

		List<QFilter> filters = new ArrayList<>(2);
		QFilter viewFilter = QFilter.of("bos_org_structure.view = ?",viewId);

		// With no caller filter, every control unit in the view is taken. Otherwise every org in
		// the view that also matches orgFilter.
		if(null == orgFilter){
			// 从多视图的包含组织表 分支表过滤
			QFilter structureFilter = viewFilter.and(new QFilter("bos_org_structure.isctrlunit","=",Boolean.TRUE));
			QFilter joinFilter = QFilter.join("id","bos_org_structure.org",structureFilter);
			filters.add(joinFilter);
		}else{
			QFilter joinFilter = QFilter.join("id","bos_org_structure.org",viewFilter);
			filters.add(joinFilter);
			filters.add(orgFilter);
		}
		List<Long> orgIds = new ArrayList<>(10);
		// Reads only org ids from bos_org, joined to the org structure on the view. The DataSet is
		// closed by try-with-resources.
		try (DataSet ds  = ORM.create().queryDataSet(BaseDataOrgUseRangAdapter.class.getName(),"bos_org"
				,"id",filters.toArray(new QFilter[0]))) {
			for (Row row : ds) {
				Long orgId = row.getLong("id");
				// Null ids are skipped so the result holds only real org ids.
				if(null != orgId){
					orgIds.add(orgId);
				}
			}
		}
		return orgIds;
	}

	/**
	 * 移除重复数据与分配数据标记处理
	 * @param entity
	 * @param baseDataTableName
	 * @param useRangeBuilder
	 * @param useRangeFilter
	 * @return
	 */
	private static QFilter removeDuplicateData(String entity, String baseDataTableName,
											   StringBuilder useRangeBuilder, QFilter useRangeFilter) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DBRoute dbRoute = DBRoute.of(entityType.getDBRouteKey());
		String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);

		// A cached flag records whether any row has its own id different from its master id. Null
		// means unknown, so the probe below decides and caches it.
		Boolean isHasIndividualData = BaseDataCtrlCache.isHasIndividualData(entity);
		boolean hasIdentify = false;
		if (null != isHasIndividualData) {
			hasIdentify = isHasIndividualData;
		}else {
			// 判断是否存在主数据ID与自身ID不同的数据
			SqlBuilder sqlBuilder = new SqlBuilder();
			// One row is enough to show that rows distinct from their master exist.
			sqlBuilder.append(" select  top 1 fid from ").append(baseDataTableName);
			sqlBuilder.append(" where fid <> ").append(masterIdFieldName);
			try (DataSet ds = DB.queryDataSet(BaseDataOrgUseRangAdapter.class.getName(), dbRoute, sqlBuilder)) {
				Iterator<Row> iter = ds.iterator();
				if(iter.hasNext()){
					hasIdentify = true;
				}
			}
			BaseDataCtrlCache.updateIsHasIndividualData(entity,hasIdentify);
		}
		// Maps assigned ids to master ids. Example: individual row 20 with master 10, assigned to
		// the org, makes the filter return id 10 instead of 20.
		if (hasIdentify) {
			StringBuilder sql = new StringBuilder();
			// 返回主数据ID
			sql.append("select ").append(masterIdFieldName);
			sql.append(" from ").append(baseDataTableName);
			// Nests the use-range subquery so the master ids are read only for assigned rows.
			sql.append(" where ").append("fid in ").append(useRangeBuilder);
			useRangeFilter = QFilter.sqlExpress("id", "in", sql.toString());
		}
		return useRangeFilter;
	}

	/**
	 * 控制策略升级获取基础资料
	 * @param entityId 实体id
	 * @param orgId 操作组织id
	 * @param filter 过滤条件 -可为空
	 * @param selectFields 查询字段
	 * @return 过滤后的基础资料
	 */
	public static DynamicObjectCollection queryBaseData(String entityId,Long orgId,QFilter filter,String selectFields) {
		// Without an org or without control strategies, only the caller's filter applies.
		if (orgId == null || orgId.equals(0L) || !BaseDataCtrlAdapter.checkBaseDataCtrl(entityId)) {
		    return QueryServiceHelper.query(entityId, selectFields, new QFilter[] { filter });
        }
        if (BaseDataCommonService.isNewModel(entityId)) {
            return new BaseDataCommonService().queryBaseData(entityId, orgId, filter, selectFields);
        }
        // Old-model entities combine the use-org filter with the caller's filter as two array
        // entries.
        QFilter baseDataIdsFilter = getBaseDataFilter(entityId, orgId);
		return QueryServiceHelper.query(entityId,selectFields,new QFilter[]{baseDataIdsFilter,filter});
	}

	/**
	 * 控制策略升级获取基础资料(优先从缓存中获取)
	 * @param entityId 实体id
	 * @param orgId 操作组织id
	 * @param filter 过滤条件 -可为空
	 * @param selectFields 查询字段
	 * @return 过滤后的基础资料，key为单据主表id
	 */
	public static Map<Object,DynamicObject> queryBaseDataFromCache(String entityId,Long orgId,QFilter filter,String selectFields) {
		// Same routing as queryBaseData, but rows come from the business-data cache as a map keyed
		// by id.
		if (orgId == null || orgId.equals(0L) || !BaseDataCtrlAdapter.checkBaseDataCtrl(entityId)) {
            return BusinessDataServiceHelper.loadFromCache(entityId, selectFields, new QFilter[] { filter });
        }
        if (BaseDataCommonService.isNewModel(entityId)) {
            return new BaseDataCommonService().queryBaseDataFromCache(entityId, orgId, filter, selectFields);
        }
        QFilter baseDataIdsFilter = getBaseDataFilter(entityId, orgId);
		return BusinessDataServiceHelper.loadFromCache(entityId,selectFields,new QFilter[]{baseDataIdsFilter,filter});
	}

	/**
	 * 控制策略升级按指定时间点获取基础资料
	 * @param entityId 实体id
	 * @param orgId 操作组织id
	 * @param filter 过滤条件 -可为空
	 * @param selectFields 查询字段
	 * @param queryDate 查询日期
	 * @return 过滤后的基础资料
	 */
	public static DynamicObjectCollection queryBaseDataByDate(String entityId,Long orgId,QFilter filter,String selectFields,Date queryDate) {
		// Same routing as queryBaseData, with every query evaluated as of queryDate.
		if (orgId == null || orgId.equals(0L) || !BaseDataCtrlAdapter.checkBaseDataCtrl(entityId)) {
            return QueryServiceHelper.queryByDate(entityId, selectFields, new QFilter[] { filter }, queryDate);
        }
        if (BaseDataCommonService.isNewModel(entityId)) {
            return new BaseDataCommonService().queryBaseDataByDate(entityId, orgId, filter, selectFields, queryDate);
        }
        QFilter baseDataIdsFilter = getBaseDataFilter(entityId, orgId);
		return QueryServiceHelper.queryByDate(entityId,selectFields,new QFilter[]{baseDataIdsFilter,filter},queryDate);
	}

	/**
	 * 刷新基础资料使用组织注册表数据
	 * 
	 * @param entity
	 *            基础资料实体
	 * @param orgIdParamList
	 *            使用组织ID集合
	 */
	public static void refreshBaseDataUseRange(String entity, List<Long> orgIdParamList) {
		// An empty list means there is nothing to refresh.
		if (CollectionUtils.isEmpty(orgIdParamList)) {
			return;
		}
		// Duplicate org ids are removed here before any locking or SQL.
		Set<Long> tempOrgIds = new HashSet<>(orgIdParamList);
		if(BaseDataCommonService.isNewModel(entity)) {
			new BaseDataMaintenanceService(entity).correctOrgUseData(tempOrgIds);
			return;
		}
		// The caller's list is rewritten in place with the deduplicated ids, in HashSet iteration
		// order.
		orgIdParamList.clear();
		orgIdParamList.addAll(tempOrgIds);
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
		ORM orm = ORM.create();
		// A blank instance is created only to obtain the BillEntityType and its bill-status key.
		DynamicObject dataInfo = orm.newDynamicObject(EntityMetadataCache.getDataEntityType(entity));
		BillEntityType billEntityType = (BillEntityType)dataInfo.getDataEntityType();
		String billStatusKey = billEntityType.getBillStatus();
		// 基础资料主单表名称
		String baseDataTableName = dt.getAlias();
		// 基础资料分配表名称
		String dataBaseUsingTableName = baseDataTableName + "UseReg";
		// 基础资料剔除表名称
		String baseDataExcTableName = baseDataTableName + "Exc";
		// 基础资料使用组织注册表名称
		String baseDataUseRangeTableName = baseDataTableName + "_U";
		// The control view may be null. In that case no superior-org strategy '6' rows are added
		// for any org.
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		// Orgs are processed in chunks of 2000, for example 4500 ids give 2000, 2000 and 500. Each
		// chunk gets its own locks and transaction.
		List<Long> orgIdList = new ArrayList<>(2000);
		for (Long orgId : orgIdParamList) {
			orgIdList.add(orgId);
			if (orgIdList.size() == 2000) {
				refreshBaseDataUseRangeBatch(entity, billEntityType, billStatusKey, baseDataTableName,
						dataBaseUsingTableName, baseDataExcTableName, baseDataUseRangeTableName, ctrlView, orgIdList);
				// Cleared only after the batch call, which may already have removed orgs it could
				// not lock.
				orgIdList.clear();
			}
		}
		if (CollectionUtils.isNotEmpty(orgIdList)) {
			refreshBaseDataUseRangeBatch(entity, billEntityType, billStatusKey, baseDataTableName,
					dataBaseUsingTableName, baseDataExcTableName, baseDataUseRangeTableName, ctrlView, orgIdList);
		}
	}

	private static void refreshBaseDataUseRangeBatch(String entity, BillEntityType billEntityType, String billStatusKey,
			String baseDataTableName, String dataBaseUsingTableName, String excTableName, String useRangeTableName,
			DynamicObject ctrlView, List<Long> orgIdList) {
		List<Object[]> clearUseRegParamList = new ArrayList<>(10);
		List<Object[]> useRegParamList = new ArrayList<>(10);
		List<Object[]> selfParamList = new ArrayList<>(10);
		// Orgs whose lock is held elsewhere are removed from the shared chunk list. They are
		// simply not refreshed in this call.
		Iterator<Long> iterator = orgIdList.iterator();
		List<DLock> lockObjs = new ArrayList<>(orgIdList.size());
		while (iterator.hasNext()) {
			Long orgId = iterator.next();
			DLock dl = DLock.create("BD_CTRL_" + entity + "_" + orgId);
			if (!dl.tryLock()) {
				iterator.remove();
			} else {
				lockObjs.add(dl);
			}
		}
		// If no org could be locked, no transaction is opened and nothing is logged.
		if (orgIdList.isEmpty()) {
			return;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DBRoute dbRoute = DBRoute.of(entityType.getDBRouteKey());
		// All deletes and re-inserts for the locked batch run in one new transaction; any
		// exception rolls it back and is logged and swallowed, and the locks are always released
		// in finally.
		TXHandle h = TX.requiresNew();
		try {
			// Every locked org's _U rows are deleted first, so the inserts below rebuild the set
			// from scratch.
			for (Long orgId : orgIdList) {
				List<Long> paramList = new ArrayList<Long>();
				paramList.add(orgId);
				clearUseRegParamList.add(paramList.toArray(new Object[0]));
			}
			DB.executeBatch(dbRoute, " delete from " + useRangeTableName + " where fuseorgid = ? ",
					clearUseRegParamList);
			// 重新组织数据
			for (Long orgId : orgIdList) {
				// Superiors are looked up by the view's number. They stay empty when there is no
				// view.
				List<Long> orgIds = new ArrayList<Long>(10);
				if (ctrlView != null && orgId != null) {
					orgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"),
							orgId.longValue());
				}
				List<Long> paramList = new ArrayList<Long>(1);
				paramList.add(orgId);
				// 收集需要保存使用权限已分配的数据
				paramList = new ArrayList<Long>(3);
				paramList.add(orgId);
				paramList.add(orgId);
				paramList.add(orgId);
				useRegParamList.add(paramList.toArray(new Object[0]));
				// 收集自己创建的数据
				paramList = new ArrayList<Long>(2);
				paramList.add(orgId);
				paramList.add(orgId);
				selfParamList.add(paramList.toArray(new Object[0]));
				// 上级组织创建的控制策略为6的数据
				StringBuffer useRangeTable = new StringBuffer();
				useRangeTable.append(" insert into ").append(useRangeTableName).append(" (fdataid, fuseorgid)")
						.append(" SELECT fid AS fdataid ,? AS fuseorgid FROM ").append(baseDataTableName)
						.append(" WHERE fctrlstrategy = '6' ");
				if(StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
					String status = billEntityType.getProperty(billStatusKey).getAlias();
					useRangeTable.append(" and ").append(status).append(" = '").append(BillStatus.C.name()).append("' ");
				}
				// One placeholder per superior. For superiors [1, 2] this gives "IN ( ?,? )", and
				// the binds are [org, 1, 2, org, org].
				useRangeTable.append(" AND fcreateorgid IN ( ");
				for (int i = 0; i < orgIds.size(); i++) {
					if (i > 0) {
						useRangeTable.append(",");
					}
					useRangeTable.append("?");
				}
				useRangeTable.append(" ) ");
				// 需要判断数据是否已经被注册
				useRangeTable.append(" and not exists(select ").append(useRangeTableName).append(".fdataid from ")
						.append(useRangeTableName).append(" ");
				useRangeTable.append(" where ").append(useRangeTableName).append(".fuseorgid = ? AND ")
						.append(baseDataTableName).append(".fid = ").append(useRangeTableName).append(".fdataid ) ");
				// 需要判断是否被剔除
				useRangeTable.append(" and not EXISTS( SELECT ").append(excTableName).append(".fdataid FROM ")
						.append(excTableName);
				useRangeTable.append(" WHERE ").append(excTableName).append(".fuseorgid = ? ");
				useRangeTable.append(" AND ").append(excTableName).append(".fdataid = ").append(baseDataTableName)
						.append(".fid)");

				// The statement runs only when superiors exist, since otherwise the IN list would
				// be empty.
				if (!orgIds.isEmpty()) {
					paramList = new ArrayList<Long>(10);
					paramList.add(orgId);
					paramList.addAll(orgIds);
					paramList.add(orgId);
					paramList.add(orgId);
					DB.execute(dbRoute, String.valueOf(useRangeTable), paramList.toArray(new Object[0]));
				}
			}
			// 保存已分配数据
			StringBuffer useRangeTable = new StringBuffer();
			// Copies this org's assignment rows into _U. Rows already present, for example
			// strategy '6' rows added above, or excluded for the org are skipped.
			useRangeTable.append(" insert into ").append(useRangeTableName).append(" (fdataid, fuseorgid)");
			useRangeTable.append(" SELECT fdataid AS fdataid, fuseorgid AS fuseorgid FROM ")
					.append(dataBaseUsingTableName).append(" WHERE fuseorgid = ? ");
			// 已经存在，直接忽略
			useRangeTable.append(" and not exists(select ").append(useRangeTableName).append(".fdataid from ")
					.append(useRangeTableName).append(" ");
			useRangeTable.append(" where ").append(useRangeTableName).append(".fuseorgid = ? AND ")
					.append(dataBaseUsingTableName).append(".fdataid = ").append(useRangeTableName)
					.append(".fdataid) ");
			// 需要判断是否被剔除
			useRangeTable.append(" and not EXISTS( SELECT ").append(excTableName).append(".fdataid FROM ")
					.append(excTableName);
			useRangeTable.append(" WHERE ").append(excTableName).append(".fuseorgid = ? ");
			useRangeTable.append(" AND ").append(excTableName).append(".fdataid = ").append(dataBaseUsingTableName)
					.append(".fdataid)");
			DB.executeBatch(dbRoute, String.valueOf(useRangeTable), useRegParamList);
			// 收集自己创建的基础资料
			useRangeTable = new StringBuffer();
			// Adds rows the org created itself. Only duplicates are checked here, so exclusions do
			// not hide an org's own data.
			useRangeTable.append(" insert into ").append(useRangeTableName).append(" (fdataid, fuseorgid)");
			useRangeTable.append(" SELECT fid AS fdataid, fcreateorgid AS fuseorgid FROM ").append(baseDataTableName)
					.append(" WHERE fcreateorgid = ? ");
			// 已经存在，直接忽略
			useRangeTable.append(" and not exists(select ").append(useRangeTableName).append(".fdataid from ")
					.append(useRangeTableName);
			useRangeTable.append(" where ").append(useRangeTableName).append(".fuseorgid = ? AND ")
					.append(baseDataTableName).append(".fid = ").append(useRangeTableName).append(".fdataid ) ");
			DB.executeBatch(dbRoute, String.valueOf(useRangeTable), selfParamList);
			/**
			 * 成功后一次性删除缓存
			 */
			BaseDataCtrlCache.cleanIsHasBaseDataUseRange(entity, orgIdList);
			/**
			 * 缓存使用组织注册表
			 */
			Map<String, String> baseDataUseRangeUnLoad = new HashMap<>(orgIdList.size());
			// The keys are entity + orgId, for example "bd_x" with org 100 gives "bd_x100". Each
			// is marked "true" after the cached flags are cleared.
			for (Long orgId : orgIdList) {
				// 存cachekey
				String key = entity + orgId;
				baseDataUseRangeUnLoad.put(key, "true");
			}
			BaseDataCtrlCache.updateBaseDataUseRangeBatch(baseDataUseRangeUnLoad);
		} catch (Exception e) {
			h.markRollback();
			logger.error("在读写分享环境，刷新基础资料使用范围可能有异常。暂不处理。", e);
		} finally {
			h.close();
			// Locks are released whether the transaction committed or rolled back.
			if (CollectionUtils.isNotEmpty(lockObjs)) {
				for (DLock dl : lockObjs) {
					dl.unlock();
				}
			}
		}
		// A copy is passed because the caller clears and reuses this list while the logging task
		// may still be queued. The log is written even after a rollback.
		addBatchLog(new ArrayList<>(orgIdList), entity);
	}

	private static void addBatchLog(List<Long> orgIdList, String entity) {
		// The time is taken at call time, not when the pool thread runs the task.
		Date opTime = new Date();
		BaseDataThreadPoolUtils.getBdCommonThreadPool().submit(() -> {
			// The task reads RequestContext.get() on the pool thread. submit is given the caller's
			// context as its second argument.
			RequestContext context = RequestContext.get();
			String opName = ResManager.loadKDString("清除缓存", "BaseDataOrgUseRangAdapter_0",
					"bos-mservice-bd", new Object[0]);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
			String appId = null != mainEntityType ? mainEntityType.getAppId() : null;
			List<AppLogInfo> logInfos = new ArrayList<>(orgIdList.size());
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", orgIdList) };
			// All org names are loaded in one cached call. An org missing from the result is
			// logged with an empty name.
			Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", filters);
			for (Long orgId : orgIdList) {
				AppLogInfo appLogInfo = new AppLogInfo();
				appLogInfo.setUserID(context.getCurrUserId());
				appLogInfo.setClientIP(context.getLoginIP());
				appLogInfo.setClientType(context.getClient());
				appLogInfo.setClientName(context.getClient());
				appLogInfo.setAccountId(context.getAccountId());
				appLogInfo.setTenantId(context.getTenantId());
				appLogInfo.setLanguage(context.getLang().name());
				appLogInfo.setOrgID(context.getOrgId());
				// 填业务相关信息
				appLogInfo.setOpTime(opTime);
				appLogInfo.setOpName(opName);
				appLogInfo.setBizObjID(entity);
				appLogInfo.setBizAppID(appId);
				DynamicObject org = orgMap.get(orgId);
				String orgName = null == org ? "" : org.getString("name");
				String opDescription = String.format(ResManager.loadKDString("清除缓存成功，组织：%1$s，实体：%2$s",
						"BaseDataOrgUseRangAdapter_1", "bos-mservice-bd", new Object[0]), orgName, entity);
				appLogInfo.setOpDescription(opDescription);
				logInfos.add(appLogInfo);
			}
			LogServiceHelper.addBatchLog(logInfos);
			return true;
		}, RequestContext.get());
	}

	public static QFilter getLookUpListFilter(String entityId, Long orgId, QFilter customFilter) {
		// Without an org or without control strategies, the caller's filter is returned unchanged
		// and may be null.
		if (orgId == null || orgId.equals(0L) || !BaseDataCtrlAdapter.checkBaseDataCtrl(entityId)) {
			return customFilter;
		}
		if (null == customFilter) {
			return getBaseDataFilter(entityId, orgId);
		}
		// Old-model entities combine the use-org filter with the custom filter. If the use-org
		// filter is null, the custom filter alone applies.
		if (!BaseDataCommonService.isNewModel(entityId)) {
			QFilter filter = getBaseDataFilter(entityId, orgId);
			if (null != filter) {
				return filter.and(customFilter);
			}
			return customFilter;
		}
		// New-model entities are resolved to concrete ids by running the custom filter under the
		// org's use range.
		DynamicObjectCollection coll = new BaseDataCommonService()
														.queryBaseData(entityId, orgId, customFilter, "id");
		// An empty id list gives a filter that matches nothing.
		if (coll.isEmpty()) {
			return new QFilter("id", "in", Collections.emptyList());
		}
		if (coll.size() == 1) {
			return new QFilter("id", "=", coll.get(0).getLong("id"));
		}
		// 当前ORM中最大的IN集合大小
		Integer maxSize = Integer.getInteger("orm.opt.in.maxsize", 500000);

		// If the id count exceeds the "orm.opt.in.maxsize" system property (default 500000), the
		// ids are dropped and the filter conditions are combined instead.
		if (maxSize < coll.size()) {
			QFilter filter = getBaseDataFilter(entityId, orgId);
			if (null != filter) {
				return filter.and(customFilter);
			}
			return customFilter;
		}
		// Otherwise the exact ids found are returned as an IN filter.
		List<Long> dataIds = new ArrayList<>(10);
		coll.forEach(v -> dataIds.add(v.getLong("id")));
		return new QFilter("id", "in", dataIds);
	}

	public static QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
		if(!BaseDataCtrlAdapter.checkBaseDataCtrl(entity)){
			//没有启用基础资料控制策略。无需过滤基础资料
			return null;
		}
		if(BaseDataCommonService.isNewModel(entity)) {
			return new BaseDataCommonService().getBaseDataProFilter(entity,orgId,property);
		}
		Set<Long> baseDataPropertySet = new HashSet<>();
		ORM orm = ORM.create();
		String temp = "";
		// Only "id" and "createorg" map to a column: fdataid or fcreateorgid. Any other value
		// leaves the column name empty.
		if ("id".equals(property)) {
			// id
			temp = "fdataid";
		} else if ("createorg".equals(property)) {
			// 组织
			temp = "fcreateorgid";
		}
		final String dbProperty = temp;
		// The blank object carries only the org as createorg, so the strategy lookup below can
		// resolve the strategy that applies to that org.
		DynamicObject dataInfo = orm.newDynamicObject(EntityMetadataCache.getDataEntityType(entity));
		DynamicObject createorg = orm.getById("bos_org", orgId);
		try {
			dataInfo.set("createorg", createorg);
		} catch (Exception e) {
			logger.error(e);
			return null;
		}

		DynamicObject bdctrlstrtgy = BaseDataCtrlAdapter.getCtrlStrategy(dataInfo);
		DynamicObject defaultCtrlStrtgy = BaseDataCtrlAdapter
				.getDefaultCtrlStrategy(dataInfo.getDataEntityType().getName());

		// When neither a specific nor a default strategy exists, the filter is built on the empty
		// set and matches nothing.
		if (bdctrlstrtgy == null && defaultCtrlStrtgy == null) {
			return new QFilter("id", "in", baseDataPropertySet);
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DBRoute dbRoute = DBRoute.of(entityType.getDBRouteKey());
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entity);
		// 基础资料主单表名称
		String baseDataTableName = dataInfo.getDataEntityType().getAlias();
		// 基础资料分配表名称
		String dataBaseUsingTableName = baseDataTableName + "UseReg";
		BillEntityType billEntityType = (BillEntityType)dataInfo.getDataEntityType();
		String billStatusKey = billEntityType.getBillStatus();
		StringBuilder sb = new StringBuilder();
		try {
			// The UNION ALL joins rows assigned to the org with main-table rows that are strategy
			// '5' (audited, when a status column exists) or created by the org. The OR sits
			// outside the parentheses.
			sb.append("select fdataid as fdataid ,fcreateorgid as fcreateorgid from ")
					.append(dataBaseUsingTableName).append(" where fuseorgid = ").append(orgId);
			sb.append(" UNION ALL ");
			sb.append("select fid as fdataid ,fcreateorgid as fcreateorgid from ").append(baseDataTableName)
					.append(" where (fctrlstrategy = '").append("5").append("'");
			if(StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
				String status = billEntityType.getProperty(billStatusKey).getAlias();
				sb.append(" and ").append(status).append(" = '").append(BillStatus.C.name()).append("'");
			}
			sb.append(" ) or  fcreateorgid = ").append(orgId);
			// Collecting into a Set removes duplicates that UNION ALL keeps.
			baseDataPropertySet = DB.query(dbRoute, sb.toString(), null, rs -> {
				Set<Long> set = new HashSet<Long>(10);
				while (rs.next()) {
					set.add(rs.getLong(dbProperty));
				}
				return set;
			});
			// 获取上级业务组织的基础资料来进行过滤
			if (ctrlview != null) {
				// Adds strategy '6' rows created by the org's superiors in the control view.
				Set<Long> parentOrgBaseDataIdSet = getParentOrgBaseData(orgId,
						ctrlview.getString("number"), dbRoute, baseDataTableName, dbProperty, billEntityType);
				baseDataPropertySet.addAll(parentOrgBaseDataIdSet);
			}
		} catch (Exception e) {
			// Errors are logged and then rethrown, unlike getBaseDataExc, which swallows them.
			logger.error(e);
			throw e;
		}
		return getBaseDataExc(orgId, property, baseDataPropertySet, dbProperty, dbRoute, baseDataTableName);
	}
	
	@Deprecated
	public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
		// New-model entities skip the cache and build the id filter directly.
		if(BaseDataCommonService.isNewModel(entity)) {
			// 升级后获取方法不变
			return getBaseDataProFilter(entity, orgId, "id");
		}
		QFilter baseDataIdsFilter = null;
		orgId = new BaseDataCommonService().getSupCtrlUnitIfIsUnCtrlUint(entity, orgId);
		// The cache key is the entity id followed by the resolved org id.
		String key = entity + orgId;
		String baseDataIdsFilterCache = BaseDataCtrlCache.getBaseDataFilter(key);
		// A loaded entry with data is deserialized. A loaded entry without data returns null. A
		// missing entry is computed and stored, and a null filter is stored as null.
		if (BaseDataCtrlCacheMrg.isLoaded(baseDataIdsFilterCache)) {
			if (BaseDataCtrlCacheMrg.isData(baseDataIdsFilterCache)) {
				try {
					baseDataIdsFilter = QFilter.fromSerializedString(baseDataIdsFilterCache);
				} catch (Exception e) {
					// An entry that cannot be deserialized is cleared and rebuilt through the
					// uncached path.
					BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), key);
					return getBaseDataIdInFilter(entity, orgId);
				}
			}
		} else {
			baseDataIdsFilter = getBaseDataProFilter(entity, orgId, "id");
			if (baseDataIdsFilter == null) {
				baseDataIdsFilterCache = null;
			} else {
				baseDataIdsFilterCache = baseDataIdsFilter.toSerializedString();
			}
			BaseDataCtrlCache.updateBaseDataFilter(key, baseDataIdsFilterCache);
		}
		return baseDataIdsFilter;
	}
	
	@Deprecated
	public static DynamicObject getBaseData(String entity, Long orgId, String number, String selectFields) {
		DynamicObject dataObj = null;
		BillEntityType billEntityType = (BillEntityType)EntityMetadataCache.getDataEntityType(entity);
		QFilter numberFilter = new QFilter(billEntityType.getBillNo(), "=", number);
		QFilter[] filters;
		// Comparing with 0L unboxes orgId. Zero means the number filter alone is used.
		if(orgId == 0L) {
			filters = new QFilter[] {numberFilter};
		}else {
			QFilter baseDataIdsFilter = getBaseDataProFilter(entity, orgId, "id");
			filters = new QFilter[] { baseDataIdsFilter , numberFilter};
		}
		DynamicObjectCollection doCol = QueryServiceHelper.query(entity, selectFields, filters);
		// When several rows share the number, the first one returned is used.
		if(doCol != null && doCol.size() > 0) {
			dataObj = doCol.get(0);
		}
		return dataObj;
	}

	private static QFilter getBaseDataExc(Long orgId, String property, Set<Long> baseDataPropertySet,
			final String dbProperty, DBRoute dbRoute, String tableName) {
		// 基础资料剔除表名称
		String excTableName = tableName + "Exc";
		try {
			// Reads the same column as the caller's set, so ids are subtracted for "id" and
			// creator orgs for "createorg".
			String sql = "select fdataid as fdataid ,fcreateorgid as fcreateorgid from " + excTableName
					+ " where FUseOrgID = " + orgId;
			Set<Long> baseDataOutIdSet = DB.query(dbRoute, sql, null, rs -> {
				Set<Long> set = new HashSet<Long>(16);
				while (rs.next()) {
					set.add(rs.getLong(dbProperty));
				}
				return set;
			});
			if (baseDataOutIdSet.size() > 0) {
				// For "createorg", one excluded row removes its creator org from the whole set.
				for (Long id : baseDataOutIdSet) {
					baseDataPropertySet.remove(id);
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}

		QFilter baseDataPropertyFilter = null;
		// Any property other than "id" or "createorg" returns a null filter.
		if ("id".equals(property)) {
			// id
			baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);
		} else if ("createorg".equals(property)) {
			// 组织
			baseDataPropertyFilter = new QFilter("entryentity.createorg", "in", baseDataPropertySet);
		}
		return baseDataPropertyFilter;
	}

	/**
	 * 获取上级组织创建的控制策略为6的基础资料
	 * 
	 * @param orgId
	 * @param viewId
	 * @param dbRoute
	 * @param dataTableName
	 * @param property
	 * @param billEntityType
	 * @return
	 */
	private static Set<Long> getParentOrgBaseData(long orgId, String viewId, DBRoute dbRoute, String dataTableName,
			String property, BillEntityType billEntityType) {
		List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewId, orgId);
		String billStatusKey = billEntityType.getBillStatus();
		// The main table's key column is fid, so "fdataid" is mapped to it. Other column names are
		// used as given.
		String dbProperty = "fdataid".equalsIgnoreCase(property) ? "fid" : property;

		// With no superiors there is nothing to add.
		if (superiorOrgs == null || superiorOrgs.size() == 0) {
			return new HashSet<>();
		} else {
			StringBuilder orgIdStr = new StringBuilder();
			// Builds a comma list and then trims the trailing comma, for example [1, 2] gives
			// "1,2" in the IN clause.
			for (Long id : superiorOrgs) {
				orgIdStr.append(id).append(',');

			}
			String sql = "select fid,fcreateorgid  from " + dataTableName + " where fcreateorgid in ( "
					+ orgIdStr.substring(0, orgIdStr.length() - 1) + ")";
			if(StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
				String status = billEntityType.getProperty(billStatusKey).getAlias();
				sql	= sql + " and " + status + " = '" + BillStatus.C.name() + "'";
			}
			// Only strategy '6' rows created by superiors are returned, audited when a status
			// column exists.
			sql = sql + " and fctrlstrategy = '6'";

			return DB.query(dbRoute, sql, null, rs -> {
				Set<Long> set = new HashSet<Long>(16);
				while (rs.next()) {
					set.add(rs.getLong(dbProperty));
				}
				return set;
			});
		}
	}

	private static boolean checkHasUseRangeData(DynamicObjectType dt, String tableName, Long orgId, String entity) {
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		// A top-1 probe. The result handler also stores the answer in the cache as a side effect.
		return DB.query(dbRoute," select top 1 fdataid from " + tableName + " where fuseorgid = ?",new Object[]{orgId},rs -> {
			boolean hasData = rs.next();
			BaseDataCtrlCache.updateIsHasBaseDataUseRange(entity, orgId, hasData);
			return hasData;
		});
	}

	private static boolean checkHasGlobalShareData(DynamicObjectType dt, String tableName, String entity) {
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		// An entity-wide probe for strategy '5' rows, with no status condition. The answer is
		// cached per entity.
		return DB.query(dbRoute," select top 1 fid from " + tableName + " where FCTRLSTRATEGY = '5'",new Object[]{},rs -> {
			boolean hasData = rs.next();
			BaseDataCtrlCache.updateHasGlobalShareData(entity, hasData);
			return hasData;
		});
	}
	
	private static boolean checkHasUseRangeDataBatch(DynamicObjectType dt, String tableName, List<Long> useOrgIds,
			String entity) {
		SqlBuilder builder = new SqlBuilder();
		// Grouping by org gives one row per org that has _U rows. The count itself is not read.
		builder.append("select fuseorgid,count(1) as dataNum from ").append(tableName);
		builder.append(" where ").appendIn("fuseorgid", new ArrayList<>(useOrgIds));
		builder.append(" group by fuseorgid");
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		Map<Long, Boolean> resultMap = DB.query(dbRoute, builder, rs -> {
			Map<Long, Boolean> result = new HashMap<>(useOrgIds.size());
			while (rs.next()) {
				Long useOrgId = rs.getLong("fuseorgid");
				result.put(useOrgId, Boolean.TRUE);
			}
			return result;
		});
		// When no org has rows, false is returned and nothing is cached, so the next call probes
		// again.
		if(resultMap.isEmpty()){
			return false;
		}
		Map<Long, Boolean> unLoadToCacheMap = new HashMap<>(resultMap.size());
		// Every requested org is cached explicitly. For orgs [1, 2, 3] with rows only for 2, the
		// cache gets {1: FALSE, 2: TRUE, 3: FALSE}.
		for(Long orgId : useOrgIds) {
			Boolean isLoad = null == resultMap.get(orgId) ? Boolean.FALSE : Boolean.TRUE;
			unLoadToCacheMap.put(orgId, isLoad);
		}
		BaseDataCtrlCache.updateIsHasBaseDataUseRangeBatch(entity, unLoadToCacheMap);
		return true;
	}

}
