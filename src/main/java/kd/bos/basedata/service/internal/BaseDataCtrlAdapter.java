/*
 * Static helpers that read the control setup of an entity: whether it is controlled, which
 * strategy applies to a create org, which orgs belong to its control view, and its master-id
 * field. The methods keep no state of their own and query on each call. Strategy lookups try the
 * per-org table first and fall back to the entity default. handleDisable and handleEnable use the
 * master id to link data with the copies individualized from it.
 */
package kd.bos.basedata.service.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.service.AbstractBaseDataService;
import kd.bos.basedata.service.BaseDataAuditService;
import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 基础资料控制策略、控制视图及控制组织的获取方法。
 * The default control strategy of an entity (bd_bddefctrlstrtgy) names its control view, its default
 * strategy and its plug-in; the strategy of a create org is kept in bd_bdctrlstrtgy.
 */
@SdkInternal
public class BaseDataCtrlAdapter {

    private static Log logger = LogFactory.getLog(BaseDataCtrlAdapter.class);

    /**
     * Reaches the public helpers of AbstractBaseDataService from the static methods.
     */
    private static final AbstractBaseDataService service = new AbstractBaseDataService() {
    };

    /**
     * 批量获取创建组织的控制策略
     *
     * @return 创建组织ID（字符串）-> 控制策略；没有控制策略的组织不在结果中
     */
    public static Map<String, String> batchSelectOrgCtrlStrategy(String entity, List<Long> createOrgs) {
        // Calls getOrgCtrlStrategy once per org, so each org can cost two loads, and an org
        // without its own row still gets the default strategy. An org is left out only when
        // neither exists. Keys are the ids as text, for example 100L becomes "100".
        Map<String, String> result = new HashMap<>(createOrgs.size());
        for (Long createOrg : createOrgs) {
            String strategy = getOrgCtrlStrategy(entity, String.valueOf(createOrg));
            if (null != strategy) {
                result.put(String.valueOf(createOrg), strategy);
            }
        }
        return result;
    }

    /**
     * 基础资料是否启用了控制策略：存在默认控制策略
     */
    public static Boolean checkBaseDataCtrl(String entityId) {
        // Loads the default strategy row on every call. The result is never null.
        return null != getDefaultCtrlStrategy(entityId);
    }

