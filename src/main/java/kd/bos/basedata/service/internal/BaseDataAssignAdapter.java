/*
 * Assigns base data records to organizations and answers whether records are already assigned. It
 * hands off to the new control model's services when BaseDataCommonService.isNewModel reports that
 * the entity uses that model, and otherwise works directly on the entity's tables. For the older
 * model, batchAssign gathers check failures from the control plugin and the extension service into
 * one map of data id to org id to message. It then writes use registrations and use ranges for
 * every record, and unAssign deletes the rows for the failed pairs, followed by cache clearing,
 * duplicate-range repair and automatic individual assignment. Old-model tables are named from the
 * entity alias: alias plus "UseReg" for registrations and alias plus "_U" for use ranges.
 */
package kd.bos.basedata.service.internal;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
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
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

@SdkInternal
public class BaseDataAssignAdapter {

	/**
	 * Used by the query methods to log a database failure before rethrowing it.
	 */
	private static Log logger = LogFactory.getLog(BaseDataAssignAdapter.class);

	/**
	 * 批量分配
	 * 
	 * @return 分配失败的数据及组织对应的错误信息
	 */
	public static Map<Long, Map<Long, String>> batchAssign(String entity, Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
		// An empty id list on either side returns an empty map before any lookup, so a missing
		// control view goes unreported in that case.
		if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(orgIds)) {
			return new HashMap<>(0);
		}
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		// The control view is needed because its primary key later selects the direct subordinates
		// of the target organizations.
		if (null == ctrlView) {
			throw new NullPointerException(
					String.format(ResManager.loadKDString("无法找到%s对应的控制视图", "BaseDataAssignAdapter_0", "bos-mservice-bd", new Object[0]), entity));
		}

		// 新的基础资料控制模型
		if (BaseDataCommonService.isNewModel(entity)) {
			// In the new model the service does the whole assignment, and its result is logged and
			// returned unchanged, skipping every old-model step below.
			BaseDataAssignService service = new BaseDataAssignService(entity);
			
			Map<Long, Map<Long,String>> assignResMap = service.batchAssignAdapter(assignOrgId, dataIds, orgIds);
			
			BDCtrlLogHelper.saveAssignLogNoSource(entity, assignOrgId, dataIds, orgIds, assignResMap, null);	
			return assignResMap;
		}

		// 保存使用登记和使用范围
		String masterIdProp = BaseDataServiceHelper.getMasterIdPropName(entity);
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("id", "in", dataIds);
		// Only ids that match a row are processed; if none match, the method returns an empty map
		// without running any checks.
		DynamicObjectCollection col = ORM.create().query(entity, "id, " + masterIdProp + ", createorg, org, ctrlstrategy", filters);
		if (CollectionUtils.isEmpty(col)) {
			return new HashMap<>(0);
		}
		
