/*
 * Tests the group-tree operations on bd_material's group property: treeNodeUpdate moving a node
 * together with its subtree, and deleteFormGroup refusing groups that are still used or that keep
 * children. The helper group inserts nodes straight into t_bd_materialgroup, keeping long number,
 * level and leaf flag consistent, and node reads them back. shape reduces a node to parent, long
 * number, level and leaf flag so that each check is a single string comparison.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class GroupTreeTest {

    /**
     * The group property of bd_material, passed to each service call in these tests.
     */
    private static final GroupProp GROUP = (GroupProp) EntityMetadataCache.getDataEntityType("bd_material").getProperty("group");

    private static long group(long parent, String number) {
        long id = id();
        // A root (parent 0) uses its own number as its long number and sits at level 1. A child
        // appends '.number' to its parent's long number one level lower, so child A of GxR becomes
        // GxR.A at level 2.
        DynamicObject parentRow = parent == 0L ? null : node(parent);
        sql("insert into t_bd_materialgroup(fid, fnumber, fparentid, flongnumber, flevel, fisleaf) values (?, ?, ?, ?, ?, '1')", id, number,
                parent, parentRow == null ? number : parentRow.getString("longnumber") + "." + number,
                parentRow == null ? 1 : parentRow.getLong("level") + 1);
        // The parent stops being a leaf; for a root the update targets fid 0 and changes no group.
        sql("update t_bd_materialgroup set fisleaf = '0' where fid = ?", parent);
        return id;
    }

    private static DynamicObject node(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bd_materialgroup");
    }

    private static String shape(long id) {
        DynamicObject node = node(id);
        return node.getLong("parent") + " " + node.getString("longnumber") + " " + node.getLong("level") + " " + node.getString("isleaf");
    }

    @Test
    void moveANodeWithItsSubtree() {
        String n = "G" + id();
        long root = group(0, n + "R"), other = group(0, n + "S");
        long moved = group(root, "A"), below = group(moved, "B");

        // Moving A from R to S gives S.A at level 2 and its child S.A.B at level 3; S becomes a
        // non-leaf and R a leaf again.
        assertTrue(service().treeNodeUpdate(moved, other, GROUP));
        assertEquals(other + " " + n + "S.A 2 0", shape(moved));
        assertEquals(moved + " " + n + "S.A.B 3 1", shape(below));
        assertEquals("0 " + n + "S 1 0", shape(other));
        assertEquals("0 " + n + "R 1 1", shape(root));

        // Moving S under B, which lies inside S's own subtree, is refused.
        assertFalse(service().treeNodeUpdate(other, below, GROUP));
        // Target 0 makes A a root: A at level 1, B becomes A.B at level 2, and S is a leaf again.
        assertTrue(service().treeNodeUpdate(moved, 0L, GROUP));
        assertEquals("0 A 1 0", shape(moved));
        assertEquals(moved + " A.B 2 1", shape(below));
        assertEquals("0 " + n + "S 1 1", shape(other));
    }

    @Test
    void deleteGroupsThatHoldNothingElse() {
        String n = "G" + id();
        long root = group(0, n), parent = group(root, "P"), child = group(parent, "C"), used = group(root, "U");
        long material = id();
        sql("insert into t_bd_material(fid, fnumber, fmasterid, fgroupid) values (?, ?, ?, ?)", material, "M" + material, material, used);

        // parent still has child C, which is not in the request, and used is referenced by the
        // material. Both are refused, each with its own error, and nothing is deleted.
        IOperationResult refused = service().deleteFormGroup(new Object[]{parent, used}, GROUP);
        assertFalse(refused.isSuccess());
        assertEquals(Set.of(parent, used), refused.getErrorInfo().keySet());
        assertTrue(refused.getSuccessPkIds().isEmpty());

        // Deleting parent together with its only child succeeds for both.
        IOperationResult deleted = service().deleteFormGroup(new Object[]{parent, child}, GROUP);
        assertTrue(deleted.isSuccess());
        assertEquals(Set.of(parent, child), Set.copyOf(deleted.getSuccessPkIds()));
        assertNull(node(child));
        // root still holds U, so it stays a non-leaf.
        assertEquals("0", node(root).getString("isleaf"));
        // Asking for a used group alone gives an empty success list.
        assertEquals(List.of(), service().deleteFormGroup(new Object[]{used}, GROUP).getSuccessPkIds());
    }
}
