/*
 * Exercises the assignment paths of the service: batchAssign with and without a create org,
 * assign, batchAssignOnFreeStrategy, baseDataAssignHandler, and the org lookups getAssignUseOrgSet
 * and getAssignDesOrgs. Each test builds a fresh view with a control unit and orgs below it,
 * creates materials, assigns them, and reads the rows written to t_bd_materialUseReg and
 * t_bd_material_U directly with SQL. Results are compared as sets where the order of orgs is not
 * part of what is checked.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.count;
import static kd.bos.basedata.service.TestSupport.longs;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;

class AssignTest {

    private static final String ENTITY = "bd_material";

    @Test
    void assignSeveralDataToSeveralOrgs() {
        long view = materialView();
        long cu = org(view, 0, true), a = org(view, cu, true), b = org(view, cu, true);
        long d1 = (Long) material(cu, "1", "C").getPkValue(), d2 = (Long) material(cu, "1", "C").getPkValue();

        // An empty map means no data and org pair failed; each of the four pairs then has a
        // registration row marked assigned, with cu as both assigning and creating org, and a
        // t_bd_material_U row.
        assertEquals(Map.of(), service().batchAssign(ENTITY, cu, List.of(d1, d2), List.of(a, b)));
        for (long org : new long[]{a, b}) {
            assertEquals(Set.of(d1, d2), longs("select fdataid from t_bd_materialUseReg where fuseorgid = ? and fisassign = '1'"
                    + " and fassignorgid = ? and fcreateorgid = ?", org, cu, cu));
            assertEquals(Set.of(d1, d2), longs("select fdataid from t_bd_material_U where fuseorgid = ?", org));
        }
        // the harmless mistake: nothing to assign
        assertEquals(Map.of(), service().batchAssign(ENTITY, List.of(), List.of(a)));
        assertEquals(Map.of(), service().batchAssign(ENTITY, List.of(d1), List.of()));
        // The empty calls wrote nothing: d1 still has exactly one row in t_bd_material_U for each
        // of a and b.
        assertEquals(2L, count("t_bd_material_U", "fdataid = ? and fuseorgid in (?, ?)", d1, a, b));
    }

    @Test
    void aBatchOfTwoStrategiesRegistersEachDataWithItsOwnStrategy() {
        long view = materialView();
        long cu = org(view, 0, true), a = org(view, cu, true), b = org(view, cu, true);
        long step = (Long) material(cu, "1", "C").getPkValue(), free = (Long) material(cu, "2", "C").getPkValue();

        service().batchAssign(ENTITY, cu, List.of(step, free), List.of(a, b));
        // In one batch each data keeps its own strategy code, "1" for step and "2" for free, on
        // the registration rows of both orgs.
        assertEquals(2L, count("t_bd_materialUseReg", "fdataid = ? and fuseorgid in (?, ?) and fctrlstrategy = '1'", step, a, b));
        assertEquals(2L, count("t_bd_materialUseReg", "fdataid = ? and fuseorgid in (?, ?) and fctrlstrategy = '2'", free, a, b));
    }

    @Test
    void assignThroughTheEngineAndOnFreeStrategy() {
        long view = materialView();
        long cu = org(view, 0, true), a = org(view, cu, true);
        long step = (Long) material(cu, "1", "C").getPkValue(), free = (Long) material(cu, "2", "C").getPkValue();

        BaseDataResponse response = service().assign(ENTITY, cu, "bd", Set.of(step), Set.of(a));
        assertTrue(response.isSuccess());
        // Unlike batchAssign, assign reports an empty data set as a failure.
        assertFalse(service().assign(ENTITY, cu, "bd", Set.of(), Set.of(a)).isSuccess());

        BaseDataResponse onFree = service().batchAssignOnFreeStrategy(cu, "bd", Set.of(step, free), Set.of(a), ENTITY);
        // step, already assigned to a above, is the only key of the failure data, while free still
        // gets exactly one assigned registration row for a.
        assertFalse(onFree.isSuccess());
        assertEquals(Set.of(step), onFree.getData().keySet());
        assertEquals(1L, count("t_bd_materialUseReg", "fdataid = ? and fuseorgid = ? and fisassign = '1'", free, a));
    }

    @Test
    void orgsAnAssignmentReaches() {
        long view = materialView();
        long cu = org(view, 0, true), a = org(view, cu, true), child = org(view, a, false), other = org(view, 0, true);
        DynamicObject data = material(cu, "1", "C");

        // Assigning from cu to a reaches a itself, the creator cu and child below a; the handler
        // then registers the data for exactly those three orgs.
        assertEquals(Set.of(a, cu, child), Set.copyOf(service().getAssignUseOrgSet(data, a, cu)));
        service().baseDataAssignHandler(data, a, cu);
        assertEquals(Set.of(a, cu, child), longs("select fuseorgid from t_bd_materialUseReg where fdataid = ?", data.getPkValue()));

        // For cu, code "1" gives only a, "2" also reaches the unrelated root, "3" from a gives
        // only child, and "4" reaches orgs inside and outside cu's branch but not cu itself.
        assertEquals(List.of(a), service().getAssignDesOrgs(cu, "1", view));
        assertTrue(service().getAssignDesOrgs(cu, "2", view).containsAll(List.of(a, other)));
        assertEquals(List.of(child), service().getAssignDesOrgs(a, "3", view));
        assertTrue(service().getAssignDesOrgs(cu, "4", view).containsAll(List.of(a, child, other)));
        assertFalse(service().getAssignDesOrgs(cu, "4", view).contains(cu));
    }
}
