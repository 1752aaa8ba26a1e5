// Stand-in for the host platform: upgrades an entity's table to base-data control.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.UpgradeResult;

public class BaseDataAutoUpgradeService {

    private static final Log logger = LogFactory.getLog(BaseDataAutoUpgradeService.class);

    /** The control columns that the service's SQL reads on the main table. */
    private static final String[] CTRL_COLUMNS = {"fcreateorgid bigint not null default 0", "fctrlstrategy char(1) not null default ''",
            "fmasterid bigint not null default 0", "fenable char(1) not null default '1'"};

    /** Adds the control columns to the table and creates its UseReg, _U and Exc tables. */
    public boolean addCtrlTableColumns(String dbKey, String tableName) {
        DBRoute route = DBRoute.of(dbKey);
        try {
            for (String column : CTRL_COLUMNS) {
                DB.execute(route, "alter table " + tableName + " add column if not exists " + column, null);
            }
            DB.execute(route, "create table if not exists " + tableName + "UseReg (fuseorgid bigint not null default 0,"
                    + " fdataid bigint not null default 0, fcreateorgid bigint not null default 0, fadminorgid bigint not null default 0,"
                    + " fctrlstrategy char(1) not null default '', fisassign char(1) not null default '0',"
                    + " fassignorgid bigint not null default 0, fmasterid bigint not null default 0)", null);
            DB.execute(route, "create table if not exists " + tableName + "_U (fdataid bigint not null default 0,"
                    + " fuseorgid bigint not null default 0)", null);
            DB.execute(route, "create table if not exists " + tableName + "Exc (fuseorgid bigint not null default 0,"
                    + " fdataid bigint not null default 0, fcreateorgid bigint not null default 0, fnewdataid bigint not null default 0)", null);
            return true;
        } catch (RuntimeException e) {
            logger.error("cannot add the control columns to " + tableName, e);
            return false;
        }
    }

    /**
     * Registers each data for its org (as created and managed there, under the org's strategy) and
     * gives the org its use range; a tree also gives the org the data's ancestors.
     */
    public UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entity, String tableName, Map<Long, Long> dataOrgMap,
                                                  boolean isTreeType) {
        UpgradeResult result = new UpgradeResult();
        DBRoute route = DBRoute.of(dbKey);
        IBaseDataService service = ServiceFactory.getService(IBaseDataService.class);
        Map<Long, Long> pairs = new LinkedHashMap<>(dataOrgMap);
        if (isTreeType) {
            for (Map.Entry<Long, Long> pair : dataOrgMap.entrySet()) {
                Long parent = pair.getKey();
                while ((parent = DB.query(route, "select fparentid from " + tableName + " where fid = ?", new Object[]{parent},
                        rs -> rs.next() ? rs.getLong(1) : 0L)) != 0L && !pairs.containsKey(parent)) {
                    pairs.put(parent, pair.getValue());
                }
            }
        }
        List<Object[]> useReg = new ArrayList<>(pairs.size());
        List<Object[]> useRange = new ArrayList<>(pairs.size());
        for (Map.Entry<Long, Long> pair : pairs.entrySet()) {
            String strategy = service.getBdCtrlStrgy(entity, String.valueOf(pair.getValue()));
            useReg.add(new Object[]{pair.getValue(), pair.getKey(), pair.getValue(), pair.getValue(), strategy == null ? "" : strategy,
                    pair.getKey(), pair.getValue(), pair.getKey()});
            useRange.add(new Object[]{pair.getKey(), pair.getValue(), pair.getKey(), pair.getValue()});
        }
        try {
            DB.executeBatch(route, "insert into " + tableName + "UseReg(fuseorgid, fdataid, fcreateorgid, fadminorgid, fctrlstrategy,"
                    + " fisassign, fassignorgid, fmasterid) select ?, ?, ?, ?, ?, '0', 0, ? where not exists (select 1 from "
                    + tableName + "UseReg where fuseorgid = ? and fdataid = ?)", useReg);
            DB.executeBatch(route, "insert into " + tableName + "_U(fdataid, fuseorgid) select ?, ? where not exists"
                    + " (select 1 from " + tableName + "_U where fdataid = ? and fuseorgid = ?)", useRange);
            result.setSuccess(true);
            result.setLog(pairs.size() + " data registered");
        } catch (RuntimeException e) {
            logger.error("cannot preset the use ranges of " + entity, e);
            result.setSuccess(false);
            result.setLog(e.getMessage());
        }
        return result;
    }

    /**
     * Fills the control properties of existing rows: a missing strategy with the create org's (or
     * the default) strategy, a missing master with the row itself, a missing manage org with the
     * create org.
     */
    public boolean repairNewPropsValue(String entity) {
        BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        String table = type.getAlias();
        String masterId = type.getProperty(type.getMasterIdPropName()).getAlias();
        IBaseDataService service = ServiceFactory.getService(IBaseDataService.class);
        try {
            List<Long> createOrgs = DB.query(route, "select distinct fcreateorgid from " + table + " where fctrlstrategy = ''", null, rs -> {
                List<Long> orgs = new ArrayList<>();
                while (rs.next()) {
                    orgs.add(rs.getLong(1));
                }
                return orgs;
            });
            for (Long createOrg : createOrgs) {
                String strategy = service.getBdCtrlStrgy(entity, String.valueOf(createOrg));
                if (strategy != null) {
                    DB.execute(route, "update " + table + " set fctrlstrategy = ? where fctrlstrategy = '' and fcreateorgid = ?",
                            new Object[]{strategy, createOrg});
                }
            }
            DB.execute(route, "update " + table + " set " + masterId + " = fid where " + masterId + " = 0", null);
            if (type.getProperty("org") != null) {
                String org = type.getProperty("org").getAlias();
                DB.execute(route, "update " + table + " set " + org + " = fcreateorgid where " + org + " = 0", null);
            }
            return true;
        } catch (RuntimeException e) {
            logger.error("cannot fill the control properties of " + entity, e);
            return false;
        }
    }
}
