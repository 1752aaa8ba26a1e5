package kd.bos.basedata.service.internal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Registers new base data for its create org.
 */
public class BaseDataAddAdapter {
    public static void baseDataAddnewHandler(DynamicObject[] objs) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void baseDataSubmitHandler(DynamicObject[] datas) {
        throw new UnsupportedOperationException("filled by #5");
    }
}
