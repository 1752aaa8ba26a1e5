// Stand-in for the host platform: changes the control strategy of base data.
package kd.bos.bd.service;

import java.util.Set;
import kd.bos.entity.basedata.BaseDataResponse;

public class ChangeCtrlStrategyService {
    public ChangeCtrlStrategyService(String entity) {
        throw new UnsupportedOperationException("filled by #7");
    }

    public BaseDataResponse changeCtrlStrategy(Set<Long> dataIds, String ctrlStrategy, String appId, Long useOrgId, boolean notVisible) {
        throw new UnsupportedOperationException("filled by #7");
    }
}
