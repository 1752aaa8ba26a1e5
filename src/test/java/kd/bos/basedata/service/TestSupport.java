package kd.bos.basedata.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Rows for the tests, written with plain SQL, and the service as callers reach it. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Every row, org and view takes a fresh platform id, so runs never collide.
     */
    static long id() {
        return DB.genLongId("test");
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    /**
     * The service as callers get it from the factory, not the implementation class.
     */
    static IBaseDataService service() {
        return ServiceFactory.getService(IBaseDataService.class);
    }

    /** A new org view whose org function (tree type) is its own number. */
    static long view() {
        long view = id();
        sql("insert into t_org_viewschema(fid, fnumber, fname, ftreetype) values (?, ?, ?, ?)", view, "" + view, "view " + view, "" + view);
        return view;
    }

    /** A new org placed in the view under parent (0 for a root). */
    static long org(long view, long parent, boolean ctrlUnit) {
        long org = id();
        // The org number is "O" followed by its id.
        sql("insert into t_org_org(fid, fnumber, fname) values (?, ?, ?)", org, "O" + org, "org " + org);
        place(view, org, parent, ctrlUnit);
        return org;
    }

    /** Places the org in the view; its long number is its parent's followed by its own id. */
    static void place(long view, long org, long parent, boolean ctrlUnit) {
        // With parent 0, or a parent not placed in this view, no row is found and the long number
        // is just the org id. Parent long number "3.5" and org 12 give "3.5.12".
        String parentNumber = DB.query(DBRoute.base, "select flongnumber from t_org_structure where fviewid = ? and forgid = ?",
                new Object[]{view, parent}, rs -> rs.next() ? rs.getString(1) + "." : "");
        sql("insert into t_org_structure(fid, fviewid, forgid, fparentid, fisctrlunit, flongnumber) values (?, ?, ?, ?, ?, ?)",
                id(), view, org, parent, ctrlUnit ? "1" : "0", parentNumber + org);
    }

    /**
     * Stays 0 until the first call.
     */
    private static long materialView;

    /** The control view of bd_material, made once; the entity's default strategy is CU assign ("1"). */
    static synchronized long materialView() {
        // Made once per JVM, so every test shares one view and one set of strategy rows.
        // synchronized keeps two threads from making two.
        if (materialView == 0L) {
            materialView = view();
            sql("insert into t_bd_bddefctrlstrtgy(fid, fbasedataid, fctrlviewid, fctrlstrategy) values (?, 'bd_material', ?, '1')",
                    id(), materialView);
            sql("insert into t_bd_basedataview(fid, fbasedataid, fctrlviewid) values (?, 'bd_material', ?)", id(), materialView);
        }
        return materialView;
    }

    /** A material saved through the ORM and then added through the service, as the platform does on save. */
    static DynamicObject material(long createOrg, String strategy, String status) {
        materialView();
        DynamicObject material = ORM.create().newDynamicObject(EntityMetadataCache.getDataEntityType("bd_material"));
        long id = id();
        material.set("id", id);
        material.set("number", "M" + id);
        material.set("name", "material " + id);
        // Its own master, like new data that is no copy.
        material.set("masterid", id);
        material.set("createorg", createOrg);
        material.set("org", createOrg);
        material.set("ctrlstrategy", strategy);
        material.set("status", status);
        // Saved before the add handler runs so that the handler finds the row. The row is then
        // reloaded to show what the handler wrote.
        SaveServiceHelper.save(new DynamicObject[]{material});
        service().baseDataAddnewHandler(new DynamicObject[]{material});
        return BusinessDataServiceHelper.loadSingle(id, "bd_material");
    }

    /** The ids of the entity's rows that pass the filters. */
    static Set<Long> ids(String entity, QFilter... filters) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The number of rows of the table that the condition selects. */
    static long count(String table, String where, Object... params) {
        return DB.query(DBRoute.base, "select count(*) from " + table + " where " + where, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** The values of the first column of a query, as longs. */
    static Set<Long> longs(String sql, Object... params) {
        // Duplicates collapse and order is lost, so compare results with Set.of.
        return DB.query(DBRoute.base, sql, params, rs -> {
            Set<Long> values = new HashSet<>();
            while (rs.next()) {
                values.add(rs.getLong(1));
            }
            return values;
        });
    }
}
