// Stand-in for the host platform: org units in org views, computed from t_org_structure.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(long viewId, List<Long> orgIds, boolean includeSelf) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static List<Long> getSuperiorOrgs(String viewId, Long orgId) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        throw new UnsupportedOperationException("filled by #4");
    }
}
