// Stand-in for the host platform: common services of the base-data engine; the new control model is not rebuilt.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataCommonService {

    static final String NEW_MODEL = "new control model is not part of this stand-in";

    /** The id of a reference held as an object or as an id; 0 when absent. */
    public static Long getLongPropertyFromDynamicObject(DynamicObject data, String prop) {
        Object value = data.get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : 0L;
    }

    /** The stand-in has no new control model: every entity keeps its use rights in tables. */
    public static boolean isNewModel(String entity) {
        return false;
    }

    /** Whether the master id is a reference of its own, through which the master's number is read. */
    public static boolean isOtherMasterIdType(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicProperty masterId = (DynamicProperty) type.getProperty(type.getMasterIdPropName());
        return masterId != null && masterId.getRefEntity() != null;
    }

    /** Whether the entity is a tree: its parent is a row of the same entity. */
    public static boolean isTreeType(String entity) {
        DynamicProperty parent = (DynamicProperty) EntityMetadataCache.getDataEntityType(entity).getProperty("parent");
        return parent != null && entity.equals(parent.getRefEntity());
    }

    public void changeOrgPermOnNewModel(String entity, DynamicObject targetOrg, List<Long> dataIds, Long srcCreateOrgId) {
        throw new UnsupportedOperationException(NEW_MODEL);
    }

    public void changeStrategyOnNewModel(String entity, String newCtrlStrategy, List<Long> dataIds) {
        throw new UnsupportedOperationException(NEW_MODEL);
    }

    public QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean isRemoveDup) {
        throw new UnsupportedOperationException(NEW_MODEL);
    }

    public QFilter getBaseDataFilter(String entity, Long orgId) {
        throw new UnsupportedOperationException(NEW_MODEL);
    }

    public QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        throw new UnsupportedOperationException(NEW_MODEL);
    }

    /** Child to parent for every step from each org up to topOrgId in the entity's control view. */
    public Map<Long, Long> getChild2ParentOrgMap(List<Long> orgIds, Long topOrgId, String entity) {
        Map<Long, Long> child2Parent = new HashMap<>(16);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (ctrlView == null) {
            return child2Parent;
        }
        for (Long orgId : orgIds) {
            List<Long> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), orgId);
            Collections.reverse(superiors);
            Long child = orgId;
            for (Long parent : superiors) {
                if (child.equals(topOrgId)) {
                    break;
                }
                child2Parent.put(child, parent);
                child = parent;
            }
        }
        return child2Parent;
    }

    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entity, List<Long> orgIds) {
        Set<Long> ctrlUnits = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            Long ctrlUnit = getSupCtrlUnitIfIsUnCtrlUint(entity, orgId);
            if (ctrlUnit != 0L) {
                ctrlUnits.add(ctrlUnit);
            }
        }
        return new ArrayList<>(ctrlUnits);
    }

    /** The org itself when it is a control unit of the entity's control view, else its nearest superior one, else 0. */
    public Long getSupCtrlUnitIfIsUnCtrlUint(String entity, Long orgId) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        return ctrlView == null ? 0L : OrgServiceHelper.getCtrlUnitByOrgId((Long) ctrlView.getPkValue(), orgId);
    }

    public void handleNewCtrlData(DynamicObject[] dataArr) {
        throw new UnsupportedOperationException(NEW_MODEL);
    }

    public DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        throw new UnsupportedOperationException(NEW_MODEL);
    }

    public DynamicObjectCollection queryBaseDataByDate(String entity, Long orgId, QFilter filter, String selectFields, Date queryDate) {
        throw new UnsupportedOperationException(NEW_MODEL);
    }

    public Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter, String selectFields) {
        throw new UnsupportedOperationException(NEW_MODEL);
    }
}
