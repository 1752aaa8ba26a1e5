// Stand-in for the host platform: deep copies of entity rows.
package kd.bos.dataentity.entity;

public class CloneUtils {
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        throw new UnsupportedOperationException("filled by #3");
    }

    public Object clone(DynamicObject source) {
        throw new UnsupportedOperationException("filled by #3");
    }
}
