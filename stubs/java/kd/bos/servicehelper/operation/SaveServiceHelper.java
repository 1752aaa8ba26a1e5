// Stand-in for the host platform: saves entity rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("filled by #3");
    }
}
