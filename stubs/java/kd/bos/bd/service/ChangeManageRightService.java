// Stand-in for the host platform: changes the manage org of base data.
package kd.bos.bd.service;

import java.util.Set;
import kd.bos.entity.basedata.BaseDataResponse;

public class ChangeManageRightService {
    public BaseDataResponse changeManageRight(String entity, Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId, boolean notVisible) {
        throw new UnsupportedOperationException("filled by #7");
    }
}
