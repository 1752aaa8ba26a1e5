/*
 * Wraps the string store of BaseDataCtrlCacheMrg in typed keys and flags for three regions: use
 * range, base-data filter and org-property check. Writers turn booleans into "true" or "false"
 * with String.valueOf, and readers turn them back through toBoolean. The batch and set variants
 * only loop over the single-key calls. Nothing here loads data: callers fill the cache after their
 * own queries and clear it when relations change.
 */
package kd.bos.basedata.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 基础资料管控缓存。
 * Use-range flags are kept per entity + org (no separator); the filter region holds the
 * base-data filters (entity + org) and the per-entity share and individualization flags, so that
 * clearing the filters of an entity by prefix clears those flags too. Boolean getters answer null
 * when nothing is cached.
 */
public class BaseDataCtrlCache {

    private static final String TYPE_USE_RANGE = "bd_ctrl_userange";

    private static final String TYPE_VERIFY_ORG_PROPERTY = "bd_ctrl_verifyorgproperty";

    private static final String GLOBAL_SHARE_SUFFIX = "_globalshare";

    private static final String INDIVIDUAL_SUFFIX = "_individual";

    /**
     * A missing entry gives null, so callers can tell "not cached" from false. The loaded marker,
     * and any text other than "true" (any case), reads as false, as Boolean.valueOf does.
     */
    private static Boolean toBoolean(String value) {
        return null == value ? null : Boolean.valueOf(value);
    }

    /**
     * Clears one exact key per org. An empty collection clears nothing, and a null org id still
     * builds a key ending in "null".
     */
    public static void cleanIsHasBaseDataUseRange(String entity, Collection<Long> orgIds) {
        for (Long orgId : orgIds) {
            clearBaseDataUseRange(entity, orgId);
        }
    }

    public static void clearBaseDataFilter(String entity, Set<Long> orgIds) {
        for (Long orgId : orgIds) {
            // Only exact entity+org keys are removed. The _globalshare and _individual flags stay,
            // because their keys end with a suffix rather than an org id.
            BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), entity + orgId);
        }
    }

    public static void clearBaseDataUseRange(String entity, Long orgId) {
        BaseDataCtrlCacheMrg.clearCache(TYPE_USE_RANGE, entity + orgId);
    }

    public static void clearBaseDataUseRange(String entity, Set<Long> orgIds) {
        cleanIsHasBaseDataUseRange(entity, orgIds);
    }

    /**
     * Prefix matching also removes the keys of any entity whose name begins with this one. For
     * example, clearing "bd_a" also removes "bd_ab100".
     */
    public static void clearWithPrefixBaseDataUseRange(String entity) {
        BaseDataCtrlCacheMrg.clearCacheWithPrefix(TYPE_USE_RANGE, entity);
    }

    /**
     * @return 缓存的序列化过滤条件；未加载时为null，加载后为空时为标记值
     */
    public static String getBaseDataFilter(String key) {
        return BaseDataCtrlCacheMrg.get(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), key);
    }

    public static String getVerifyOrgProperty(String key) {
        return BaseDataCtrlCacheMrg.get(TYPE_VERIFY_ORG_PROPERTY, key);
    }

    /**
     * Reads the filter region under entity + "_globalshare". It is null until
     * updateHasGlobalShareData runs for the entity, or after that key has been cleared.
     */
    public static Boolean hasGlobalShareData(String entity) {
        return toBoolean(getBaseDataFilter(entity + GLOBAL_SHARE_SUFFIX));
    }

    public static Boolean isHasBaseDataUseRange(String entity, Long orgId) {
        return toBoolean(BaseDataCtrlCacheMrg.get(TYPE_USE_RANGE, entity + orgId));
    }

    /**
     * @return 已缓存组织的标记，未缓存的组织不在结果中
     */
    public static Map<Long, Boolean> isHasBaseDataUseRangeBatch(String entity, List<Long> orgIds) {
        // Lets callers find which orgs still need a query. For example, orgs [1, 2] with only org
        // 1 cached as false give {1=false}.
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Boolean hasData = isHasBaseDataUseRange(entity, orgId);
            if (null != hasData) {
                result.put(orgId, hasData);
            }
        }
        return result;
    }

    public static Boolean isHasIndividualData(String entity) {
        return toBoolean(getBaseDataFilter(entity + INDIVIDUAL_SUFFIX));
    }

    public static void updateBaseDataFilter(String key, String serializedFilter) {
        BaseDataCtrlCacheMrg.put(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), key, serializedFilter);
    }

    /**
     * Keys are used as given, so callers must already join entity and org id the way the
     * single-org methods do. A null value is stored as the loaded marker.
     */
    public static void updateBaseDataUseRangeBatch(Map<String, String> keyValues) {
        keyValues.forEach((key, value) -> BaseDataCtrlCacheMrg.put(TYPE_USE_RANGE, key, value));
    }

    public static void updateHasGlobalShareData(String entity, boolean hasData) {
        updateBaseDataFilter(entity + GLOBAL_SHARE_SUFFIX, String.valueOf(hasData));
    }

    /**
     * Stored as "true" or "false", which isHasBaseDataUseRange reads back through toBoolean.
     */
    public static void updateIsHasBaseDataUseRange(String entity, Long orgId, boolean hasData) {
        BaseDataCtrlCacheMrg.put(TYPE_USE_RANGE, entity + orgId, String.valueOf(hasData));
    }

    public static void updateIsHasBaseDataUseRangeBatch(String entity, Map<Long, Boolean> orgHasUseRange) {
        orgHasUseRange.forEach((orgId, hasData) -> updateIsHasBaseDataUseRange(entity, orgId, hasData));
    }

    public static void updateIsHasIndividualData(String entity, boolean hasData) {
        updateBaseDataFilter(entity + INDIVIDUAL_SUFFIX, String.valueOf(hasData));
    }

    public static void updateVerifyOrgPropertyCache(String key, String value) {
        BaseDataCtrlCacheMrg.put(TYPE_VERIFY_ORG_PROPERTY, key, value);
    }
}
