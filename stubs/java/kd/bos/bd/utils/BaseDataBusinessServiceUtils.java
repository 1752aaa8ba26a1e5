// Stand-in for the host platform: extension lookups of the base-data engine.
package kd.bos.bd.utils;

import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.IBaseDataUseRangeExtService;

public class BaseDataBusinessServiceUtils {
    public static IBaseDataSubExtService getBaseDataSubExtService(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public static IBaseDataUseRangeExtService getBaseDataUseRangeExtService(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public static boolean isEnableVersion(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }
}
