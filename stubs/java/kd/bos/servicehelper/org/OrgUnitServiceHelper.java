// Stand-in for the host platform: org units in org views, computed from the enabled rows of t_org_structure.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {

    /** Org to parent (0 for a root) in the view; the control units are added to ctrlUnits. */
    static Map<Long, Long> parents(long viewId, Set<Long> ctrlUnits) {
        return DB.query(DBRoute.base, "select forgid, fparentid, fisctrlunit from t_org_structure"
                + " where fviewid = ? and fenable = '1'", new Object[]{viewId}, rs -> {
            Map<Long, Long> parents = new HashMap<>();
            while (rs.next()) {
                parents.put(rs.getLong(1), rs.getLong(2));
                if ("1".equals(rs.getString(3)) && ctrlUnits != null) {
                    ctrlUnits.add(rs.getLong(1));
                }
            }
            return parents;
        });
    }

    /** The superiors of the org, nearest first. */
    static List<Long> ancestors(Map<Long, Long> parents, Long orgId) {
        List<Long> ancestors = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && !ancestors.contains(parent)) {
            ancestors.add(parent);
            parent = parents.get(parent);
        }
        return ancestors;
    }

    private static Map<Long, List<Long>> children(long viewId) {
        Map<Long, List<Long>> children = new HashMap<>();
        parents(viewId, null).forEach((org, parent) -> children.computeIfAbsent(parent, k -> new ArrayList<>()).add(org));
        return children;
    }

    private static void addSubordinates(Map<Long, List<Long>> children, Long orgId, Set<Long> result) {
        for (Long child : children.getOrDefault(orgId, Collections.emptyList())) {
            if (result.add(child)) {
                addSubordinates(children, child, result);
            }
        }
    }

    public static Map<Long, List<Long>> getAllSubordinateOrgMap(long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = children(viewId);
        Map<Long, List<Long>> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Set<Long> subordinates = new LinkedHashSet<>();
            if (includeSelf) {
                subordinates.add(orgId);
            }
            addSubordinates(children, orgId, subordinates);
            result.put(orgId, new ArrayList<>(subordinates));
        }
        return result;
    }

    /** Every org below the given ones in the view, with the given ones when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        getAllSubordinateOrgMap(viewId, orgIds, includeSelf).values().forEach(result::addAll);
        return new ArrayList<>(result);
    }

    /** Every superior of the org in the view of that number, from the root down to the direct superior. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        Long viewId = DB.query(DBRoute.base, "select fid from t_org_viewschema where fnumber = ?", new Object[]{viewNumber},
                rs -> rs.next() ? rs.getLong(1) : null);
        if (viewId == null) {
            return new ArrayList<>();
        }
        List<Long> superiors = ancestors(parents(viewId, null), orgId);
        Collections.reverse(superiors);
        return superiors;
    }

    /** The direct superior of the org in the view, or nothing for a root. */
    public static List<Long> getSuperiorOrgs(String viewId, Long orgId) {
        Long parent = parents(Long.parseLong(viewId), null).get(orgId);
        return parent == null || parent == 0L ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(parent));
    }

    /** The root of the view's tree that holds the orgs of the range with all their superiors. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        Map<Long, Long> parents = parents(param.getOrgViewId(), null);
        Long orgId = param.getOrgRangeList().get(0);
        List<Long> ancestors = ancestors(parents, orgId);
        return new TreeNode(String.valueOf(ancestors.isEmpty() ? orgId : ancestors.get(ancestors.size() - 1)));
    }
}
