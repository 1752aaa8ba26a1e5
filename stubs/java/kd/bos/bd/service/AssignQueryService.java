// Stand-in for the host platform: assign queries of the base-data engine.
package kd.bos.bd.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssignQueryService {
    public AssignQueryService(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public Map<Long, List<Long>> assignQueryByData(List<Long> dataIds, Long orgId, String ctrlStrategy) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public List<Long> checkHasAssignData(Set<Long> dataIds) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public Set<Long> getAllCuSubordinateOrgIds(Long ctrlViewId, Long orgId) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public List<Long> getAssignTypeDataList(String entity, Long orgId) {
        throw new UnsupportedOperationException("filled by #6");
    }
}
