// Stand-in for the host platform: static access to the IBaseDataService found by ServiceFactory.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

public class BaseDataServiceHelper {

    private static IBaseDataService service() {
        return ServiceFactory.getService(IBaseDataService.class);
    }

    public static void baseDataOrgChangeHandler(DynamicObject dataInfo) {
        service().baseDataOrgChangeHandler(dataInfo);
    }

    public static boolean checkBaseDataCtrl(String entityNumber) {
        return service().checkBaseDataCtrl(entityNumber);
    }

    public static void clearCache(DynamicObject[] dataArr) {
        service().clearCache(dataArr);
    }

    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityNumber) {
        return service().getBaseDataCtrlPlugin(entityNumber);
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return service().getBaseDataFilter(entityNumber, orgId);
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean isRemoveDup) {
        return service().getBaseDataFilter(entityNumber, orgIds, isRemoveDup);
    }

    public static DynamicObject getCtrlview(String entityNumber) {
        return service().getCtrlview(entityNumber);
    }

    public static String getMasterIdFieldName(String entityNumber) {
        return service().getMasterIdFieldName(entityNumber);
    }

    public static String getMasterIdPropName(String entityNumber) {
        return service().getMasterIdPropName(entityNumber);
    }

    public static boolean isNoneCustomEntity(String entityNumber) {
        return service().isNoneCustomEntity(entityNumber);
    }
}
