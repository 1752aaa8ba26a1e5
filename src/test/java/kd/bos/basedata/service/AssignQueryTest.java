/*
 * Checks that assignQueryByData returns, for data a control unit created, the orgs that data was
 * assigned to, and that getBaseDataIdsFromDb lists the same data for that unit. The setup builds
 * an org chain under one control unit plus an unrelated root, assigns two materials down the chain
 * and one foreign material up to the unit, then sets the current user. Queries fail until a
 * permission row exists for that user, org and entity, and a data rule row inserted later narrows
 * both answers.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.orm.query.QFilter;

class AssignQueryTest {

    private static final String ENTITY = "bd_material";

    @Test
    void whereTheOrgsDataIsAssignedAndWhatItMayAssign() {
        long view = materialView();
        // cu is a root, a sits under cu and b under a, while other is a second root whose material
        // reaches cu only through the assignment below.
        long cu = org(view, 0, true), a = org(view, cu, true), b = org(view, a, true), other = org(view, 0, true);
        long step = (Long) material(cu, "1", "C").getPkValue();
        long free = (Long) material(cu, "2", "C").getPkValue();
        long foreignFree = (Long) material(other, "2", "C").getPkValue();
        service().batchAssign(ENTITY, cu, List.of(step, free), List.of(a, b));
        service().batchAssign(ENTITY, other, List.of(foreignFree), List.of(cu));
        long user = id();
        RequestContext.get().setCurrUserId(user);

        AssignQueryResponse denied = service().assignQueryByData(List.of(step), ENTITY, cu, "bd");
        assertFalse(denied.isSuccess());
        // This grant row is what turns the refused query above into a successful one; the
        // permission item value is inserted exactly as the service looks it up.
        sql("insert into t_perm_grant(fuserid, forgid, fentity, fpermitem) values (?, ?, ?, '80513208000000ac')", user, cu, ENTITY);

        AssignQueryResponse response = service().assignQueryByData(List.of(step, free, foreignFree), ENTITY, cu, "bd");
        assertTrue(response.isSuccess(), response.getErrorMsg());
        // foreignFree was assigned to cu rather than created by it, so it is not among the answer
        // keys.
        assertEquals(Set.of(step, free), response.getData().keySet());
        assertEquals(Set.of(a, b), Set.copyOf(response.getData().get(step)));
        assertEquals(Set.of(a, b), Set.copyOf(response.getData().get(free)));
        // An org id that was never created makes the query fail.
        assertFalse(service().assignQueryByData(List.of(step), ENTITY, a + 1_000_000L, "bd").isSuccess());

        List<Long> ids = new BaseDataQueryService().getBaseDataIdsFromDb(ENTITY, cu, "bd");
        assertTrue(ids.containsAll(List.of(step, free)));
        // getBaseDataIdsFromDb leaves out data that cu only received by assignment.
        assertFalse(ids.contains(foreignFree));

        // a data rule of the user narrows the answer to what it lets through
        sql("insert into t_perm_datarule(fuserid, fentity, frule) values (?, ?, ?)", user, ENTITY,
                new QFilter("id", "=", step).toSerializedString());
        AssignQueryResponse ruled = service().assignQueryByData(List.of(step, free), ENTITY, cu, "bd");
        // The rule lets only step through, so free is reported in the error info and the whole
        // response fails.
        assertFalse(ruled.isSuccess());
        assertEquals(Set.of(free), ruled.getErrorMsgInfo().keySet());
        assertEquals(List.of(step), new BaseDataQueryService().getBaseDataIdsFromDb(ENTITY, cu, "bd"));
    }
}
