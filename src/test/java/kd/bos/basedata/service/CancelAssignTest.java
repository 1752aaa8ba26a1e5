/*
 * Checks cancelAssign, which takes data away from orgs it was assigned to and returns results per
 * set of orgs. held counts a data's rows for one org in both the registration table and
 * t_bd_material_U, so 2 means fully assigned and 0 means fully removed. The first test shows a
 * cancel blocked while an org below still holds the data and the order that frees it. The second
 * builds a tree of assistant data nodes, where a parent cannot leave an org that still holds its
 * child, and removes the view row it adds in a finally block.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.count;
import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static kd.bos.basedata.service.TestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CancelAssignTest {

    private static final String ENTITY = "bd_material";

    private static final String TREE = "bd_ctrlassistdata";

    private static long held(long data, long org) {
        return count("t_bd_materialUseReg", "fdataid = ? and fuseorgid = ?", data, org) + count("t_bd_material_U", "fdataid = ? and fuseorgid = ?", data, org);
    }

    @Test
    void cancelAnAssignmentUnlessAnOrgBelowStillHoldsIt() {
        long view = materialView();
        long cu = org(view, 0, true), a = org(view, cu, true), b = org(view, a, true);
        long data = (Long) material(cu, "1", "C").getPkValue();
        service().batchAssign(ENTITY, cu, List.of(data), List.of(a, b));

        List<CancelAssignResult> blocked = service().cancelAssign(ENTITY, Set.of(data), Set.of(a));
        // Cancelling from a fails because b, below a, still holds the data, and a keeps both its
        // rows.
        assertEquals(1, blocked.size());
        assertFalse(blocked.get(0).isSuccess());
        assertEquals(List.of(a), blocked.get(0).getOrgIds());
        assertEquals(2L, held(data, a));

        List<CancelAssignResult> cancelled = service().cancelAssign(ENTITY, Set.of(data), Set.of(b));
        assertTrue(cancelled.stream().allMatch(CancelAssignResult::isSuccess));
        assertEquals(0L, held(data, b));
        // With b removed first, the cancel from a now succeeds, while cu, the creator, keeps its
        // two rows.
        assertTrue(service().cancelAssign(ENTITY, Set.of(data), Set.of(a)).stream().allMatch(CancelAssignResult::isSuccess));
        assertEquals(0L, held(data, a));
        assertEquals(2L, held(data, cu));

        List<CancelAssignResult> empty = service().cancelAssign(ENTITY, Set.of(), Set.of(a));
        // An empty data set gives a failed result carrying this message instead of an empty list.
        assertEquals("dataIds is empty", empty.get(0).getErrorMsg());
    }

    /** A node of the assistant data tree, created and added by the org with strategy "1". */
    private static long node(long createOrg, long parent) {
        long id = id();
        // The row is written by SQL and then passed through baseDataAddnewHandler so the service
        // handles it as a newly added node.
        sql("insert into t_bd_ctrlassistdata(fid, fnumber, fmasterid, fcreateorgid, forgid, fctrlstrategy, fstatus, fparentid)"
                + " values (?, ?, ?, ?, ?, '1', 'C', ?)", id, "T" + id, id, createOrg, createOrg, parent);
        service().baseDataAddnewHandler(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(id, TREE)});
        return id;
    }

    @Test
    void aParentStaysAssignedOnlyWhereItsChildIsAssigned() {
        long view = view();
        long cu = org(view, 0, true), a = org(view, cu, true), b = org(view, cu, true);
        // A parent id of 0 makes parent a root node, and child hangs under it.
        long parent = node(cu, 0), child = node(cu, parent);
        // a tree entity without a control view, or ids that match no row, cancel nothing
        assertTrue(service().cancelAssign(TREE, Set.of(parent), Set.of(a)).isEmpty());
        long viewRow = id();
        // This row ties the tree entity to the view; the finally block deletes it so the entity
        // has no view row again after the test.
        sql("insert into t_bd_basedataview(fid, fbasedataid, fctrlviewid) values (?, ?, ?)", viewRow, TREE, view);
        try {
            // Ids that match no data also give an empty list.
            assertTrue(service().cancelAssign(TREE, Set.of(id()), Set.of(a)).isEmpty());
            service().batchAssign(TREE, cu, List.of(parent), List.of(a, b));
            service().batchAssign(TREE, cu, List.of(child), List.of(a));

            List<CancelAssignResult> results = service().cancelAssign(TREE, Set.of(parent), Set.of(a, b));
            // Results are compared as strings of org list and success flag: the cancel from a
            // fails because child is still assigned to a, while the cancel from b succeeds.
            assertEquals(Set.of(List.of(a) + " false", List.of(b) + " true"),
                    results.stream().map(r -> r.getOrgIds() + " " + r.isSuccess()).collect(Collectors.toSet()));
            // parent keeps its registration row for a and has none left for b.
            assertEquals(1L, count("t_bd_ctrlassistdataUseReg", "fdataid = ? and fuseorgid = ?", parent, a));
            assertEquals(0L, count("t_bd_ctrlassistdataUseReg", "fdataid = ? and fuseorgid = ?", parent, b));
        } finally {
            sql("delete from t_bd_basedataview where fid = ?", viewRow);
        }
    }
}
