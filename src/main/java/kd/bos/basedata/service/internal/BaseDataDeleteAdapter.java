package kd.bos.basedata.service.internal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Removes the use rights of deleted base data.
 */
public class BaseDataDeleteAdapter {
    public static void baseDataDeleteHandler(DynamicObject[] dataInfos) {
        throw new UnsupportedOperationException("filled by #5");
    }
}
