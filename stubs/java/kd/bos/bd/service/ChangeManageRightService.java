// Stand-in for the host platform: moves base data to another manage org, through IBaseDataService.managePermChange.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Fails data not created by a given useOrgId and passes the rest to managePermChange; appId and
 * notVisible are ignored, and ids not found go unreported.
 */
public class ChangeManageRightService {

    /** Moves the data that the org created to the target org; other data fails. */
    public BaseDataResponse changeManageRight(String entity, Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId,
                                              boolean notVisible) {
        BaseDataResponse response = new BaseDataResponse();
        if (dataIds == null || dataIds.isEmpty() || targetOrgId == null || targetOrgId == 0L) {
            response.setSuccess(false);
            response.setErrorMsg("dataIds or targetOrgId is empty");
            return response;
        }
        Map<Long, String> failures = new HashMap<>(16);
        List<Long> moved = new ArrayList<>(dataIds.size());
        for (DynamicObject data : QueryServiceHelper.query(entity, "id,createorg", new QFilter[]{new QFilter("id", "in", dataIds)})) {
            if (useOrgId != null && useOrgId != data.getLong("createorg")) {
                failures.put(data.getLong("id"), "only the create org may hand on the manage right");
            } else {
                moved.add(data.getLong("id"));
            }
        }
        if (!moved.isEmpty()) {
            ServiceFactory.getService(IBaseDataService.class).managePermChange(entity, moved, targetOrgId);
        }
        response.setData(failures);
        response.setSuccess(failures.isEmpty());
        return response;
    }
}
