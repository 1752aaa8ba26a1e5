// Stand-in for the host platform: orgs and their control units.
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {
    public static Long getCtrlUnitByOrgId(Long orgViewId, Long orgId) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public static List<Long> getSuperiorOrgs(Long orgId) {
        throw new UnsupportedOperationException("filled by #4");
    }
}
