// Stand-in for the host platform: maintenance of the use data of an entity.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

public class BaseDataMaintenanceService {

    private final String entity;

    public BaseDataMaintenanceService(String entity) {
        this.entity = entity;
    }

    /** Rebuilds the use ranges of the orgs. */
    public void correctOrgUseData(Set<Long> orgIds) {
        ServiceFactory.getService(IBaseDataService.class).refreshBaseDataUseRange(entity, new ArrayList<>(orgIds));
    }
}
