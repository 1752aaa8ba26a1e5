// Stand-in for the host platform: assignment on the new control model; the new control model is not rebuilt.
package kd.bos.bd.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseDataAssignService {
    /**
     * The constructor throws in this stub, so no method here can ever run; the platform class
     * builds a usable assign service.
     */
    public BaseDataAssignService(String entity) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public Map<Long, Map<Long, String>> batchAssignAdapter(Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public void cancelAssign(Map<Long, Set<Long>> cancelData) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public boolean isAssignData(Long dataId, Long useOrgId) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public boolean isHasAssignData(Long dataId) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public void setAppId(String appId) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public void setOpOrgId(Long opOrgId) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }
}
