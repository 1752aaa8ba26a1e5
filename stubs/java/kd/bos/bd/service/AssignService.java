// Stand-in for the host platform: the assign service of the base-data engine.
package kd.bos.bd.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.basedata.BaseDataResponse;

public class AssignService {
    public AssignService(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean notVisible) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void autoIndividualOnOriginalModel(Long assignOrgId, List<Long> dataIds, Set<Long> orgIds, Map<Long, Set<Long>> unableAssignMap) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public BaseDataResponse executeAssignOnFreeStrategy(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #6");
    }
}
