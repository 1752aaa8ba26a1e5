// Stand-in for the host platform: maintenance of use data.
package kd.bos.bd.service;

import java.util.Set;

public class BaseDataMaintenanceService {
    public BaseDataMaintenanceService(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void correctOrgUseData(Set<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #6");
    }
}
