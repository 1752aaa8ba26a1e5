// Stand-in for the host platform: fills copied base data.
package kd.bos.bd.service.internal;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataSupplementService {
    public void fillCtrlStrategyFieldAfterCopy(String entity, List<DynamicObject> dataList) {
        throw new UnsupportedOperationException("filled by #7");
    }

    public Map<Object, DynamicObject> individualizeSupplement(String entity, List<DynamicObject[]> dataList) {
        throw new UnsupportedOperationException("filled by #7");
    }
}
