// Stand-in for the host platform: full entity rows, loaded by id or filter.
package kd.bos.servicehelper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("filled by #3");
    }
}
