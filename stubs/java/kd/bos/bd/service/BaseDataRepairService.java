// Stand-in for the host platform: repairs of the use-right tables of controlled base data.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataRepairService {

    private static IBaseDataService service() {
        return ServiceFactory.getService(IBaseDataService.class);
    }

    /** A saved org: the use ranges of the orgs are rebuilt for every controlled entity. */
    public void orgSaveHandler(List<Long> orgIds) {
        for (DynamicObject config : QueryServiceHelper.query("bd_bddefctrlstrtgy", "basedataid", null)) {
            service().refreshBaseDataUseRange(config.getString("basedataid"), new ArrayList<>(orgIds));
        }
    }

    /**
     * Control-unit share: each org gets the use range of the audited CU-share data ("6") created by
     * itself or its superiors in the control view, unless it is excluded from it.
     */
    public void repairCushare(String entity, List<Long> orgIds) {
        DynamicObject ctrlView = service().getCtrlview(entity);
        if (ctrlView == null) {
            return;
        }
        BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String table = type.getAlias();
        String status = type.getBillStatus() == null ? null : type.getProperty(type.getBillStatus()).getAlias();
        for (Long orgId : orgIds) {
            List<Long> creators = new ArrayList<>(OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), orgId));
            creators.add(orgId);
            SqlBuilder sql = new SqlBuilder();
            sql.append("insert into " + table + "_U (fdataid, fuseorgid) select t.fid, ? from " + table + " t where t.fctrlstrategy = '6'", orgId);
            if (status != null) {
                sql.append(" and t." + status + " = 'C'");
            }
            sql.append(" and").appendIn("t.fcreateorgid", creators);
            sql.append(" and not exists (select 1 from " + table + "_U u where u.fdataid = t.fid and u.fuseorgid = ?)", orgId);
            sql.append(" and not exists (select 1 from " + table + "Exc e where e.fdataid = t.fid and e.fuseorgid = ?)", orgId);
            DB.execute(DBRoute.of(type.getDBRouteKey()), sql);
        }
    }

    /**
     * An org must not use two data of one master: where it does, it keeps its own copy (or else the
     * master itself) and the others leave its use range.
     */
    public void repairDupUseRang(String entity, List<Long> orgIds, List<Long> masterIds) {
        if (orgIds.isEmpty() || masterIds.isEmpty()) {
            return;
        }
        BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String table = type.getAlias();
        String masterId = type.getProperty(type.getMasterIdPropName()).getAlias();
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select u.fuseorgid, t.fid, t." + masterId + ", t.fcreateorgid from " + table + "_U u inner join " + table
                + " t on t.fid = u.fdataid where").appendIn("u.fuseorgid", orgIds).append(" and").appendIn("t." + masterId, masterIds);
        Map<String, List<long[]>> byOrgAndMaster = DB.query(route, sql, rs -> {
            Map<String, List<long[]>> rows = new HashMap<>();
            while (rs.next()) {
                rows.computeIfAbsent(rs.getLong(1) + "/" + rs.getLong(3), k -> new ArrayList<>())
                        .add(new long[]{rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4)});
            }
            return rows;
        });
        List<Object[]> removed = new ArrayList<>();
        for (List<long[]> rows : byOrgAndMaster.values()) {
            if (rows.size() < 2) {
                continue;
            }
            long[] kept = rows.stream().filter(r -> r[3] == r[0] && r[1] != r[2]).findFirst()
                    .orElse(rows.stream().filter(r -> r[1] == r[2]).findFirst().orElse(rows.get(0)));
            rows.stream().filter(r -> r != kept).forEach(r -> removed.add(new Object[]{r[1], r[0]}));
        }
        if (!removed.isEmpty()) {
            DB.executeBatch(route, "delete from " + table + "_U where fdataid = ? and fuseorgid = ?", removed);
        }
    }
}
