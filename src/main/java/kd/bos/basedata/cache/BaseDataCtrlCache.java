package kd.bos.basedata.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cached control state of base data.
 */
public class BaseDataCtrlCache {
    public static void cleanIsHasBaseDataUseRange(String entity, Collection<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void clearBaseDataFilter(String entity, Set<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void clearBaseDataUseRange(String entity, Long orgId) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void clearBaseDataUseRange(String entity, Set<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void clearWithPrefixBaseDataUseRange(String entity) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static String getBaseDataFilter(String key) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static String getVerifyOrgProperty(String key) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static Boolean hasGlobalShareData(String entity) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static Boolean isHasBaseDataUseRange(String entity, Long orgId) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static Map<Long, Boolean> isHasBaseDataUseRangeBatch(String entity, List<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static Boolean isHasIndividualData(String entity) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void updateBaseDataFilter(String key, String serializedFilter) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void updateBaseDataUseRangeBatch(Map<String, String> keyValues) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void updateHasGlobalShareData(String entity, boolean hasData) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void updateIsHasBaseDataUseRange(String entity, Long orgId, boolean hasData) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void updateIsHasBaseDataUseRangeBatch(String entity, Map<Long, Boolean> orgHasUseRange) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void updateIsHasIndividualData(String entity, boolean hasData) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void updateVerifyOrgPropertyCache(String key, String value) {
        throw new UnsupportedOperationException("filled by #5");
    }
}
