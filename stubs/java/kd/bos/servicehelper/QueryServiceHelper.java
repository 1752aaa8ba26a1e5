// Stand-in for the host platform: flat rows of entity queries, each value under its select path or alias.
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.create().queryRows(entityName, "id", filters, null, 1, false).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.create().queryRows(entityName, selectFields, filters, orderBys, -1, false);
    }

    /** The stand-in keeps no history of base data, so the rows as they are now are the rows of any date. */
    public static DynamicObjectCollection queryByDate(String entityName, String selectFields, QFilter[] filters, Date date) {
        return query(entityName, selectFields, filters);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.create().queryRows(entityName, selectFields, filters, null, 1, false);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
