// Stand-in for the host platform: the assign service of the base-data engine, run through IBaseDataService.batchAssign.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssignService {

    private final String entity;

    public AssignService(String entity) {
        this.entity = entity;
    }

    private static IBaseDataService service() {
        return ServiceFactory.getService(IBaseDataService.class);
    }

    /** Checks the request and assigns the data to the orgs; the answer holds the failures by data and org. */
    public BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean notVisible) {
        BaseDataResponse response = check(dataIds, orgIds);
        if (response.isSuccess()) {
            assign(response, assignOrgId, dataIds, orgIds, new HashMap<>());
        }
        return response;
    }

    /** Assigns the data of the free assign strategies ("2", "4"); any other data fails for every org. */
    public BaseDataResponse executeAssignOnFreeStrategy(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        BaseDataResponse response = check(dataIds, orgIds);
        if (!response.isSuccess()) {
            return response;
        }
        Map<Long, Map<Long, String>> failures = new HashMap<>();
        Set<Long> freeDataIds = new HashSet<>();
        for (DynamicObject data : QueryServiceHelper.query(entity, "id,ctrlstrategy", new QFilter[]{new QFilter("id", "in", dataIds)})) {
            String strategy = data.getString("ctrlstrategy");
            if ("2".equals(strategy) || "4".equals(strategy)) {
                freeDataIds.add(data.getLong("id"));
            }
        }
        for (Long dataId : dataIds) {
            if (!freeDataIds.contains(dataId)) {
                Map<Long, String> orgMessages = new HashMap<>();
                orgIds.forEach(orgId -> orgMessages.put(orgId, "not data of a free assign strategy"));
                failures.put(dataId, orgMessages);
            }
        }
        assign(response, assignOrgId, freeDataIds, orgIds, failures);
        return response;
    }

    private BaseDataResponse check(Set<Long> dataIds, Set<Long> orgIds) {
        BaseDataResponse response = new BaseDataResponse();
        String error = null;
        if (dataIds == null || dataIds.isEmpty()) {
            error = "dataIds is empty";
        } else if (orgIds == null || orgIds.isEmpty()) {
            error = "orgIds is empty";
        } else if (!service().checkBaseDataCtrl(entity)) {
            error = entity + " is not controlled base data";
        }
        if (error != null) {
            response.setSuccess(false);
            response.setErrorMsg(error);
        }
        return response;
    }

    private void assign(BaseDataResponse response, Long assignOrgId, Set<Long> dataIds, Set<Long> orgIds,
                        Map<Long, Map<Long, String>> failures) {
        if (!dataIds.isEmpty()) {
            failures.putAll(service().batchAssign(entity, assignOrgId, new ArrayList<>(dataIds), new ArrayList<>(orgIds)));
        }
        response.setData(failures);
        response.setSuccess(failures.isEmpty());
    }

    /**
     * Tree data of non-detail control: each org that took an assigned group node (not a leaf)
     * gets its own copy of it, so that its own children can hang there. Pairs that could not be
     * assigned, and orgs that have a copy already, are left alone.
     */
    public void autoIndividualOnOriginalModel(Long assignOrgId, List<Long> dataIds, Set<Long> orgIds,
                                              Map<Long, Set<Long>> unableAssignMap) {
        for (DynamicObject data : BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter("id", "in", dataIds)})) {
            if (data.getBoolean("isleaf")) {
                continue;
            }
            for (Long orgId : orgIds) {
                if (unableAssignMap.getOrDefault(orgId, new HashSet<>()).contains((Long) data.getPkValue())
                        || orgId.equals(data.getLong("createorg")) || hasCopy(data, orgId)) {
                    continue;
                }
                DynamicObject source = BusinessDataServiceHelper.loadSingle(data.getPkValue(), entity);
                source.set("useorg", orgId);
                service().handleModify(source);
            }
        }
    }

    private boolean hasCopy(DynamicObject data, Long orgId) {
        String masterIdProp = service().getMasterIdPropName(entity);
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter(masterIdProp, "=", data.getLong(masterIdProp)),
                new QFilter("createorg", "=", orgId)});
    }
}
