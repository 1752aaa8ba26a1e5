// Stand-in for the host platform: fills copied base data from its source and with the control fields it must get.
package kd.bos.bd.service.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

public class BaseDataSupplementService {

    /**
     * A new copy takes, from its source, every value it does not hold yet (a value set to null
     * counts as held); copies that are the source itself are left alone. The answer is the map of
     * further rows to save, by master id; the stand-in adds none.
     */
    public Map<Object, DynamicObject> individualizeSupplement(String entity, List<DynamicObject[]> dataList) {
        for (DynamicObject[] pair : dataList) {
            DynamicObject source = pair[0], copy = pair[1];
            if (source == null || copy == null || source == copy) {
                continue;
            }
            for (IDataEntityProperty p : copy.getDataEntityType().getProperties().values()) {
                String name = ((DynamicProperty) p).getName();
                if (!"id".equals(name) && ((DynamicProperty) p).getEntryType() == null && !copy.getValues().containsKey(name)
                        && source.getValues().containsKey(name)) {
                    copy.set(name, source.get(name));
                }
            }
        }
        return new HashMap<>(16);
    }

    /**
     * A copied row is new data of its create org: it takes the strategy of that org, becomes its
     * own master (its id, or none before it is saved) and is managed as its strategy says.
     */
    public void fillCtrlStrategyFieldAfterCopy(String entity, List<DynamicObject> dataList) {
        IBaseDataService service = ServiceFactory.getService(IBaseDataService.class);
        String masterIdPropName = service.getMasterIdPropName(entity);
        for (DynamicObject data : dataList) {
            Long createOrgId = service.getBaseDataCreateOrgId(data);
            String strategy = service.getBdCtrlStrgy(entity, String.valueOf(createOrgId));
            if (strategy != null) {
                data.set("ctrlstrategy", strategy);
            }
            data.set(masterIdPropName, data.getPkValue());
            service.handleManageOrg(data);
        }
    }
}
