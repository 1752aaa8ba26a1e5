/*
 * Keeps one concurrent map per cache type inside a process-wide concurrent map, and creates each
 * region lazily. get, put and both clear methods all go through region, so even a read or clear of
 * an unknown type leaves an empty region behind. isLoaded and isData tell apart the three results
 * of a read: null, the marker, or real data.
 */
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基础资料管控缓存管理：按类型分区的缓存，值为字符串。
 * A value cached as null is kept as the marker "DATA_LOADED", so that "not loaded" (no entry) and
 * "loaded but empty" stay apart.
 */
public class BaseDataCtrlCacheMrg {

    static final String LOADED_MARKER = "DATA_LOADED";

    private static final String TYPE_BASEDATA_FILTER = "bd_ctrl_basedatafilter";

    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();

    private static Map<String, String> region(String type) {
        return REGIONS.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    static String get(String type, String key) {
        return region(type).get(key);
    }

    static void put(String type, String key, String value) {
        // ConcurrentHashMap rejects null values, so the marker also keeps this put from throwing.
        region(type).put(key, null == value ? LOADED_MARKER : value);
    }

    public static void clearCache(String type, String... keys) {
        Map<String, String> region = region(type);
        for (String key : keys) {
            region.remove(key);
        }
    }

    public static void clearCacheWithPrefix(String type, String prefix) {
        region(type).keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * 基础资料过滤条件缓存类型，键为实体标识+组织ID（无分隔符）
     */
    public static String getType4BaseDataFilter() {
        return TYPE_BASEDATA_FILTER;
    }

    /**
     * 缓存值是否为真实数据（已加载且非空）
     */
    public static boolean isData(String cachedValue) {
        return isLoaded(cachedValue) && !LOADED_MARKER.equals(cachedValue);
    }

    /**
     * 缓存值是否已加载（包括加载后为空）
     */
    public static boolean isLoaded(String cachedValue) {
        return null != cachedValue;
    }
}
