// Stand-in for the host platform: individualization service of the base-data engine.
package kd.bos.bd.service;

import java.util.Map;
import java.util.Set;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

public class IndividualizeService {
    public IndividualizeService(String entity) {
        throw new UnsupportedOperationException("filled by #7");
    }

    public Map<Long, String> executeIndividualizeOnFreeStrategy(Long useOrgId, String appId, Set<Long> dataIds, IBaseDataCtrlPlugin plugin) {
        throw new UnsupportedOperationException("filled by #7");
    }

    public BaseDataResponse individualize(Long useOrgId, String appId, Set<Long> dataIds) {
        throw new UnsupportedOperationException("filled by #7");
    }
}
