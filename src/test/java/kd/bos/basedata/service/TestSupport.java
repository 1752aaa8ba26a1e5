package kd.bos.basedata.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

/** Rows for the tests, written with plain SQL, and the service as callers reach it. */
final class TestSupport {

    private TestSupport() {
    }

    static long id() {
        return DB.genLongId("test");
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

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
        sql("insert into t_org_org(fid, fnumber, fname) values (?, ?, ?)", org, "O" + org, "org " + org);
        place(view, org, parent, ctrlUnit);
        return org;
    }

    static void place(long view, long org, long parent, boolean ctrlUnit) {
        sql("insert into t_org_structure(fid, fviewid, forgid, fparentid, fisctrlunit, flongnumber) values (?, ?, ?, ?, ?, ?)",
                id(), view, org, parent, ctrlUnit ? "1" : "0", "" + org);
    }
}
