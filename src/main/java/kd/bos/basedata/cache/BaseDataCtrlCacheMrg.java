package kd.bos.basedata.cache;

/**
 * Typed regions of the base-data control cache.
 */
public class BaseDataCtrlCacheMrg {
    public static void clearCache(String type, String... keys) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void clearCacheWithPrefix(String type, String prefix) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static String getType4BaseDataFilter() {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static boolean isData(String cachedValue) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static boolean isLoaded(String cachedValue) {
        throw new UnsupportedOperationException("filled by #5");
    }
}