    /**
     * 获取基础资料控制视图下启用的全部组织（id,number,name）
     */
    public static DynamicObjectCollection getAllUseOrg(String entityType) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
        if (null == ctrlView) {
            return new DynamicObjectCollection();
        }
        // Needs both membership in the control view and an enabled structure row. The outer filter
        // also requires the org itself to be enabled.
        QFilter viewFilter = QFilter.of("bos_org_structure.view = ?", ctrlView.getPkValue())
                .and(QFilter.of("bos_org_structure.enable = ?", Boolean.TRUE));
        return QueryServiceHelper.query("bos_org", "id,number,name",
                new QFilter[]{QFilter.join("id", "bos_org_structure.org", viewFilter), new QFilter("enable", "=", Boolean.TRUE)});
    }

    /**
     * @return 创建组织org.id；不存在时为0L
     */
    public static Long getBaseDataCreateOrgId(DynamicObject data) {
        return service.getBaseDataCreateOrgId(data);
    }

    /**
     * 实例化默认控制策略中配置的插件类
     *
     * @return 插件实例；未配置或无法实例化时为null
     */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        DynamicObject defaultCtrlStrategy = getDefaultCtrlStrategy(entity);
        // A missing default strategy and a blank plugin field both end in null here.
        String pluginClass = null == defaultCtrlStrategy ? null : defaultCtrlStrategy.getString("plugin");
        if (StringUtils.isBlank(pluginClass)) {
            return null;
        }
        try {
            // The class name is trimmed so that surrounding spaces do not fail the lookup. A
            // missing no-argument constructor, or a class that does not implement
            // IBaseDataCtrlPlugin, is caught, logged and turned into null.
            return (IBaseDataCtrlPlugin) Class.forName(pluginClass.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            logger.error(String.format(ResManager.loadKDString("基础资料%1$s的控制插件%2$s无法实例化", "BaseDataCtrlAdapter_0",
                    "bos-mservice-bd", new Object[0]), entity, pluginClass), e);
            return null;
        }
    }

    /**
     * 获取设置了控制策略的组织
     */
    public static List<Long> getBdCtrlOrgList(String entity) {
        // The set removes duplicates when several strategy rows name the same org, so the returned
        // order is unspecified.
        Set<Long> orgIds = new HashSet<>(16);
        QFilter filter = new QFilter("basedata", "=", entity);
        for (DynamicObject strategy : QueryServiceHelper.query(BaseDataServiceImpl.BDCTRLSTRTGY_ENTITYID, "org",
                new QFilter[]{filter})) {
            orgIds.add(strategy.getLong("org"));
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * 获取可创建基础资料的组织：控制视图下的组织
     *
     * @param appId 应用；控制视图下的组织对每个应用相同
     */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        // appId is not read. The list holds only the ids from getAllUseOrg and is empty when the
        // entity has no control view.
        List<Long> orgIds = new ArrayList<>(16);
        for (DynamicObject org : getAllUseOrg(entity)) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 获取数据创建组织的控制策略（bd_bdctrlstrtgy）
     *
     * @return 控制策略；创建组织未设置时为null
     */
    public static DynamicObject getCtrlStrategy(DynamicObject dataObj) {
        String entity = dataObj.getDataEntityType().getName();
        // Data without a create org gives 0L here, so the lookup searches for org 0.
        Long createOrgId = getBaseDataCreateOrgId(dataObj);
        return BusinessDataServiceHelper.loadSingle(BaseDataServiceImpl.BDCTRLSTRTGY_ENTITYID,
                new QFilter[]{new QFilter("basedata", "=", entity), new QFilter("org", "=", createOrgId)});
    }

    /**
     * @return 控制视图ID；没有控制视图时为null
     */
    public static String getCtrlStrategyViewSchema(String entity) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // The primary key is turned into text with String.valueOf.
        return null == ctrlView ? null : String.valueOf(ctrlView.getPkValue());
    }

    /**
     * 过滤组织，得到控制视图下启用的控制单元
     */
    public static List<Long> getCuOrgList(Long orgViewId, List<Long> orgIds) {
        return new BaseDataAuditService().getCuOrgIds(orgViewId, orgIds);
    }

    /**
     * @return 基础资料的默认控制策略；未启用控制时为null
     */
    public static DynamicObject getDefaultCtrlStrategy(String entityId) {
        return BusinessDataServiceHelper.loadSingle(BaseDataServiceImpl.DEFAULTCTRLSTRATEGY_ENTITYID,
                new QFilter[]{new QFilter("basedataid", "=", entityId)});
    }

    /**
     * 获取控制视图下指定组织的直接下级组织
     */
    public static List<Long> getDirectSubordinateOrgList(Long orgViewId, Long parentOrgId) {
        List<Long> parentOrgIds = new ArrayList<>(1);
        parentOrgIds.add(parentOrgId);
        // Returns the list built for parentOrgId, which is empty rather than null when the org has
        // no subordinates.
        return getDirectSubordinateOrgList(orgViewId, parentOrgIds).get(parentOrgId);
    }

    /**
     * 获取控制视图下各组织的直接下级组织
     *
     * @return 上级组织 -> 直接下级组织（没有下级时为空列表）
     */
    public static Map<Long, List<Long>> getDirectSubordinateOrgList(Long orgViewId, List<Long> parentOrgIds) {
        Map<Long, List<Long>> result = new HashMap<>(parentOrgIds.size());
        // Every parent gets an empty list first. Parents without children still appear, and the
        // get in the loop finds a list for each returned row, since each row's parent is one of
        // these ids.
        parentOrgIds.forEach(orgId -> result.put(orgId, new ArrayList<>(10)));
        // Only enabled structure rows in the given view count, so disabled children are left out.
        QFilter[] filters = {new QFilter("view", "=", orgViewId), new QFilter("parent", "in", parentOrgIds),
                new QFilter("enable", "=", Boolean.TRUE)};
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id,parent.id", filters)) {
            result.get(row.getLong("parent.id")).add(row.getLong("org.id"));
        }
        return result;
    }

    /**
     * 主数据ID字段对应的数据库字段
     */
    public static String getMasterIdFieldName(String entity) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // Maps the master-id property to its column alias through the entity metadata.
        return entityType.getProperty(entityType.getMasterIdPropName()).getAlias();
    }

    /**
     * 主数据ID字段
     */
    public static String getMasterIdPropName(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getMasterIdPropName();
    }

    /**
     * 获取创建组织的控制策略，创建组织未设置时取默认控制策略
     */
    public static String getOrgCtrlStrategy(String entity, String createOrg) {
        // Every matching row is loaded and the first one's strategy is used. createOrg must be
        // numeric text, or Long.valueOf throws.
        DynamicObject[] strategies = BusinessDataServiceHelper.load(BaseDataServiceImpl.BDCTRLSTRTGY_ENTITYID, "ctrlstrategy",
                new QFilter[]{new QFilter("basedata", "=", entity), new QFilter("org", "=", Long.valueOf(createOrg))});
        if (strategies.length > 0) {
            return strategies[0].getString("ctrlstrategy");
        }
        DynamicObject defaultCtrlStrategy = getDefaultCtrlStrategy(entity);
        return null == defaultCtrlStrategy ? null : defaultCtrlStrategy.getString("ctrlstrategy");
    }

    /**
     * 禁用数据时，同时禁用各组织对其个性化后的数据（同一主数据，由排除范围中的组织创建）
     */
    public static void handleDisable(String entityId, DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        // Master ids and data ids are collected together. The data ids pick the orgs from the
        // exclusion table (alias + "Exc"), and the master ids go to the batch disable.
        String masterIdPropName = getMasterIdPropName(entityId);
        List<Object> masterIds = new ArrayList<>(objs.length);
        List<Object> dataIds = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            masterIds.add(obj.getLong(masterIdPropName));
            dataIds.add(obj.getPkValue());
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fuseorgid from ").append(entityType.getAlias() + "Exc").append(" where").appendIn("fdataid", dataIds);
        // Distinct orgs from the exclusion rows of these data. When there are none, nothing more
        // is disabled.
        List<Object> orgIds = DB.query(DBRoute.of(entityType.getDBRouteKey()), sql, rs -> {
            Set<Object> set = new HashSet<>(16);
            while (rs.next()) {
                set.add(rs.getLong("fuseorgid"));
            }
            return new ArrayList<>(set);
        });
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        new BaseDataServiceImpl().handleBatchDisable(entityId, orgIds, masterIds);
    }

    /**
     * 启用数据：个性化后的数据，其主数据已禁用时不可启用
     *
     * @return 可以启用时为true
     */
    public static boolean handleEnable(String entityId, DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return true;
        }
        String masterIdPropName = getMasterIdPropName(entityId);
        Set<Long> masterIds = new HashSet<>(objs.length);
        for (DynamicObject obj : objs) {
            long masterId = obj.getLong(masterIdPropName);
            // Only individualized copies are checked, because a master id of 0 or equal to the
            // data's own id marks an original. For example, data 200 with master 100 adds 100,
            // while data 100 with master 100 adds nothing.
            if (masterId != 0L && !Long.valueOf(masterId).equals(obj.getPkValue())) {
                masterIds.add(masterId);
            }
        }
        if (masterIds.isEmpty()) {
            return true;
        }
        // One disabled master among them blocks the whole batch. The enable field is compared with
        // the text "0".
        return !QueryServiceHelper.exists(entityId,
                new QFilter[]{new QFilter("id", "in", masterIds), new QFilter("enable", "=", "0")});
    }
}
