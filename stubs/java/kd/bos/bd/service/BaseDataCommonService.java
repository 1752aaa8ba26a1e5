// Stand-in for the host platform: common services of the base-data engine.
package kd.bos.bd.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class BaseDataCommonService {
    public static Long getLongPropertyFromDynamicObject(DynamicObject data, String prop) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public static boolean isNewModel(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public static boolean isOtherMasterIdType(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public static boolean isTreeType(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void changeOrgPermOnNewModel(String entity, DynamicObject targetOrg, List<Long> dataIds, Long srcCreateOrgId) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void changeStrategyOnNewModel(String entity, String newCtrlStrategy, List<Long> dataIds) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean isRemoveDup) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public QFilter getBaseDataFilter(String entity, Long orgId) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public Map<Long, Long> getChild2ParentOrgMap(List<Long> orgIds, Long topOrgId, String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entity, List<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public Long getSupCtrlUnitIfIsUnCtrlUint(String entity, Long orgId) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void handleNewCtrlData(DynamicObject[] dataArr) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public DynamicObjectCollection queryBaseDataByDate(String entity, Long orgId, QFilter filter, String selectFields, Date queryDate) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter, String selectFields) {
        throw new UnsupportedOperationException("filled by #6");
    }
}
