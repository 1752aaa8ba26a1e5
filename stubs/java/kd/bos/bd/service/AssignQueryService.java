// Stand-in for the host platform: assign queries of the base-data engine; the new-model ones are not rebuilt.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AssignQueryService {

    private final String entity;

    public AssignQueryService(String entity) {
        this.entity = entity;
    }

    public Map<Long, List<Long>> assignQueryByData(List<Long> dataIds, Long orgId, String ctrlStrategy) {
        // Throws in this stub for any call, unlike the platform class, which runs the assign
        // query.
        throw new UnsupportedOperationException(BaseDataCommonService.NEW_MODEL);
    }

    public List<Long> checkHasAssignData(Set<Long> dataIds) {
        throw new UnsupportedOperationException(BaseDataCommonService.NEW_MODEL);
    }

    /** The enabled control units below the org in the control view. */
    public Set<Long> getAllCuSubordinateOrgIds(Long ctrlViewId, Long orgId) {
        List<Long> subordinates = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewId, Collections.singletonList(orgId), false);
        Set<Long> ctrlUnits = new HashSet<>();
        QFilter[] filters = {new QFilter("view", "=", ctrlViewId), new QFilter("org", "in", new ArrayList<>(subordinates)),
                new QFilter("isctrlunit", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)};
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", filters)) {
            ctrlUnits.add(row.getLong("org"));
        }
        return ctrlUnits;
    }

    public List<Long> getAssignTypeDataList(String entity, Long orgId) {
        throw new UnsupportedOperationException(BaseDataCommonService.NEW_MODEL);
    }
}
