// Stand-in for the host platform: individualization on the new control model.
package kd.bos.bd.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataCustomService {
    public BaseDataCustomService(String entity) {
        throw new UnsupportedOperationException("filled by #7");
    }

    public Map<Long, String> batchCustomBaseData(String entity, Long orgId, List<DynamicObject[]> dataList) {
        throw new UnsupportedOperationException("filled by #7");
    }

    public void handleCustomBaseData(String entity, Long useOrgId, DynamicObject newData) {
        throw new UnsupportedOperationException("filled by #7");
    }

    public void saveHistoryInfo(Long useOrgId, DynamicObject newData) {
        throw new UnsupportedOperationException("filled by #7");
    }

    public void setIndexAndSourceId(DynamicObject newData, Long sourceId) {
        throw new UnsupportedOperationException("filled by #7");
    }
}
