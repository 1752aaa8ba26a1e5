// Stand-in for the host platform: a row of an entity, its values by property name (or by select alias).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** The values this row holds, by property name or select alias. */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A value by name. Paths go through references ("createorg.id", "createorg.name"); "x_id" and
     * "x.id" read the id of the reference x, whether it holds an object or a bare id.
     */
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            String rest = prop.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (prop.endsWith("_id") && values.containsKey(prop.substring(0, prop.length() - 3))) {
            Object ref = values.get(prop.substring(0, prop.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return values.get(prop + ".id");
    }

    public BigDecimal getBigDecimal(String prop) {
        Object value = get(prop);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public boolean getBoolean(String prop) {
        Object value = get(prop);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A reference as an object; a reference held as a bare id is loaded. */
    public DynamicObject getDynamicObject(String prop) {
        Object value = get(prop);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicProperty property = type == null ? null : (DynamicProperty) type.getProperty(prop);
        if (property == null || property.getRefEntity() == null) {
            throw new KDException(prop + " is not a reference");
        }
        return ORM.create().getById(property.getRefEntity(), value);
    }

    public long getLong(String prop) {
        Object value = get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isBlank() ? 0L : Long.parseLong(value.toString().trim());
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String prop) {
        Object value = get(prop);
        return value == null ? null : value.toString();
    }

    /**
     * Sets a value; "x_id" sets the reference x to a bare id. A row of an entity takes only the
     * properties of its type (and the names it already holds).
     */
    public void set(String prop, Object value) {
        if (!values.containsKey(prop) && type != null && type.getProperty(prop) == null) {
            String ref = prop.endsWith("_id") ? prop.substring(0, prop.length() - 3) : null;
            if (ref == null || type.getProperty(ref) == null) {
                throw new KDException("entity " + type.getName() + " has no property " + prop);
            }
            prop = ref;
        }
        values.put(prop, value);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
