package kd.bos.basedata.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.IBaseDataService;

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
        return new BaseDataServiceImpl();
    }
}
