// Stand-in for the host platform: flat rows of entity queries.
package kd.bos.servicehelper;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObjectCollection queryByDate(String entityName, String selectFields, QFilter[] filters, Date date) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("filled by #3");
    }
}
