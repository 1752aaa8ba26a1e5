package kd.bos.basedata.service.internal;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * Control strategies, control views and control orgs of base data.
 */
public class BaseDataCtrlAdapter {
    public static Map<String, String> batchSelectOrgCtrlStrategy(String entity, List<Long> createOrgs) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static Boolean checkBaseDataCtrl(String entityId) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static DynamicObjectCollection getAllUseOrg(String entityType) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static Long getBaseDataCreateOrgId(DynamicObject data) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static List<Long> getBdCtrlOrgList(String entity) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static List<Long> getCreateOrgList(String entity, String appId) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static DynamicObject getCtrlStrategy(DynamicObject dataObj) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static String getCtrlStrategyViewSchema(String entity) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static List<Long> getCuOrgList(Long orgViewId, List<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static DynamicObject getDefaultCtrlStrategy(String entityId) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static List<Long> getDirectSubordinateOrgList(Long orgViewId, Long parentOrgId) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static Map<Long, List<Long>> getDirectSubordinateOrgList(Long orgViewId, List<Long> parentOrgIds) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static String getMasterIdFieldName(String entity) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static String getMasterIdPropName(String entity) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static String getOrgCtrlStrategy(String entity, String createOrg) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static void handleDisable(String entityId, DynamicObject[] objs) {
        throw new UnsupportedOperationException("filled by #5");
    }

    public static boolean handleEnable(String entityId, DynamicObject[] objs) {
        throw new UnsupportedOperationException("filled by #5");
    }
}
