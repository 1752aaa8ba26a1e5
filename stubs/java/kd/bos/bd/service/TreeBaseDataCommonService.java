// Stand-in for the host platform: services of tree base data.
package kd.bos.bd.service;

import java.util.List;
import java.util.Map;

public class TreeBaseDataCommonService {
    public TreeBaseDataCommonService(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public static boolean isAssignUnDetail(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public void correctTreeDataHierarchy(Long useOrgId, List<Long> dataIds, Map<Long, Long> oldToNewPk) {
        throw new UnsupportedOperationException("filled by #6");
    }
}
