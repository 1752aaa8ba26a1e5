// Stand-in for the host platform: queries and rows of entities.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public DynamicObject getById(String entityName, Object pk) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public IDataEntityType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        throw new UnsupportedOperationException("filled by #3");
    }
}
