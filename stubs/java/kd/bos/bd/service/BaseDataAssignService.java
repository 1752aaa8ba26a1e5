// Stand-in for the host platform: assignment on the new control model.
package kd.bos.bd.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseDataAssignService {
    public BaseDataAssignService(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public Map<Long, Map<Long, String>> batchAssignAdapter(Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void cancelAssign(Map<Long, Set<Long>> cancelData) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public boolean isAssignData(Long dataId, Long useOrgId) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public boolean isHasAssignData(Long dataId) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void setAppId(String appId) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void setOpOrgId(Long opOrgId) {
        throw new UnsupportedOperationException("filled by #6");
    }
}
