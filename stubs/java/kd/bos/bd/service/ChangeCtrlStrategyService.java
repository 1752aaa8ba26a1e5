// Stand-in for the host platform: changes the control strategy of base data, through IBaseDataService.baseDataCtrlChangeHandler.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChangeCtrlStrategyService {

    private static final List<String> STRATEGIES = Arrays.asList("1", "2", "3", "4", "5", "6", "7");

    private final String entity;

    public ChangeCtrlStrategyService(String entity) {
        this.entity = entity;
    }

    /** Sets the strategy on the data that the org created, saves it and rebuilds its use rights; other data fails. */
    public BaseDataResponse changeCtrlStrategy(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId, boolean notVisible) {
        BaseDataResponse response = new BaseDataResponse();
        if (dataIds == null || dataIds.isEmpty() || !STRATEGIES.contains(ctrlStrategy)) {
            response.setSuccess(false);
            response.setErrorMsg("dataIds is empty or ctrlStrategy is not one of 1 to 7");
            return response;
        }
        Map<Long, String> failures = new HashMap<>(16);
        List<DynamicObject> changed = new ArrayList<>(dataIds.size());
        for (DynamicObject data : BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter("id", "in", dataIds)})) {
            if (useOrgId != null && useOrgId != data.getLong("createorg")) {
                failures.put((Long) data.getPkValue(), "only the create org may change the control strategy");
            } else {
                data.set("ctrlstrategy", ctrlStrategy);
                changed.add(data);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            ServiceFactory.getService(IBaseDataService.class).baseDataCtrlChangeHandler(changed);
        }
        response.setData(failures);
        response.setSuccess(failures.isEmpty());
        return response;
    }
}
