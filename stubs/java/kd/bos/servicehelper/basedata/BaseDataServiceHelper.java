// Stand-in for the host platform: static access to IBaseDataService.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static void baseDataOrgChangeHandler(DynamicObject dataInfo) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static boolean checkBaseDataCtrl(String entityNumber) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static void clearCache(DynamicObject[] dataArr) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityNumber) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static DynamicObject getCtrlview(String entityNumber) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static String getMasterIdFieldName(String entityNumber) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static String getMasterIdPropName(String entityNumber) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static boolean isNoneCustomEntity(String entityNumber) {
        throw new UnsupportedOperationException("filled by #4");
    }
}
