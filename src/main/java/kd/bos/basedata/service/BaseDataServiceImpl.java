/*
 * Serves base data control operations: most public methods pass their arguments straight to
 * internal adapters or to a service object created for that call, and return that result
 * unchanged. The class runs a few queries of its own: exchange rate lookup with a
 * direct-then-inverse fallback, a work calendar lookup that can climb to a single superior org, a
 * cached lookup of the org property an operation is verified against, accounting system lookups,
 * and filters for controlled assistant data built from org views and type hierarchies. Shared
 * state is limited to static constants, a fixed list of entity numbers, and caches in
 * BaseDataCtrlCache and BaseDataCtrlCacheMrg, which getVerifyOrgPropertyName and
 * clearBaseDataFilterCache read or reset. No call order is required between methods, since each
 * builds its own ORM, query or service instance.
 */
package kd.bos.basedata.service;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.basedata.query.BasedataGroupManager;
import kd.bos.basedata.service.internal.BaseDataAddAdapter;
import kd.bos.basedata.service.internal.BaseDataAssignAdapter;
import kd.bos.basedata.service.internal.BaseDataCtrlAdapter;
import kd.bos.basedata.service.internal.BaseDataDeleteAdapter;
import kd.bos.basedata.service.internal.BaseDataDrmAdapter;
import kd.bos.basedata.service.internal.BaseDataOrgRelationAdapter;
import kd.bos.basedata.service.internal.BaseDataOrgUseRangAdapter;
import kd.bos.basedata.service.internal.ChangeCtrlStrategyAdapter;
import kd.bos.basedata.service.internal.IndividualizeAdapter;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.bd.service.ChangeManageRightService;
import kd.bos.bd.service.IndividualizeService;
import kd.bos.bd.service.internal.BaseDataSupplementService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "BaseDataServiceImpl")
public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService{

	/**
	 * Used by the two assistant data filter builders and by isEnableNameVersion to record
	 * exceptions they catch instead of throwing.
	 */
	private static Log logger = LogFactory
			.getLog(BaseDataServiceImpl.class);

	public static final String DEFAULTCTRLSTRATEGY_ENTITYID = "bd_bddefctrlstrtgy";

	public static final String BDCTRLSTRTGY_ENTITYID = "bd_bdctrlstrtgy";

	public static final String ORG_ENTITYID = "bos_org";

	public static final String ORGBIZ_ENTITYID = "bos_org_biz";

	/**
	 * Values of a strategy entry's managestrategy field as read by getManageOrg: "2" takes the
	 * managing org from the data's createorg, and "1" takes it from the strategy's cu.
	 */
	public static final String MANAGESTRATEGY_CREATEORG = "2";

	public static final String MANAGESTRATEGY_CU = "1";

	public static final String CTRLTYPE_ASSIGN = "D";

	public static final String CTRLTYPE_SHARE = "S";

	public static final String CTRLSTRATEGY_CU_ASSIGN = "1";

	public static final String CTRLSTRATEGY_CU_FREE_ASSIGN = "2";

	public static final String CTRLSTRATEGY_OU_ASSIGN = "3";

	public static final String CTRLSTRATEGY_OU_FREE_ASSIGN = "4";

	public static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";

	public static final String CTRLSTRATEGY_CU_SHARE = "6";

	public static final String CTRLSTRATEGY_PRIVATE = "7";

	public static final String BASEDATAUSEREGSUFFIX = "UseReg";

	public static final String BASEDATAEXCSUFFIX = "Exc";

	public static final String BASEDATAUSERANGESUFFIX = "_U";

	public static final String ENTITYID_EXCHANGERATE = "bd_exrate_tree";

	public static final String ENTITYID_WORKCALENDAR = "bd_workcalendar";

	public static final String ENTITYID_ENTITYOPORGVIEW = "bd_entityoporgview";

	public static final String ENTITYID_ENTITYMETA = "bos_entitymeta";

	public static final String ENTITYID_BASEDATAVIEW = "bd_basedataview";

	public static final String BOS_USER_ENTITYID = "bos_user";

	/**
	 * Modes for the five-argument getExchangeRate: "1" reads excval from the matched row, and "2"
	 * reads indirectexrate from it.
	 */
	public static final String EXRATE_CONVERT_MODE_DIRECT = "1";

	public static final String EXRATE_CONVERT_MODE_INDIRECT = "2";

	public static final String BD_ACCOUNTINGSYS = "bd_accountingsys";

	public static final String BD_ACCOUNTINGSYS_BASE = "bd_accountingsys_base";

	public static final String BD_ACCOUNTINGSYSVIEWSCH = "bd_accountingsysviewsch";

	public static final String DATA_STATUS = "status";

	public static final String DATA_STATUS_A = "A";

	public static final String DATA_STATUS_B = "B";

	public static final String DATA_STATUS_C = "C";

	private static final String ORG_ENTITY = "bos_org";

	public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

	private static final String QUERY_PERM = "47150e89000000ac";

	/**
	 * Filled once in the static block below and read only by isNoneCustomEntity.
	 */
	private static final List<String> noneCustomEntityList = new ArrayList<>(10);

	static {
		noneCustomEntityList.add("bd_material");
		noneCustomEntityList.add("ap_payproperty");
		noneCustomEntityList.add("ar_payproperty");
	}

	/**
	 * Tries the stored direct rate first, and swaps the currencies to read the opposite pair's
	 * indirect rate only when that gives null. Example: source 1 and target 2 first query rows
	 * with orgcur 1 and cur 2 in mode "1"; if that yields null, they query orgcur 2 and cur 1 in
	 * mode "2". The result is null when neither pair has an enabled row effective on or before the
	 * date.
	 */
	public static BigDecimal getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
		BigDecimal exchangeRate = null;

		exchangeRate = getExchangeRate(exchangeTableID, sourceCurrencyID, targetCurrencyID, BaseDataServiceImpl.EXRATE_CONVERT_MODE_DIRECT, date);

		if (exchangeRate != null) {
			return exchangeRate;
		}
		exchangeRate = getExchangeRate(exchangeTableID, targetCurrencyID, sourceCurrencyID, BaseDataServiceImpl.EXRATE_CONVERT_MODE_INDIRECT, date);

		return exchangeRate;
	}

	/**
	 * Takes the single newest matching row by effectdate, so when several rates are effective
	 * before the date the latest one wins. A null date drops the date bound and picks the newest
	 * enabled row overall.
	 */
	public static BigDecimal getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, String convertMode, Date date) {
		BigDecimal exchangeRate = null;
		ORM orm = ORM.create();
		List<QFilter> filterList = new ArrayList();
		QFilter exchangeTableFilter = new QFilter("exctable", "=", exchangeTableID);
		filterList.add(exchangeTableFilter);
		QFilter sourceCurrencyFilter = new QFilter("orgcur", "=", sourceCurrencyID);
		filterList.add(sourceCurrencyFilter);
		QFilter targetCurrencyFilter = new QFilter("cur", "=", targetCurrencyID);
		filterList.add(targetCurrencyFilter);
		// Only enabled rate rows count, and the value is passed as the character '1'.
		QFilter targetEnableFilter = new QFilter("enable", "=", '1');
		filterList.add(targetEnableFilter);
		if (date != null) {
			QFilter dateFilter = new QFilter("effectdate", "<=", date);
			filterList.add(dateFilter);
		}
		String selectFields = "id,excval,indirectexrate";
		String orderBys = "effectdate desc";
		int top = 1;
		QFilter[] filters = new QFilter[filterList.size()];
		for (int i = 0; i < filterList.size(); i++) {
			filters[i] = filterList.get(i);
		}
		List<DynamicObject> list = orm.query("bd_exrate_tree", selectFields, filters, orderBys, top);
		if ((list != null) && (list.size() > 0)) {
			DynamicObject exchangeRateInfo = list.get(0);
			// Any other mode falls through and returns null.
			switch (convertMode) {
			case EXRATE_CONVERT_MODE_DIRECT:
				exchangeRate = exchangeRateInfo.getBigDecimal("excval");
				break;
			case EXRATE_CONVERT_MODE_INDIRECT:
				exchangeRate = exchangeRateInfo.getBigDecimal("indirectexrate");
				break;
			}

		}

		return exchangeRate;
	}

	/**
	 * A fresh BasedataGroupManager handles each group deletion and tree move, so no state is kept
	 * between calls.
	 */
	public IOperationResult deleteFormGroup(Object[] ids, GroupProp prop) {
		BasedataGroupManager manager = new BasedataGroupManager();
		return manager.deleteFormGroup(ids, prop);
	}

	public boolean treeNodeUpdate(Object currentId, Object newParentId, GroupProp prop) {
		BasedataGroupManager manager = new BasedataGroupManager();
		return manager.treeNodeUpdate(currentId, newParentId, prop);
	}

	/**
	 * Returns the first calendar created by the org, ordered by its earliest work date. If the org
	 * has none and OrgServiceHelper reports exactly one superior, the method recurses into that
	 * superior. The search therefore climbs until a calendar is found, or until an org has zero or
	 * several superiors, in which case null is returned.
	 */
	public DynamicObject getWorkCalendar(Long orgId) {
		DynamicObject workCalendar = null;
		ORM orm = ORM.create();
		QFilter orgIdFilter = new QFilter("createorg", "=", orgId);
		String selectFields = "*, dateentry.*";
		String orderBys = "dateentry.workdate asc";
		int top = 1;
		QFilter[] filters = { orgIdFilter };
		List<DynamicObject> list = orm.query("bd_workcalendar", selectFields, filters, orderBys, top);
		if ((list != null) && (list.size() > 0)) {
			workCalendar = list.get(0);
		} else {
			List<Long> superiorOrgs = OrgServiceHelper.getSuperiorOrgs(orgId);
			if ((superiorOrgs != null) && (superiorOrgs.size() == 1)) {
				return getWorkCalendar(superiorOrgs.get(0));
			}
		}

		return workCalendar;
	}

	/**
	 * Unlike the single-argument overload, this one does not fall back to superior orgs; it
	 * returns null when the org's calendar has no work date between the two days, inclusive. Both
	 * dates must be non-null because they are cloned.
	 */
	public DynamicObject getWorkCalendar(Long orgId, Date startDate, Date endDate) {
		DynamicObject workCalendar = null;
		// Works on clones so the caller's Date objects are not altered. Hours, minutes, seconds and
		// milliseconds are zeroed so the bounds compare by day.
		startDate = (Date) startDate.clone();
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
		// Removes the leftover milliseconds; floorMod keeps the remainder non-negative even for
		// times before the epoch. Example: a time ending in 123 ms has 123 subtracted, leaving an
		// exact midnight.
		startDate.setTime(startDate.getTime() - Math.floorMod(startDate.getTime(), 1000L));
		endDate = (Date) endDate.clone();
		endDate.setHours(0);
		endDate.setMinutes(0);
		endDate.setSeconds(0);
		endDate.setTime(endDate.getTime() - Math.floorMod(endDate.getTime(), 1000L));
		ORM orm = ORM.create();
		QFilter orgIdFilter = new QFilter("createorg.id", "=", orgId);
		QFilter startDateFilter = new QFilter("dateentry.workdate", ">=", startDate);
		QFilter endDateFilter = new QFilter("dateentry.workdate", "<=", endDate);
		String selectFields = "*, dateentry.*";
		String orderBys = "dateentry.workdate asc";
		int top = 1;
		QFilter[] filters = { orgIdFilter, startDateFilter, endDateFilter };
		List<DynamicObject> list = orm.query("bd_workcalendar", selectFields, filters, orderBys, top);
		if ((list != null) && (list.size() > 0)) {
			workCalendar = list.get(0);
		}

		return workCalendar;
	}

	/**
	 * Resolves which org property an operation on an entity is verified against, cached under
	 * entity and operation, e.g. "bd_material_save". The bd_entityoporgview configuration is
	 * checked first. When the entity has no configuration, its parent in bos_entitymeta is
	 * resolved recursively and that answer is also cached under the child's key. The marker
	 * DATA_LOADED is cached for an entity with no parent, so later calls return null without
	 * querying.
	 */
	public String getVerifyOrgPropertyName(String entityType, String operationKey) {
		String orgPropertyName = "";

		String key = entityType + "_" + operationKey;

		orgPropertyName = BaseDataCtrlCache.getVerifyOrgProperty(key);
		// A cached empty string is not treated as a hit, so a result stored as empty is queried
		// again on the next call.
		if (!StringUtils.isEmpty(orgPropertyName)) {
			if ("DATA_LOADED".equals(orgPropertyName))
				orgPropertyName = null;
			return orgPropertyName;
		}
		String selectProperties = "id, orgproperty";
		QFilter entityFilter = new QFilter("basedata", "=", entityType);
		QFilter operationFilter = new QFilter("operation", "=", operationKey);
		QFilter[] filters = { entityFilter, operationFilter };
		ORM orm = ORM.create();
		List<DynamicObject> result = orm.query("bd_entityoporgview", selectProperties, filters);
		if ((result != null) && (result.size() > 0)) {
			// Only the first configuration row is used when several match.
			orgPropertyName = (String) result.get(0).get("orgproperty");
		} else {
			selectProperties = "id, parentid.id, parentid.number";
			entityFilter = new QFilter("number", "=", entityType);
			filters = new QFilter[] { entityFilter };
			result = orm.query("bos_entitymeta", selectProperties, filters);
			if ((result != null) && (result.size() > 0)) {
				DynamicObject parent = (DynamicObject) result.get(0).get("parentid");
				if (parent == null) {
					orgPropertyName = "DATA_LOADED";
					BaseDataCtrlCache.updateVerifyOrgPropertyCache(key, orgPropertyName);
					return null;
				}
				orgPropertyName = getVerifyOrgPropertyName(parent.getString("number"), operationKey);
				BaseDataCtrlCache.updateVerifyOrgPropertyCache(key, orgPropertyName);
				return orgPropertyName;
			}
		}
		// Reached when a configuration row exists or when the entity is absent from
		// bos_entitymeta; in the latter case the empty string set at the start is cached and
		// returned.
		BaseDataCtrlCache.updateVerifyOrgPropertyCache(key, orgPropertyName);
		return orgPropertyName;
	}

	/**
	 * Uses the same filter builder as getBaseDataProFilter, fixed to the createorg property.
	 */
	public QFilter getBaseDataCreaterOrgFilter(String entityID, Long orgID) {
		return getBaseDataProFilter(entityID, orgID, "createorg");
	}

	@Deprecated
	public QFilter getBaseDataIdInFilter(String entityID, Long orgID) {
		return BaseDataOrgUseRangAdapter.getBaseDataIdInFilter(entityID, orgID);
	}

	public QFilter getBaseDataFilter(String entityID, Long orgID) {
		return BaseDataOrgUseRangAdapter.getBaseDataFilter(entityID, orgID);
	}

	public QFilter getBaseDataFilter(String entityID, List<Long> orgIDs, boolean isRemoveDup) {
		return BaseDataOrgUseRangAdapter.getBaseDataFilter(entityID, orgIDs, isRemoveDup);
	}
	
	/**
	 * Refreshes the stored use range for the given orgs through the same adapter that builds the
	 * use range filters.
	 */
	public void refreshBaseDataUseRange(String entityID, List<Long> orgIdParamList) {
		BaseDataOrgUseRangAdapter.refreshBaseDataUseRange(entityID, orgIdParamList);
	}

	public void baseDataSubmitHandler(DynamicObject[] datas) {
		BaseDataAddAdapter.baseDataSubmitHandler(datas);
	}

	public void baseDataAuditHandler(DynamicObject[] datas) {
		new BaseDataAuditService().baseDataAuditHandler(datas);
	}

	public QFilter getBaseDataProFilter(String entityID, Long orgID, String property) {
		return BaseDataOrgUseRangAdapter.getBaseDataProFilter(entityID, orgID, property);
	}

	public DynamicObjectCollection getAllUseOrg(String entityType) {
		return BaseDataCtrlAdapter.getAllUseOrg(entityType);
	}

	protected String getDataBaseFieldName() {
		return "FDataID";
	}

	protected String getUsingOrgFieldName() {
		return "fuseorgid";
	}

	protected static String getDataBaseUsingTableName(String entityId) {
		return "T_BD_MaterialPurchasUse";
	}

	/**
	 * Passes an assign org id of 0 to the four-argument overload, which hands everything to
	 * BaseDataAssignAdapter.
	 */
	public Map<Long, Map<Long, String>> batchAssign(String entityID, List<Long> dataIDs, List<Long> orgIDs) {
		return batchAssign(entityID, 0L, dataIDs, orgIDs);
	}

	public Map<Long, Map<Long, String>> batchAssign(String entityID, Long assignOrgID, List<Long> dataIDs, List<Long> orgIDs) {
		return BaseDataAssignAdapter.batchAssign(entityID, assignOrgID, dataIDs, orgIDs);
	}

	public List<Object[]> getUnInsertExcHistory(String entityID, List<Long> uesOrgIDs) {
		return IndividualizeAdapter.getUnInsertExcHistory(entityID, uesOrgIDs);
	}

	public void fixExcTable(String entityID, List<Long> orgIDs) {
		IndividualizeAdapter.fixExcTable(entityID, orgIDs);
	}

	public void batchUnAssign(String entityID, Long[] dataIDs, Long[] orgIDs) {
	}

	public void handleDisable(String entityID, DynamicObject[] objs) {
		BaseDataCtrlAdapter.handleDisable(entityID, objs);
	}

	/**
	 * Disables rows with one SQL update on the entity's table alias through its own database
	 * route, setting fenable to '0' where the create org id is in the first list and the master id
	 * is in the second. Only rows matching both lists change, and no DynamicObject or cache is
	 * touched, unlike handleDisable, which goes through BaseDataCtrlAdapter.
	 */
	public void handleBatchDisable(String entityID, List<Object> orgIds, List<Object> masterIds){
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityID);
		DBRoute dbRoute = DBRoute.of(entityType.getDBRouteKey());
		String baseDataTableName = entityType.getAlias();
		SqlBuilder sql = new SqlBuilder();
		sql.append("update ", new Object[0])
				.append(baseDataTableName, new Object[0])
				.append(" set ", new Object[0])
				.append("fenable", new Object[0])
				.append(" = '0' where ", new Object[0]);
		sql.appendIn("fcreateorgid", orgIds);
		sql.append("and", new Object[0]);
		sql.appendIn("fmasterid", masterIds);
		DB.execute(dbRoute, sql);
	}
	public boolean handleEnable(String entityID, DynamicObject[] objs) {
		return BaseDataCtrlAdapter.handleEnable(entityID, objs);
	}

	public List<Long> getAssignUseOrgSet(DynamicObject dataInfo, Long orgID, Long createorgId) {
		return BaseDataAssignAdapter.getAssignUseOrgSet(dataInfo, orgID, createorgId);
	}

	@Deprecated
	public void baseDataAssignHandler(DynamicObject dataInfo, Long orgID, Long createorgId) {
		BaseDataAssignAdapter.baseDataAssignHandler(dataInfo, orgID, createorgId);
	}

	/**
	 * Wraps the single object in a one-element array for the array overload; a null object does
	 * nothing.
	 */
	public void baseDataAddnewHandler(DynamicObject dataInfo, Long createOrgID) {
		if (dataInfo != null) {
			baseDataAddnewHandler(new DynamicObject[] { dataInfo });
		}
	}

	public void baseDataAddnewHandler(DynamicObject[] objs) {
		BaseDataAddAdapter.baseDataAddnewHandler(objs);
	}

	public void baseDataOrgChangeHandler(DynamicObject dataInfo) {
		BaseDataDrmAdapter.baseDataOrgChangeHandler(dataInfo);
	}

	/**
	 * Null input is ignored; otherwise the object takes the same path as the array form of
	 * baseDataSubmitHandler.
	 */
	public void baseDataSubmitHandler(DynamicObject dataInfo, Long createOrgID) {
		if (dataInfo != null) {
			BaseDataAddAdapter.baseDataSubmitHandler(new DynamicObject[] { dataInfo });
		}
	}

	/**
	 * Audit runs through a new BaseDataAuditService, the same path as the array overload, and is
	 * skipped for null.
	 */
	public void baseDataAuditHandler(DynamicObject dataInfo, Long createOrgID) {
		if (null != dataInfo)
			new BaseDataAuditService().baseDataAuditHandler(new DynamicObject[] { dataInfo });
	}

	public void baseDataCtrlChangeHandler(List<DynamicObject> dataList) {
		ChangeCtrlStrategyAdapter.baseDataCtrlChangeHandler(dataList);
	}

	public void baseDataCtrlChangeHandler(DynamicObject dataInfo) {
		ChangeCtrlStrategyAdapter.baseDataCtrlChangeHandler(dataInfo);
	}

	public void clearCache(DynamicObject dataInfo) {
		BaseDataOrgRelationAdapter.clearCache(dataInfo);
	}

	public void clearCache(DynamicObject[] datas) {
		BaseDataOrgRelationAdapter.clearCache(datas);
	}

	public DynamicObject getDefaultCtrlStrtgy(String entityID) {
		return BaseDataCtrlAdapter.getDefaultCtrlStrategy(entityID);
	}

	public Boolean checkBaseDataCtrl(String entityID) {
		return BaseDataCtrlAdapter.checkBaseDataCtrl(entityID);
	}

	/**
	 * Looks up one entity through the batch getCtrlViews inherited from AbstractBaseDataService,
	 * and returns null when the map has no entry for it.
	 */
	public DynamicObject getCtrlview(String entityID) {
		Map<String, DynamicObject> ctrlViews = getCtrlViews(new HashSet<>(Collections.singleton(entityID)));
		return ctrlViews.get(entityID);
	}

	/**
	 * Picks the managing org according to the strategy found for the data, and returns null when
	 * no strategy is found or its code is neither "2" nor "1".
	 */
	private Long getManageOrg(DynamicObject dataInfo) {
		Long manageOrg = null;
		DynamicObject bdctrlstrtgy = getCtrlStrtgy(dataInfo);
		if (bdctrlstrtgy == null) {
			return manageOrg;
		}

		// Only the first entry row's managestrategy is read, so other rows do not affect the
		// result.
		List<DynamicObject> entrys = (List) bdctrlstrtgy.get("entryentity");
		DynamicObject entry = entrys.get(0);
		String managestrategy = (String) entry.get("managestrategy");
		if (MANAGESTRATEGY_CREATEORG.equals(managestrategy)) {
			Object createorgObj = dataInfo.get("createorg");
			// createorg and cu may hold either a raw Long id or a loaded object whose primary key
			// is taken, so both forms are handled; any other value leaves the result null.
			if (createorgObj instanceof Long) {
				manageOrg = (Long) createorgObj;
			} else if (createorgObj instanceof DynamicObject) {
				manageOrg = (Long) ((DynamicObject) createorgObj).getPkValue();
			}

		} else if (MANAGESTRATEGY_CU.equals(managestrategy)) {
			Object cuObj = bdctrlstrtgy.get("cu");
			if (cuObj instanceof Long) {
				manageOrg = (Long) cuObj;
			} else if (cuObj instanceof DynamicObject) {
				manageOrg = (Long) ((DynamicObject) cuObj).getPkValue();
			}
		}

		return manageOrg;
	}

	public void baseDataDeleteHandler(DynamicObject[] dataInfos) {
		BaseDataDeleteAdapter.baseDataDeleteHandler(dataInfos);
	}

	/**
	 * Null input is ignored, and the single object is deleted through the array path.
	 */
	public void baseDataDeleteHandler(DynamicObject dataInfo, Long orgID) {
		if (dataInfo != null) {
			baseDataDeleteHandler(new DynamicObject[] { dataInfo });
		}
	}

	public void orgAddnewHandler(Long orgId) {
		BaseDataOrgRelationAdapter.orgAddNewHandler(orgId);
	}

	public void orgAddnewHandler(Long orgViewId, List<Long> orgs) {
		BaseDataOrgRelationAdapter.orgAddNewHandler(orgViewId, orgs);
	}

	public void afterSetCtrlUintHandle(String orgViewId, List<String> orgIdList) {
		BaseDataOrgUseRangAdapter.afterSetCtrlUintHandle(orgViewId, orgIdList);
	}
	
	/**
	 * Writes the managing org into the data's org property only when one was resolved; otherwise
	 * org keeps its current value.
	 */
	public void handleManageOrg(DynamicObject dataInfo) {
		if (dataInfo == null) {
			return;
		}

		Long manageOrg = getManageOrg(dataInfo);
		if (manageOrg != null)
			dataInfo.set("org", manageOrg);
	}

	public DynamicObject getCtrlStrtgy(DynamicObject dataObj) {
		return BaseDataCtrlAdapter.getCtrlStrategy(dataObj);
	}

	public boolean handleModify(DynamicObject dataInfo) {
		return IndividualizeAdapter.individualize(dataInfo);
	}

	public void saveBaseDataExc(String entityID, List<Long> dataIds, Long createOrgID, List<Long> orgIds) {
		IndividualizeAdapter.saveBaseDataExc(entityID, dataIds, createOrgID, orgIds);
	}

	public void saveBaseDataExc(DynamicObject dataInfo, Long dataPk, Long createOrgID, List<Long> orgList) {
		IndividualizeAdapter.saveBaseDataExc(dataInfo, dataPk, createOrgID, orgList);
	}

	public List<Long> getAssignDesOrgs(Long srcOrgID, String ctrlType, Long orgViewID) {
		return BaseDataAssignAdapter.getAssignDesOrgList(srcOrgID, ctrlType, orgViewID);
	}

	public List<Long> getCreateOrgList(String entity, String appid) {
		return BaseDataCtrlAdapter.getCreateOrgList(entity, appid);
	}

	/**
	 * Delegates with a null app id.
	 */
	public List<Long> getCreateOrgList(String entity) {
		return getCreateOrgList(entity, null);
	}

	public List<Long> getBdCtrlOrgs(String entity) {
		return BaseDataCtrlAdapter.getBdCtrlOrgList(entity);
	}

	public String getBdCtrlStrgy(String entity, String createOrg) {
		return BaseDataCtrlAdapter.getOrgCtrlStrategy(entity, createOrg);
	}

	/**
	 * Reads the org function of the entity's useorg field, and returns null when the entity has no
	 * field named useorg. The cast assumes that field is an OrgProp.
	 */
	public String getUseOrgFunc(String entity) {
		Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entity).getAllFields();
		OrgProp pro = (OrgProp) map.get("useorg");
		return pro == null ? null : pro.getOrgFunc();
	}

	public String getCtrlStgyViewSchema(String entity) {
		return BaseDataCtrlAdapter.getCtrlStrategyViewSchema(entity);
	}

	/**
	 * Reports whether a record in the org's base data range already has all the given property
	 * values, with each map entry adding an equality filter to the org's filter. A dataID of 0
	 * marks an unsaved record and checks all rows; any other id excludes that record so it does
	 * not match itself. Example: {number: "M01"}, org 100 and dataID 55 ask whether a record other
	 * than 55 with number M01 lies in org 100's range.
	 */
	public Boolean chectDuplicate(String entityType, Map<String, String> chectProperties, Long orgID, Long dataID) {
		QFilter dataIDFilter = getBaseDataFilter(entityType, orgID);

		List<QFilter> filterList = new ArrayList<>(chectProperties.size());
		filterList.add(dataIDFilter);
		for (Map.Entry<String, String> entry : chectProperties.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			filterList.add(new QFilter(key, "=", value));
		}

		if (dataID.longValue() != 0L) {
			QFilter dataFilter = new QFilter("id", "!=", dataID);
			filterList.add(dataFilter);
		}
		QFilter[] filters = filterList.toArray(new QFilter[0]);
		return Boolean.valueOf(QueryServiceHelper.exists(entityType, filters));
	}

	/**
	 * Checks the whole number list at once; one existing number in the org's range is enough to
	 * return true.
	 */
	public Boolean chectDuplicate(String entityType, Long orgID, List numberList) {
		QFilter filter = getBaseDataFilter(entityType, orgID);
		QFilter numberFilter = new QFilter("number", "in", numberList);
		QFilter[] filters = { filter, numberFilter };
		return Boolean.valueOf(QueryServiceHelper.exists(entityType, filters));
	}

	public boolean isAlreadyAssign(String entity, Object pkId, Long useOrgId) {
		return BaseDataAssignAdapter.isAlreadyAssign(entity, pkId, useOrgId);
	}

	/**
	 * Static counterpart of isAlreadyAssign for callers without an instance.
	 */
	public static boolean isAssignData(String number, Object primaryKeyValue, Long useOrgId) {
		return BaseDataAssignAdapter.isAlreadyAssign(number, primaryKeyValue, useOrgId);
	}

	public boolean isHasAssignData(String entityNumber, Object dataID) {
		return BaseDataAssignAdapter.isHasAssignData(entityNumber, dataID);
	}

	public List<Long> checkHasAssignData(String entityNumber, List<Long> dataIDs) {
		return BaseDataAssignAdapter.checkHasAssignData(entityNumber, dataIDs);
	}

	@Deprecated
	public DynamicObject getBaseData(String entityID, Long orgID, String number, String selectFields) {
		return BaseDataOrgUseRangAdapter.getBaseData(entityID, orgID, number, selectFields);
	}

	public QFilter getLookUpListFilter(String entityId, Long orgId, QFilter customFilter) {
		return BaseDataOrgUseRangAdapter.getLookUpListFilter(entityId, orgId, customFilter);
	}
	
	public DynamicObjectCollection queryBaseData(String entityID, Long orgID, QFilter filter, String selectFields) {
		return BaseDataOrgUseRangAdapter.queryBaseData(entityID, orgID, filter, selectFields);
	}

	public Map<Object, DynamicObject> queryBaseDataFromCache(String entityID, Long orgID, QFilter filter, String selectFields) {
		return BaseDataOrgUseRangAdapter.queryBaseDataFromCache(entityID, orgID, filter, selectFields);
	}
	
	public IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType) {
		return BaseDataCtrlAdapter.getBaseDataCtrlPlugin(entityType);
	}

	/**
	 * Loads base accounting system rows whose base accounting org is any of the given ids, sorted
	 * by id.
	 */
	public static DynamicObjectCollection getAccountingSysBaseInfo(Long[] orgIds) {
		String selectFields = "id,basecurrrency,exratetable,baseacctorg";
		QFilter orgqf = new QFilter("baseacctorg", "in", orgIds);
		DynamicObjectCollection baseColl = QueryServiceHelper.query("bd_accountingsys_base", selectFields,
				orgqf.toArray(), "id");
		return baseColl;
	}

	/**
	 * Returns the business org entries of one accounting system whose accounting org is among the
	 * given ids; each row carries the aliases bizorg and bizacctorg.
	 */
	public static DynamicObjectCollection getAccountingSysBizOrg(Long acctSysId, Long[] acctorgs) {
		String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
		QFilter acctQf = new QFilter("id", "=", acctSysId);
		QFilter orgqf = new QFilter("bizorgentry.bizacctorg", "in", acctorgs);
		DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields,
				new QFilter[] { acctQf, orgqf }, "id");
		return bizColl;
	}

	/**
	 * Runs the same query as getAccountingSysBizOrg but filters on bizorgentry.bizorg, so the
	 * given ids are matched as business orgs and the rows show their accounting orgs.
	 */
	public static DynamicObjectCollection getAccountingSysAcctOrg(Long acctSysId, Long[] bizacctorgs) {
		String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
		QFilter acctQf = new QFilter("id", "=", acctSysId);
		QFilter orgqf = new QFilter("bizorgentry.bizorg", "in", bizacctorgs);
		DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields,
				new QFilter[] { acctQf, orgqf }, "id");
		return bizColl;
	}

	/**
	 * Maps each view scheme id listed in the accounting system's view entries to its ismainview
	 * value. Two queries run: the first collects the view ids and the second loads those schemes.
	 * An empty map is returned when either query returns null.
	 */
	public static Map<String, String> getAccountingSysView(Long acctSysId) {
		String selectFields = "id,viewentry.id viewid";
		QFilter acctQf = new QFilter("id", "=", acctSysId);
		DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields,
				new QFilter[] { acctQf }, "id");
		Map<String, String> viewIds = new HashMap<String, String>();
		if (bizColl != null) {
			Set<String> viewSet = new HashSet<String>();
			bizColl.forEach(v -> {
				viewSet.add(v.getString("viewid"));
			});
			DynamicObjectCollection viewColl = QueryServiceHelper.query("bd_accountingsysviewsch", "id,ismainview",
					new QFilter("id", "in", viewSet).toArray(), "id");
			if (viewColl != null) {
				viewColl.forEach(v -> {
					String s = viewIds.put(v.getString("id"), v.getString("ismainview"));
				});
				return viewIds;
			}
		}
		return viewIds;
	}

	/**
	 * Finds the base currency and exchange rate table for an accounting org. An id of 0 returns an
	 * empty map at once, and the id must not be null because it is unboxed. When the org has no
	 * base accounting system of its own, all its superiors returned by OrgUnitServiceHelper are
	 * searched instead.
	 */
	public static Map<String, Long> getBaseAccountingInfo(Long accountOrgID) {
		if (accountOrgID.longValue() == 0L) {
			return new HashMap<>(0);
		}
		Map<String, Long> baseAccountingInfo = getBaseAccountingInfo(Collections.singletonList(accountOrgID));
		
		if(baseAccountingInfo.isEmpty()){
			List<Long> parentOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", accountOrgID.longValue());
			baseAccountingInfo = getBaseAccountingInfo(parentOrgIds);
		}

		return baseAccountingInfo;
	}

	/**
	 * Returns an empty map when no ids are given or nothing is loaded; otherwise the map holds the
	 * keys baseCurrencyID and exchangeRateTableID.
	 */
	private static Map<String, Long> getBaseAccountingInfo(List<Long> accountingOrgIds) {
		Map<String, Long> baseAccountingInfo = new HashMap<>(2);
		if ((accountingOrgIds == null) || (accountingOrgIds.isEmpty())) {
			return baseAccountingInfo;
		}

		String selectFields = "baseacctorg.id,exratetable.id,basecurrrency.id";
		QFilter orgFilter = new QFilter("baseacctorg", "in", accountingOrgIds);
		QFilter[] filters = { orgFilter };
		Map<Object, DynamicObject> accountingObjMap = BusinessDataServiceHelper.loadFromCache("bd_accountingsys_base", selectFields, filters);

		if ((accountingObjMap == null) || (accountingObjMap.isEmpty())) {
			return baseAccountingInfo;
		}
		DynamicObject baseAccountingObj = null;
		// With several matches the ids are scanned from the end of the list, and the first hit in
		// that backward scan wins. Example: ids [A, B, C] with records for A and C picks C.
		if (accountingObjMap.size() != 1) {
			Map<Long, DynamicObject> orgAccountingObjMap = new HashMap<>(accountingObjMap.size());
			for (DynamicObject accountingObj : accountingObjMap.values()) {
				orgAccountingObjMap.put(Long.valueOf(accountingObj.getLong("baseacctorg.id")), accountingObj);
			}
			for (int i = accountingOrgIds.size() - 1; i >= 0; i--) {
				baseAccountingObj = orgAccountingObjMap.get(accountingOrgIds.get(i));
				if (null != baseAccountingObj)
					break;
			}
		} else {
			// A single match is used directly, whichever of the ids it belongs to.
			baseAccountingObj = accountingObjMap.entrySet().iterator().next().getValue();
		}

		if (baseAccountingObj != null) {
			baseAccountingInfo.put("baseCurrencyID", Long.valueOf(baseAccountingObj.getLong("basecurrrency.id")));
			baseAccountingInfo.put("exchangeRateTableID", Long.valueOf(baseAccountingObj.getLong("exratetable.id")));
		}
		return baseAccountingInfo;
	}

	private static final String BD_CTRLASSISTDATATYPE = "bd_ctrlassistdatatype";
	// 获取当前组织可用的辅助资料类型范围
	public static QFilter getBdCtrlAssistantDataFilter(Long orgID) {
		QFilter baseDataPropertyFilter = null;
		Set<Long> baseDataPropertySet = new HashSet<Long>(); 
		// A blank org id returns null rather than a filter.
		if (StringUtils.isBlank(orgID)) {
			return baseDataPropertyFilter;
		}
		try {
			// Finds the control views of controlled assistant data types in which this org appears
			// in the org structure.
			String sql = "select cadt.FCtrlViewID from t_bd_ctrlassistdatatype cadt  inner join t_org_structure  os on cadt.FCtrlViewID = os.fviewid where forgID =  "+ orgID;
			Set<Long> bdCtrlAssistantDataViewSet = DB.query(DBRoute.basedata, sql, null,new ResultSetHandler<Set<Long>>() {
				@Override
				public Set<Long> handle(ResultSet rs) throws SQLException {
					Set<Long> set = new HashSet<Long>(16);
					while (rs.next()) {
						set.add(rs.getLong("FCtrlViewID"));
					}
					return set;
				}
			});
			//从cadt  获取组织视图及其上级组织对应的受控支持，辅助资料
			Set<Long> bdCtrlAssistantData = new HashSet<Long>(16); 
			// For each such view the org itself and the topmost org above it in that view are
			// added. An org in no such view leaves both sets empty.
			for (Long viewid : bdCtrlAssistantDataViewSet) {
				bdCtrlAssistantData.add(orgID);
				getSuperiorOrg(viewid, orgID, bdCtrlAssistantData);
			}
			// 获取可用的辅助资料类型
			getBdCtrlassistdatatype(baseDataPropertySet, bdCtrlAssistantData);
			baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);
		} catch (Exception e) {
			logger.error("获取组织" + orgID + "可用的受控辅助资料范围报错:", e);
		}

		return baseDataPropertyFilter;
	}

	/**
	 * Adds the id of every controlled assistant data type created by any org in the set, and the
	 * DataSet is closed by try-with-resources. Ids are read through toString and parsed, so any
	 * numeric column type is accepted.
	 */
	private static void getBdCtrlassistdatatype(Set<Long> baseDataPropertySet, Set<Long> bdCtrlAssistantData) {
		ORM ormOV = ORM.create();    	
    	QFilter f1 = new QFilter("createorg","in",bdCtrlAssistantData);
    	 
    	try (DataSet ds = ormOV.queryDataSet(BaseDataServiceImpl.class.getName(), BD_CTRLASSISTDATATYPE, "id",new QFilter[] {f1}, "id")) {
			Iterator<Row>  iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if (row.get("id")!=null) {
					baseDataPropertySet.add(Long.parseLong(row.get("id").toString()));
				}
			}
		}
	}
	// 沿组织视图向上递归，将最上级组织加入集合
	private static Set<Long> getSuperiorOrg(Long viewid, Long orgID, Set<Long> bdCtrlAssistantData) {
		// Follows only the first superior at each level. The climb stops when there is no superior
		// or the first one is 0, and only that last org is added. Example: org 30 under 20 under
		// 10 adds only 10, while the caller adds 30 separately.
		List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(viewid.toString(), orgID);
		if (!(superiorOrgs == null || superiorOrgs.size() == 0 || superiorOrgs.get(0)==0)){
			return getSuperiorOrg(viewid, superiorOrgs.get(0), bdCtrlAssistantData);
		}else {
			bdCtrlAssistantData.add(orgID);
		} 
		return bdCtrlAssistantData;
	}
	/**
	 * Builds an id filter over controlled assistant data whose type is the given type or any type
	 * below it created by the same org. A blank id returns null, and any exception is logged with
	 * null returned.
	 */
	public static QFilter getBdCtrlAssistDataFilter(Long dataTypeId) {
		QFilter baseDataPropertyFilter = null;
		Set<Long> baseDataPropertySet = new HashSet<Long>(); 
		if (StringUtils.isBlank(dataTypeId)) {
			return baseDataPropertyFilter;
		}
		try {
	 		// 根据当前辅助资料类型获取下级类型
			DynamicObject queryOne = QueryServiceHelper.queryOne("bd_ctrlassistdatatype", "longnumber,createorg", new QFilter[]{
					new QFilter("id", "=", dataTypeId)
			});
			String longnumber = queryOne.getString("longnumber");
			// Limiting the descendant search to this create org excludes subtypes with the same
			// long number prefix under other orgs.
			Long createOrgId = queryOne.getLong("createorg");
			//根据当前辅助资料类型的下级类型获取本级数据
			ORM ormOV = ORM.create();
			Set<Long> baseDataTypeSet = new HashSet<Long>(); 
			// The type and its descendants. Example: "01.02" matches "01.02" and "01.02.05" but not
			// "01.021".
			QFilter[] f = new QFilter[] {
					new QFilter("longnumber", "=", longnumber).or(new QFilter("longnumber", "like", longnumber+".%")),
					new QFilter("createorg", "=", createOrgId)
			};
			getBdCtrlassistdatatype(ormOV, baseDataTypeSet, f);
			// 获取这些类型下的辅助资料
			f = new QFilter[] {
					new QFilter("datatype", "in", baseDataTypeSet)
			};
			getBdCtrlassistdata(baseDataPropertySet, ormOV, f);
			baseDataPropertyFilter = new QFilter("id", "in", baseDataPropertySet);
		} catch (Exception e) {
			logger.error("获取类型为" + dataTypeId + "可用的受控辅助资料范围报错:", e);
		}

		return baseDataPropertyFilter;
	}

	/**
	 * Adds the ids of assistant data rows matching the filters, using the same reading pattern as
	 * the type helpers.
	 */
	private static void getBdCtrlassistdata(Set<Long> baseDataPropertySet, ORM ormOV, QFilter[] f) {
		try (DataSet ds = ormOV.queryDataSet(BaseDataServiceImpl.class.getName(), "bd_ctrlassistdata", "id",f , "id")) {
			Iterator<Row>  iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if (row.get("id")!=null) {
					baseDataPropertySet.add(Long.parseLong(row.get("id").toString()));
				}
			}
		}
	}
	/**
	 * Takes ready-made filters and a shared ORM, and collects type ids rather than assistant data
	 * ids.
	 */
	private static void getBdCtrlassistdatatype(ORM ormOV, Set<Long> baseDataTypeSet, QFilter[] f) {
		try (DataSet ds = ormOV.queryDataSet(BaseDataServiceImpl.class.getName(), "bd_ctrlassistdatatype", "id",f , "id")) {
			Iterator<Row>  iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if (row.get("id")!=null) {
					baseDataTypeSet.add(Long.parseLong(row.get("id").toString()));
				}
			}
		}
	}
	/**
	 * Returns the full text index field list configured for an entity in bas_fulltextindex, read
	 * through the business data cache, or null when none is configured.
	 */
	public static String getFullTextIndex(String entityNumber) {
		String fullTextIndex = null;
		String fullTextIndexEntity = "bas_fulltextindex";
		QFilter entityFilter = new QFilter("fentitynumber.number", "=", entityNumber);
		QFilter[] filters = { entityFilter };
		DynamicObject fullTextIndexObj = BusinessDataServiceHelper.loadSingleFromCache(fullTextIndexEntity, filters);

		if ((fullTextIndexObj != null) && (fullTextIndexObj.getString("ffieldname") != null)) {
			fullTextIndex = fullTextIndexObj.getString("ffieldname");
		}

		return fullTextIndex;
	}

	/**
	 * Matches by case-insensitive substring, not by whole field name. Example: index
	 * "FName,FNumber" with property "number" gives true, and "name" also gives true because it
	 * occurs inside FName.
	 */
	public static Boolean isDBFulltext(String entityNumber, String propertyNumber) {
		boolean isDBFulltextProperty = false;
		String fullTextIndex = getFullTextIndex(entityNumber);
		if ((fullTextIndex != null) && (fullTextIndex.toLowerCase().indexOf(propertyNumber.toLowerCase()) >= 0)) {
			isDBFulltextProperty = true;
		}

		return Boolean.valueOf(isDBFulltextProperty);
	}

	/**
	 * Checks membership in the fixed three-entry list filled in the static block; the comparison
	 * is exact and case-sensitive.
	 */
	public Boolean isNoneCustomEntity(String entityNumber) {
		return Boolean.valueOf(noneCustomEntityList.contains(entityNumber));
	}

	public Map<Long, String> batchModifyVerify(String entityID, Long orgID, List<DynamicObject> dataList) {
		return IndividualizeAdapter.individualizePreVerify(entityID, orgID, dataList);
	}

	public Map<Long, String> batchHandleModify(String entityID, Long orgID, List<DynamicObject[]> dataList) {
		return IndividualizeAdapter.batchIndividualize(entityID, orgID, dataList);
	}

	/**
	 * The filter cache key is the entity number followed directly by the org id, e.g.
	 * "bd_material" and 100 give "bd_material100". The use range cache is cleared separately for
	 * the same pair.
	 */
	public void clearBaseDataFilterCache(String entityType, Long orgID) {
		String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		String key = entityType + orgID;

		BaseDataCtrlCacheMrg.clearCache(type, key);
		BaseDataCtrlCache.clearBaseDataUseRange(entityType, orgID);
	}

	public void managePermChange(String entityNumber, List<Long> ids, Long orgId) {
		BaseDataDrmAdapter.managePermChange(entityNumber, ids, orgId);
	}

	public Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> createOrgs) {
		return BaseDataCtrlAdapter.batchSelectOrgCtrlStrategy(entity, createOrgs);
	}

	public String getMasterIdPropName(String entityName) {
		return BaseDataCtrlAdapter.getMasterIdPropName(entityName);
	}

	public String getMasterIdFieldName(String entityName) {
		return BaseDataCtrlAdapter.getMasterIdFieldName(entityName);
	}

	public List<CancelAssignResult> cancelAssign(String entityId, Set<Long> dataIds, Set<Long> orgIds) {
		CancelAssignService service = new CancelAssignService();
		return service.cancelAssign(entityId, dataIds, orgIds);
	}

	public DynamicObjectCollection queryBaseDataByDate(String entityID, Long orgID, QFilter filter, String selectFields, Date queryDate) {
		return BaseDataOrgUseRangAdapter.queryBaseDataByDate(entityID, orgID, filter, selectFields, queryDate);
	}

	/**
	 * A new service is built for the entity, and true is always passed as the final argument.
	 */
	public BaseDataResponse changeCtrlStrategy(String entityId, Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId) {
		ChangeCtrlStrategyService service = new ChangeCtrlStrategyService(entityId);
		return service.changeCtrlStrategy(dataIds, ctrlStrategy, appId, useOrgId, true);
	}

	/**
	 * Returns true only when the entity is a base data type with name versioning enabled, its name
	 * field resolves to "name", and an enabled bos_bdversioncfg row exists for it. Empty ids,
	 * metadata lookups that throw KDException, and every other case give false.
	 */
	public Boolean isEnableNameVersion(String entityID) {
		if (ObjectUtils.isEmpty(entityID))
			return Boolean.FALSE;
		MainEntityType dataEntityType;
		try {
			dataEntityType = EntityMetadataCache.getDataEntityType(entityID);
		} catch (KDException e) {
			logger.error("BaseDataServiceImpl#isEnableNameVersion error", e);
			return Boolean.FALSE;
		}

		if ((dataEntityType instanceof BasedataEntityType) && ((BasedataEntityType) dataEntityType).isEnableNameVersion()) {
			if (!"name".equals(getDataEntityTypeNameFieldId(dataEntityType)))
				return Boolean.FALSE;
			QFilter filter = new QFilter("basedataid", "=", entityID);
			QFilter enableFilter = new QFilter("enable", "=", "1");
			DynamicObject modifyConfigObj = BusinessDataServiceHelper.loadSingleFromCache("bos_bdversioncfg", "fid", new QFilter[]{filter, enableFilter});
			return !ObjectUtils.isEmpty(modifyConfigObj);
		}
		return Boolean.FALSE;
	}

	/**
	 * Prefers the base data name property, then a BaseEntity name field id, and defaults to "name"
	 * when both are blank. It returns "" when the type is null or has no property with that id,
	 * which makes the comparison in isEnableNameVersion fail.
	 */
	private String getDataEntityTypeNameFieldId(IDataEntityType dataEntityType) {
		if (dataEntityType == null) {
			return "";
		}
		String nameFieldId = null;
		if (dataEntityType instanceof BasedataEntityType) {
			nameFieldId = ((BasedataEntityType) dataEntityType).getNameProperty();
		} else if (dataEntityType instanceof BaseEntity) {
			nameFieldId = ((BaseEntity) dataEntityType).getNameFieldId();
		}

		if (StringUtils.isBlank(nameFieldId)) {
			nameFieldId = "name";
		}
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		if (properties.containsKey(nameFieldId)) {
			return nameFieldId;
		}
		return "";
	}

	public QFilter getBaseDataFilter(Long userID, String appID, String entityID, QFilter orgQFilter, boolean isRemoveDup) {
		return BaseDataOrgUseRangAdapter.getBaseDataFilter(userID, appID, entityID, orgQFilter, isRemoveDup);
	}

	public BaseDataResponse individualize(String entityId, Long useOrgId, String appId, Set<Long> dataIds) {
		IndividualizeService service = new IndividualizeService(entityId);
		return service.individualize(useOrgId, appId, dataIds);
	}

	/**
	 * Passes true as the final flag, as changeCtrlStrategy and changeManageRight also do.
	 */
	public BaseDataResponse assign(String entityId, Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
		AssignService service = new AssignService(entityId);
		return service.assign(assignOrgId, appId, dataIds, orgIds, true);
	}

	public AssignQueryResponse assignQueryByData(List<Long> dataIds, String entity, Long orgId, String appId) {
		BaseDataQueryService service = new BaseDataQueryService();
		return service.assignQueryByData(dataIds, entity, orgId, appId);
	}

	public BaseDataResponse changeManageRight(String entityId, Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId) {
		ChangeManageRightService service = new ChangeManageRightService();
		return service.changeManageRight(entityId, useOrgId, appId, dataIds, targetOrgId, true);
	}

	public void orgSaveHandler(List<Long> orgIds) {
		BaseDataRepairService repairService = new BaseDataRepairService();
		repairService.orgSaveHandler(orgIds);
	}

	/**
	 * These upgrade helpers each create a new BaseDataAutoUpgradeService per call and return its
	 * result.
	 */
	public UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entity, String tableName, Map<Long, Long> dataOrgMap, boolean isTreeType) {
		return new BaseDataAutoUpgradeService().presetCtrlOrgUseRangData(dbKey, entity, tableName, dataOrgMap, isTreeType);
	}

	/**
	 * Any object that is not an IBaseDataCtrlPlugin, including null, runs the same
	 * individualization with a null plugin.
	 */
	public Map<Long, String> executeIndividualizeOnFreeStrategy(String entity, Long useOrgId, String appId, Set<Long> dataIds, Object service) {
		if (service instanceof IBaseDataCtrlPlugin)
			return new IndividualizeService(entity).executeIndividualizeOnFreeStrategy(useOrgId, appId, dataIds, (IBaseDataCtrlPlugin) service);
		return new IndividualizeService(entity).executeIndividualizeOnFreeStrategy(useOrgId, appId, dataIds, null);
	}

	/**
	 * The entity comes last in this signature but is the argument used to build the AssignService.
	 */
	public BaseDataResponse batchAssignOnFreeStrategy(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, String entity) {
		AssignService service = new AssignService(entity);
		return service.executeAssignOnFreeStrategy(assignOrgId, appId, dataIds, orgIds);
	}

	public boolean addCtrlTableColumns(String dbKey, String tableName) {
		return new BaseDataAutoUpgradeService().addCtrlTableColumns(dbKey, tableName);
	}

	public boolean repairNewPropsValue(String entity) {
		return new BaseDataAutoUpgradeService().repairNewPropsValue(entity);
	}

	public void fillCtrlStrategyFieldAfterCopy(String entity, List<DynamicObject> dataList) {
		new BaseDataSupplementService().fillCtrlStrategyFieldAfterCopy(entity, dataList);
	}

	/**
	 * Static entry point that saves history through IndividualizeAdapter without needing an
	 * instance.
	 */
	public static boolean saveHistoryInfo(DynamicObject dataInfo) {
		return IndividualizeAdapter.saveHistoryInfo(dataInfo);
	}
}
