// Stand-in for the host platform: a row of an entity, its properties by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    public Object get(String prop) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public BigDecimal getBigDecimal(String prop) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public boolean getBoolean(String prop) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public DynamicObjectType getDataEntityType() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public DynamicObject getDynamicObject(String prop) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public DynamicObjectType getDynamicObjectType() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public long getLong(String prop) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public Object getPkValue() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public String getString(String prop) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public void set(String prop, Object value) {
        throw new UnsupportedOperationException("filled by #3");
    }
}
