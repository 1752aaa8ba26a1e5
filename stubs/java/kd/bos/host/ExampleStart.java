// Stand-in for the host platform: the host's part of a start; it sets up a control view, saves a material, assigns it and prints who may use it.
package kd.bos.host;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExampleStart {

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    public static void main(String[] args) {
        System.out.println("database: " + System.getProperty(DB.URL_SETTING, "in memory"));
        long view = DB.genLongId("view"), headOffice = DB.genLongId("org"), branch = DB.genLongId("org");
        sql("insert into t_org_viewschema(fid, fnumber, fname, ftreetype) values (?, ?, 'control view', ?)", view, "" + view, "" + view);
        sql("insert into t_org_org(fid, fnumber, fname) values (?, 'HQ', 'Head office'), (?, 'BR', 'Branch')", headOffice, branch);
        sql("insert into t_org_structure(fid, fviewid, forgid, fparentid, fisctrlunit, flongnumber) values (?, ?, ?, 0, '1', 'HQ'),"
                + " (?, ?, ?, ?, '1', 'HQ.BR')", DB.genLongId("s"), view, headOffice, DB.genLongId("s"), view, branch, headOffice);
        sql("delete from t_bd_bddefctrlstrtgy where fbasedataid = 'bd_material'");
        sql("insert into t_bd_bddefctrlstrtgy(fid, fbasedataid, fctrlviewid, fctrlstrategy) values (?, 'bd_material', ?, '1')",
                DB.genLongId("cfg"), view);

        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(headOffice);
        IBaseDataService service = ServiceFactory.getService(IBaseDataService.class);

        DynamicObject material = ORM.create().newDynamicObject(EntityMetadataCache.getDataEntityType("bd_material"));
        long id = DB.genLongId("material");
        material.set("id", id);
        material.set("number", "M-001");
        material.set("name", "Steel plate");
        material.set("masterid", id);
        material.set("createorg", headOffice);
        material.set("org", headOffice);
        material.set("ctrlstrategy", "1");
        material.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{material});
        service.baseDataAddnewHandler(new DynamicObject[]{material});

        Map<Long, Map<Long, String>> failures = service.batchAssign("bd_material", headOffice, Collections.singletonList(id),
                Collections.singletonList(branch));
        System.out.println("assigned M-001 to Branch, failures: " + failures);
        for (Map.Entry<Long, String> org : Map.of(headOffice, "Head office", branch, "Branch").entrySet()) {
            QFilter[] filters = {service.getBaseDataFilter("bd_material", org.getKey()), new QFilter("id", "=", id)};
            System.out.println(org.getValue() + " may use M-001: " + QueryServiceHelper.exists("bd_material", filters));
        }
    }
}
