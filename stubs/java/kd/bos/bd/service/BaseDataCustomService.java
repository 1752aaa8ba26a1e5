// Stand-in for the host platform: individualization on the new control model; the new control model is not rebuilt.
package kd.bos.bd.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataCustomService {
    public BaseDataCustomService(String entity) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public Map<Long, String> batchCustomBaseData(String entity, Long orgId, List<DynamicObject[]> dataList) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public void handleCustomBaseData(String entity, Long useOrgId, DynamicObject newData) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public void saveHistoryInfo(Long useOrgId, DynamicObject newData) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public void setIndexAndSourceId(DynamicObject newData, Long sourceId) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }
}
