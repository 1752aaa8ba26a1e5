// Stand-in for the host platform: orgs and their control units, computed from the enabled rows of t_org_structure.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgServiceHelper {

    /** The org itself when it is a control unit of the view, else its nearest superior control unit, else 0. */
    public static Long getCtrlUnitByOrgId(Long orgViewId, Long orgId) {
        Set<Long> ctrlUnits = new HashSet<>();
        List<Long> candidates = new ArrayList<>();
        candidates.add(orgId);
        candidates.addAll(OrgUnitServiceHelper.ancestors(OrgUnitServiceHelper.parents(orgViewId, ctrlUnits), orgId));
        for (Long candidate : candidates) {
            if (ctrlUnits.contains(candidate)) {
                return candidate;
            }
        }
        return 0L;
    }

    /** The direct superiors of the org over all views. */
    public static List<Long> getSuperiorOrgs(Long orgId) {
        return DB.query(DBRoute.base, "select distinct fparentid from t_org_structure where forgid = ? and fparentid <> 0"
                + " and fenable = '1'", new Object[]{orgId}, rs -> {
            List<Long> superiors = new ArrayList<>();
            while (rs.next()) {
                superiors.add(rs.getLong(1));
            }
            return superiors;
        });
    }
}