		// Holds failures as data id -> (org id -> message); each merge below adds to it, and a
		// later message for the same pair replaces the earlier one.
		Map<Long, Map<Long,String>> assignCheckResMap = new HashMap<>(16);
		// 分配检查
		IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataCtrlAdapter.getBaseDataCtrlPlugin(entity);
		if (baseDataCtrlPlugin != null) {
			mergeErrorInformation(assignCheckResMap, baseDataCtrlPlugin.assignCheckWithDetail(dataIds, orgIds));
			// 新方法未实现
			if (assignCheckResMap.size() == 0) {
				// The detailed check filled nothing, so the plain assignCheck result is converted
				// instead, giving each failed org one generic message.
				convertMapWithErrorMsg(dataIds, orgIds, assignCheckResMap, baseDataCtrlPlugin);
			}
		}
		// 拓展业务校验
		IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entity);
		// Extension errors are merged even when assignment goes on; when isExecute is false, the
		// method returns the errors gathered so far and writes nothing.
		ExtActionInfo extActionInfo = ext.handleBeforeAssign(entity, assignOrgId, dataIds, orgIds);
		mergeErrorInformation(assignCheckResMap, extActionInfo.getData());
		if (!extActionInfo.isExecute()) {
			return assignCheckResMap;
		}

		// 查询校验不通过的数据在对应组织下已有的使用登记
		Map<String, Map<String, Long>> allFailUseRegMap = new HashMap<>(16);
		// This lookup runs before any registration is written; unAssign later skips deleting any
		// pair whose key is found in allFailUseRegMap.
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(assignCheckResMap)) {
			Set<Long> failOrgIds = new HashSet<>(16);
			assignCheckResMap.values().forEach(map -> {
				failOrgIds.addAll(map.keySet());
			});
			BaseDataOrgRelationAdapter.getUseReg(entity, assignCheckResMap.keySet(), failOrgIds, new HashMap<>(failOrgIds.size()),
					allFailUseRegMap);
		}
		
		Set<Long> masterIds = new HashSet<>(col.size());
		String ctrlStrategy;
		Map<String, List<DynamicObject>> dataMap = new HashMap<>(16);
		for (DynamicObject data : col) {
			// Groups records by control strategy and creating org, so strategy "1" with creating
			// org 100 gives key "1_100", and each group is saved with one call that shares those
			// values.
			String key = data.getString("ctrlstrategy") + "_" + BaseDataCtrlAdapter.getBaseDataCreateOrgId(data);
			dataMap.computeIfAbsent(key, k -> new ArrayList<>(10)).add(data);
			masterIds.add(data.getLong(masterIdProp));
		}
		// Set when any group has strategy "1"; only then are the range cache cleared and duplicate
		// ranges repaired below.
		boolean hasCtrlStrategyOne = false;
		for (List<DynamicObject> values : dataMap.values()) {
			DynamicObject data = values.get(0);
			ctrlStrategy = data.getString("ctrlstrategy");
			hasCtrlStrategyOne |= "1".equals(ctrlStrategy);
			Long createOrgId = data.getLong("createorg");
			List<Long> tempDataIds = new ArrayList<>(16);
			values.forEach(v -> {
				tempDataIds.add((Long) v.getPkValue());
			});
			// Registrations and ranges are written for every target org, including those that
			// failed checks; unAssign removes the failed pairs afterwards.
			BaseDataOrgRelationAdapter.saveBaseDataUseReg(entity, tempDataIds, createOrgId, createOrgId, orgIds, ctrlStrategy, true, assignOrgId);
			BaseDataOrgRelationAdapter.saveBaseDataUseRange(entity, tempDataIds, orgIds);
		}
		
		// 提前缓存直接下属
		Map<Long, List<Long>> subordinateOrgsMap = BaseDataCtrlAdapter.getDirectSubordinateOrgList((Long) ctrlView.getPkValue(), orgIds);
		// 删除校验不通过的使用登记和使用范围
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(assignCheckResMap)) {
			// unAssign also deletes rows under each failed org's direct subordinates, so the
			// subordinate map is fetched once and shared with the strategy "1" block below.
			unAssign(entity, assignCheckResMap, subordinateOrgsMap, allFailUseRegMap);
		}
		
		if (hasCtrlStrategyOne) {
			// Expands the target orgs with their direct subordinates, so orgs [10, 20] with 10 ->
			// [11, 12] give {10, 11, 12, 20}.
			Set<Long> allOrgSet = new HashSet<>(orgIds);
			for (Long orgId : orgIds) {
				List<Long> subordinateOrgList = subordinateOrgsMap.get(orgId);
				if (!CollectionUtils.isEmpty(subordinateOrgList)) {
					allOrgSet.addAll(subordinateOrgList);
				}
			}
			// 清除缓存
			BaseDataCtrlCache.cleanIsHasBaseDataUseRange(entity, allOrgSet);
			// 业务组织：分配完数据之后需要检查分配后业务组织下是否有相同属性的数据，即相同的使用范围
			if (!BaseDataBusinessServiceUtils.isEnableVersion(entity)) {
				BaseDataRepairService repair = new BaseDataRepairService();
				// Repair covers only the master ids of the processed records within the expanded
				// org set.
				repair.repairDupUseRang(entity, new ArrayList<>(allOrgSet), new ArrayList<>(masterIds));
			}
		}
		// 清除缓存
		BaseDataCtrlCache.clearBaseDataFilter(entity, new HashSet<>(orgIds));
		// 非明细控制策略下，是否需要自动单独分配到组织
		if (TreeBaseDataCommonService.isAssignUnDetail(entity) && !BaseDataBusinessServiceUtils.isEnableVersion(entity)) {
			// Inverts the failures to org id -> data ids, so {1: {10: msg, 20: msg}} becomes {10:
			// {1}, 20: {1}}, which is the form autoIndividualOnOriginalModel takes.
			Map<Long, Set<Long>> unableAssignMap = new HashMap<>(assignCheckResMap.size());
			if (!kd.bos.orm.util.CollectionUtils.isEmpty(assignCheckResMap)) {
				for (Map.Entry<Long, Map<Long, String>> entry : assignCheckResMap.entrySet()) {
					Long dataId = entry.getKey();
					Set<Long> failOrgIds = entry.getValue().keySet();
					failOrgIds.forEach(failOrgId -> {
						unableAssignMap.computeIfAbsent(failOrgId, k -> new HashSet<>(16)).add(dataId);
					});
				}
			}
			AssignService as = new AssignService(entity);
			as.autoIndividualOnOriginalModel(assignOrgId, dataIds, new HashSet<>(orgIds), unableAssignMap);
		}
		// 拓展业务实现
		extActionInfo = ext.handleAfterAssign(entity, assignOrgId, dataIds, orgIds);
		// After-assign extension errors go into the same map, so both the log and the return value
		// include them alongside the check failures.
		mergeErrorInformation(assignCheckResMap, extActionInfo.getData());
		
		// The log is written from the final map, after all merges.
		BDCtrlLogHelper.saveAssignLogNoSource(entity, assignOrgId, dataIds, orgIds, assignCheckResMap, null);
		
		return assignCheckResMap;
	}

	/**
	 * Skips entries whose message map is null; for the rest, messages are added into the per-data
	 * map and replace any earlier message for the same org.
	 */
	private static void mergeErrorInformation(Map<Long, Map<Long, String>> assignCheckResMap, Map<Long, Map<Long, String>> data) {
		for (Map.Entry<Long, Map<Long, String>> entry : data.entrySet()) {
			Map<Long, String> orgMsg = entry.getValue();
			if (null != orgMsg) {
				assignCheckResMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16)).putAll(orgMsg);
			}
		}
	}

	/**
	 * Turns the plain check result, data id -> failed org ids, into message form with one fixed
	 * text per org; put replaces any map already stored for that data id, while
	 * mergeErrorInformation adds to it.
	 */
	private static void convertMapWithErrorMsg(List<Long> dataIds, List<Long> orgIds,
			Map<Long, Map<Long, String>> assignCheckResMap, IBaseDataCtrlPlugin baseDataCtrlPlugin) {
		Map<Long, List<Long>> assignCheckRes = baseDataCtrlPlugin.assignCheck(dataIds, orgIds);
		// A null or empty result leaves the map unchanged.
		if (null != assignCheckRes && !assignCheckRes.isEmpty()) {
			for (Map.Entry<Long, List<Long>> entry : assignCheckRes.entrySet()) {
				List<Long> tempOrgs = entry.getValue();
				Map<Long, String> tempErrMsgMap = new HashMap<>(tempOrgs.size());
				for (Long tempOrg : tempOrgs) {
					tempErrMsgMap.put(tempOrg,
							ResManager.loadKDString("业务分配校验不通过。", "BaseDataAssignAdapter_1", "bos-mservice-bd", new Object[0]));
				}
				Long key = entry.getKey();
				assignCheckResMap.put(key, tempErrMsgMap);
			}
		}
	}

	/**
	 * 删除不可分配数据的使用登记和使用范围
	 */
	private static void unAssign(String entityId, Map<Long, Map<Long, String>> assignCheckResMap, Map<Long, List<Long>> subordinateOrgsMap,
			Map<String,Map<String,Long>> allUseRegMap) {
		// 需要删除的数据
		List<Object[]> paramsList = new ArrayList<>();
		// Builds (org id, data id) parameter pairs for both delete statements; a pair is skipped
		// when allUseRegMap holds its key, which is the org id and data id joined as text, so org
		// 12 with data 345 gives "12345".
		for (Map.Entry<Long, Map<Long, String>> entry : assignCheckResMap.entrySet()) {
			Long dataId = entry.getKey();
			Set<Long> orgs = entry.getValue().keySet();
			for (Long orgId : orgs) {
				if (null == allUseRegMap.get(orgId+""+dataId)) {
					paramsList.add(new Object[] {
						orgId,dataId
					});
				}
				// Each failed org's direct subordinates get a pair with the same data id, so rows
				// written for them are removed as well.
				List<Long> subordinateOrgs = subordinateOrgsMap.get(orgId);
				if (CollectionUtils.isEmpty(subordinateOrgs)) {
					continue;
				}
				for (Long subOrgId : subordinateOrgs) {
					if (null == allUseRegMap.get(orgId+""+dataId)) {
						paramsList.add(new Object[] {
							subOrgId,dataId
						});
					}
				}
			}
		}
		
		// The cast throws ClassCastException for an entity whose metadata is not a BillEntityType.
		BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityId);
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		String baseDataTableName = dt.getAlias();
		// Registration and range table names come from the entity alias, so an alias of T gives
		// TUseReg and T_U.
		String dataBaseUsingTableName = baseDataTableName + "UseReg";
		String baseDataUseRangeTableName = baseDataTableName + "_U";	
        String deleteUseReg = " delete from " + dataBaseUsingTableName+ " where fuseorgid = ? and fdataid = ? ";
        String deleteUseRange = " delete from " + baseDataUseRangeTableName + " where fuseorgid = ? and fdataid = ? ";
        // Both batch deletes share one required transaction, which a failure rolls back, so the
        // use registration and the use range stay in step for each (org, data) pair.
        try(TXHandle h = TX.beginRequired()){
        	try {
        		// With no pairs, no statement runs and the transaction closes without doing any
        		// work.
        		if (CollectionUtils.isNotEmpty(paramsList)) {
        			DB.executeBatch(dbRoute, deleteUseReg, paramsList);
        			DB.executeBatch(dbRoute, deleteUseRange, paramsList);
        		}
        	} catch (Exception e) {
        		h.markRollback();
        		throw e;
        	}
        }
	}

	/**
	 * 获取单个数据，分配到组织时，使用登记（使用范围）会产生的组织集
	 * 
	 * @param dataInfo      数据信息
	 * @param orgId         分配到哪个组织
	 * @param createOrgId   数据创建组织
	 * @return 目标组织
	 */
	public static List<Long> getAssignUseOrgSet(DynamicObject dataInfo, Long orgId, Long createOrgId) {
		// orgId always comes first, and the list is not deduplicated, so a creating org or
		// subordinate equal to orgId appears twice.
		List<Long> useOrgSet = new ArrayList<>();
		useOrgSet.add(orgId);

		String strategy = dataInfo.getString("ctrlstrategy");
		// Strategies "1" and "2" add the creating org and every direct subordinate of orgId in the
		// entity's control view; "3" and "4" add only the creating org; any other value returns
		// just orgId.
		if ("1".equals(strategy) || "2".equals(strategy)) {
			// 创建组织可能为空
			if (createOrgId != null) {
				useOrgSet.add(createOrgId);
			}
			
			String entityId = dataInfo.getDataEntityType().getName();
			DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
			// Unlike batchAssign, a missing control view is reported here as a KDBizException.
			if (null == ctrlView) {
				throw new KDBizException(String.format(ResManager.loadKDString("无法找到%s对应的控制视图",
						"BaseDataAssignAdapter_0", "bos-mservice-bd", new Object[0]), entityId));
			}
			List<Long> subordinateOrgList = BaseDataCtrlAdapter.getDirectSubordinateOrgList((Long) ctrlView.getPkValue(), orgId);
			// 所有直接下级组织
			useOrgSet.addAll(subordinateOrgList);
		} else if ("3".equals(strategy) || "4".equals(strategy)) {
			// 创建组织可能为空
			if (createOrgId != null) {
				useOrgSet.add(createOrgId);
			}
		}
		return useOrgSet;
	}

	/**
	 * 获取单个数据，分配到组织时，可分配组织的范围
	 * 
	 * @param srcOrgId   源组织
	 * @param ctrlType   控制类型
	 * @param orgViewId  控制视图
	 * @return 目标组织id集合
	 */
	public static List<Long> getAssignDesOrgList(Long srcOrgId, String ctrlType, Long orgViewId) {
		List<Long> result = new ArrayList<>(10);
		List<QFilter> filters = new ArrayList<>(3);
		filters.add(new QFilter("view", "=", orgViewId));

		// "1" selects control-unit children of srcOrgId in the view, "2" all control units except
		// srcOrgId, "3" all children, and "4" every org except srcOrgId; any other value leaves
		// the list empty.
		if ("1".equals(ctrlType)) {
			filters.add(new QFilter("parent", "=", srcOrgId));
			filters.add(new QFilter("isctrlunit", "=", true));
			result = queryDesOrgList(filters.toArray(new QFilter[0]));
		} else if ("2".equals(ctrlType)) {
			filters.add(new QFilter("isctrlunit", "=", true));
			filters.add(new QFilter("org", "!=", srcOrgId));
			result = queryDesOrgList(filters.toArray(new QFilter[0]));
		} else if ("3".equals(ctrlType)) {
			filters.add(new QFilter("parent", "=", srcOrgId));
			result = queryDesOrgList(filters.toArray(new QFilter[0]));
		} else if ("4".equals(ctrlType)) {
			filters.add(new QFilter("org", "!=", srcOrgId));
			result = queryDesOrgList(filters.toArray(new QFilter[0]));
		}
		// Long makes this List.remove(Object), which drops only the first occurrence of srcOrgId,
		// not an index.
		result.remove(srcOrgId);

		return result;
	}

	private static List<Long> queryDesOrgList(QFilter[] filters) {
		List<Long> result = new ArrayList<>(10);
		String selectFields = "id,org.id";
		// Reads rows from bos_org_structure and returns their org ids in query order; a null or
		// empty result gives an empty list.
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
		if (coll == null || coll.size() == 0) {
			return result;
		}
		for (DynamicObject org : coll) {
			result.add(org.getLong("org.id"));
		}
		return result;
	}

	/**
	 * 判断数据在某组织下是否存在创建组织以外的使用登记
	 */
	public static boolean isAlreadyAssign(String entity, Object pkId, Long useOrgId) {
		if (BaseDataCommonService.isNewModel(entity)) {
			return new BaseDataAssignService(entity).isAssignData(Long.valueOf(pkId.toString()), useOrgId);
		}
		// In the old model, any UseReg row for the data at useOrgId whose creating org differs
		// from useOrgId counts; ResultSet::next returns true as soon as one row exists.
		IDataEntityType dataEntityType = ORM.create().getDataEntityType(entity);
		String baseDataTableName = dataEntityType.getAlias();
		String dbRouteKey = dataEntityType.getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		String regTableName = baseDataTableName + "UseReg";
		String countUseRegSql = "select FDataID from " + regTableName
				+ " where FDataID = ? and fuseorgid = ? and fcreateorgid <> ?";
		// useOrgId is bound twice, once as the use org and once for the creating-org inequality.
		Object[] params = { pkId, useOrgId, useOrgId };
		return DB.query(dbRoute, countUseRegSql, params, ResultSet::next);
	}

	/**
	 * 判断数据在使用登记中是否存在属于其他组织的分配数据
	 */
	public static boolean isHasAssignData(String entity, Object dataId) {
		if (BaseDataCommonService.isNewModel(entity)) {
			return new BaseDataAssignService(entity).isHasAssignData(Long.valueOf(dataId.toString()));
		}
		IDataEntityType dataEntityType = ORM.create().getDataEntityType(entity);
		String baseDataTableName = dataEntityType.getAlias();
		DBRoute dbRoute = DBRoute.of(dataEntityType.getDBRouteKey());
		String regTableName = baseDataTableName + "UseReg";
		try {
			// Counts only rows flagged fisassign = '1' whose use org differs from their own
			// creating org, across all orgs.
			String countUseRegSql = "select FDataID from " + regTableName
					+ " where FDataID = ? and fisassign = '1' and fuseorgid <> fcreateorgid ";
			Object[] params = { dataId };
			return DB.query(dbRoute, countUseRegSql, params, ResultSet::next);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
	}

	/**
	 * 判断基础资料数据是否存在分配
	 * 
	 * @param entityNumber 基础资料标识
	 * @param dataIds      需要判断的数据 id
	 * @return 已经存在分配的id集合
	 */
	public static List<Long> checkHasAssignData(String entityNumber, List<Long> dataIds) {
		// A blank entity number or a null or empty id list returns an empty list without querying.
		if (StringUtils.isEmpty(entityNumber) || dataIds == null || dataIds.size() == 0) {
			return new ArrayList<>(0);
		}

		if (BaseDataCommonService.isNewModel(entityNumber)) {
			return new AssignQueryService(entityNumber).checkHasAssignData(new HashSet<>(dataIds));
		}

		IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
		String baseDataTableName = dt.getAlias();
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		String useRegTableName = baseDataTableName + "UseReg";

		try {
			// appendIn builds the FDataID IN condition from these ids.
			List<Object> params = new ArrayList<>(dataIds);

			SqlBuilder countUseRegSql = new SqlBuilder();
			countUseRegSql.append(" select FDataID from ", new Object[0]);
			countUseRegSql.append(useRegTableName, new Object[0]);
			countUseRegSql.append(" where fisassign = '1' and ", new Object[0]);
			countUseRegSql.appendIn("FDataID", params);

			// Runs inside a required transaction scope; each matching row adds its FDataID, so an
			// id with several assigned rows appears more than once.
			try (TXHandle h = TX.required()) {
				return DB.query(dbRoute, countUseRegSql, rs -> {
					List<Long> dataList = new ArrayList<>(16);
					while (rs.next()) {
						dataList.add(rs.getLong("FDataID"));
					}
					return dataList;
				});
			}
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
	}

	/**
	 * 生成使用登记，分配数据生效
	 */
	@Deprecated
	public static void baseDataAssignHandler(DynamicObject dataInfo, Long orgId, Long createOrgId) {
		// A null record is ignored.
		if (dataInfo == null) {
			return;
		}
		String entityId = dataInfo.getDataEntityType().getName();
		// In the new model, the service builds the control data for the record, and no use
		// registration is written here.
		if (BaseDataCommonService.isNewModel(entityId)) {
			BaseDataCommonService service = new BaseDataCommonService();
			try {
				// A failure is logged and rethrown, so the caller learns that the data has no
				// control information.
				service.handleNewCtrlData(new DynamicObject[] { dataInfo });
			} catch (Exception e) {
				logger.error("保存数据时，生成位图信息失败，数据不可用", e);
				throw e;
			}
			return;
		}

		String strategy = dataInfo.getString("ctrlstrategy");
		// 目标使用组织
		List<Long> useOrgSet = getAssignUseOrgSet(dataInfo, orgId, createOrgId);
		String orgField = "org";
		if (useOrgSet.size() > 0) {
			// Reads the admin org from the org field whether it holds a loaded object or a bare
			// id; any other value leaves it at 0.
			Long adminOrgId = 0l;
			if (dataInfo.get(orgField) instanceof DynamicObject) {
				adminOrgId = (Long) ((DynamicObject) dataInfo.get(orgField)).getPkValue();
			} else if (dataInfo.get(orgField) instanceof Long) {
				adminOrgId = dataInfo.getLong(orgField);
			}
			List<Long> dataIds = new ArrayList<>(1);
			dataIds.add((Long) dataInfo.getPkValue());
			
			// 保存使用登记
			BaseDataOrgRelationAdapter.saveBaseDataUseReg(entityId, dataIds, createOrgId, adminOrgId, useOrgSet,
					strategy, true);
		}
	}
}
