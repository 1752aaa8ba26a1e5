// Stand-in for the host platform: changes the control strategy of base data, through IBaseDataService.baseDataCtrlChangeHandler.
package kd.bos.bd.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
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

    /**
     * Sets the strategy on the data that the org created, saves it and rebuilds its use rights;
     * other data fails, and so does data registered to other orgs when it would become private
     * ("7"). The rebuild gives the registrations the new strategy, drops the use ranges of orgs
     * without a registration (what sharing gave) and lets the handler add what the new strategy
     * gives.
     */
    public BaseDataResponse changeCtrlStrategy(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId, boolean notVisible) {
        BaseDataResponse response = new BaseDataResponse();
        if (dataIds == null || dataIds.isEmpty() || !STRATEGIES.contains(ctrlStrategy)) {
            response.setSuccess(false);
            response.setErrorMsg("dataIds is empty or ctrlStrategy is not one of 1 to 7");
            return response;
        }
        Map<Long, String> failures = new HashMap<>(16);
        List<DynamicObject> changed = new ArrayList<>(dataIds.size());
        BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        String table = type.getAlias();
        for (DynamicObject data : BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter("id", "in", dataIds)})) {
            if (useOrgId != null && useOrgId != data.getLong("createorg")) {
                failures.put((Long) data.getPkValue(), "only the create org may change the control strategy");
            } else if ("7".equals(ctrlStrategy) && DB.query(route, "select 1 from " + table + "UseReg where fdataid = ? and fuseorgid <> ?",
                    new Object[]{data.getPkValue(), data.getLong("createorg")}, ResultSet::next)) {
                failures.put((Long) data.getPkValue(), "only data registered to its create org alone may become private");
            } else {
                data.set("ctrlstrategy", ctrlStrategy);
                changed.add(data);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            for (DynamicObject data : changed) {
                Object id = data.getPkValue();
                DB.execute(route, "update " + table + "UseReg set fctrlstrategy = ? where fdataid = ?", new Object[]{ctrlStrategy, id});
                DB.execute(route, "delete from " + table + "_U where fdataid = ? and fuseorgid not in (select fuseorgid from " + table
                        + "UseReg where fdataid = ?)", new Object[]{id, id});
            }
            ServiceFactory.getService(IBaseDataService.class).baseDataCtrlChangeHandler(changed);
        }
        response.setData(failures);
        response.setSuccess(failures.isEmpty());
        return response;
    }
}
