// Stand-in for the host platform: individualization through the engine, run by IBaseDataService.batchModifyVerify and batchHandleModify.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * Both entry points load the data, fail ids not found and, for the free path, strategies other
 * than 2 or 4, then let batchModifyVerify add refusals; the rest get useorg set and go to
 * batchHandleModify as pairs of the same object. appId is ignored, and the plug-in only sees
 * copies that did not fail.
 */
public class IndividualizeService {

    private final String entity;

    public IndividualizeService(String entity) {
        this.entity = entity;
    }

    /** Copies the data for the use org; the answer holds the refusals and failures by data id. */
    public BaseDataResponse individualize(Long useOrgId, String appId, Set<Long> dataIds) {
        BaseDataResponse response = new BaseDataResponse();
        if (dataIds == null || dataIds.isEmpty() || useOrgId == null) {
            response.setSuccess(false);
            response.setErrorMsg("dataIds or useOrgId is empty");
            return response;
        }
        Map<Long, String> failures = run(useOrgId, dataIds, false, null);
        response.setData(failures);
        response.setSuccess(failures.isEmpty());
        return response;
    }

    /** Copies the data of the free assign strategies ("2", "4") for the use org; the plug-in, if any, sees each copy. */
    public Map<Long, String> executeIndividualizeOnFreeStrategy(Long useOrgId, String appId, Set<Long> dataIds, IBaseDataCtrlPlugin plugin) {
        return run(useOrgId, dataIds, true, plugin);
    }

    private Map<Long, String> run(Long useOrgId, Set<Long> dataIds, boolean freeOnly, IBaseDataCtrlPlugin plugin) {
        IBaseDataService service = ServiceFactory.getService(IBaseDataService.class);
        Map<Long, String> failures = new HashMap<>(16);
        List<DynamicObject> dataList = new ArrayList<>(dataIds.size());
        for (DynamicObject data : BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter("id", "in", dataIds)})) {
            String strategy = data.getString("ctrlstrategy");
            if (freeOnly && !"2".equals(strategy) && !"4".equals(strategy)) {
                failures.put((Long) data.getPkValue(), "not data of a free assign strategy");
            } else {
                dataList.add(data);
            }
        }
        for (Long dataId : dataIds) {
            if (dataList.stream().noneMatch(d -> dataId.equals(d.getPkValue())) && !failures.containsKey(dataId)) {
                failures.put(dataId, "no such data");
            }
        }
        failures.putAll(service.batchModifyVerify(entity, useOrgId, dataList));
        List<DynamicObject[]> pairs = new ArrayList<>(dataList.size());
        for (DynamicObject data : dataList) {
            if (!failures.containsKey((Long) data.getPkValue())) {
                data.set("useorg", useOrgId);
                pairs.add(new DynamicObject[]{data, data});
            }
        }
        if (pairs.isEmpty()) {
            return failures;
        }
        Map<Long, String> copyFailures = service.batchHandleModify(entity, useOrgId, pairs);
        for (DynamicObject[] pair : pairs) {
            String failure = copyFailures.get((Long) pair[1].getPkValue());
            if (failure != null) {
                failures.put((Long) pair[0].getPkValue(), failure);
            } else if (plugin != null) {
                plugin.handleModify(pair[1]);
            }
        }
        return failures;
    }
}
