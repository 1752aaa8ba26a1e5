// Stand-in for the host platform: copies of entity rows.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {

    private final boolean deep;

    /** The stand-in holds only stored properties, so the first flag changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean deep) {
        this.deep = deep;
    }

    /** A copy with the same values, the id included; deep, entry rows are copied too. */
    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            Object v = value.getValue();
            if (deep && v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row));
                }
                v = rows;
            }
            copy.getValues().put(value.getKey(), v);
        }
        return copy;
    }
}
