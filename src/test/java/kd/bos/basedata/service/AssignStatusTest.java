/*
 * Checks the yes/no and list queries about assignment after one of two materials created by a
 * control unit is assigned to an org below it.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AssignStatusTest {

    private static final String ENTITY = "bd_material";

    @Test
    void assignedDataAndWhereItIsAssigned() {
        long view = materialView();
        long cu = org(view, 0, true), a = org(view, cu, true);
        long assigned = (Long) material(cu, "1", "C").getPkValue(), kept = (Long) material(cu, "1", "C").getPkValue();
        service().batchAssign(ENTITY, cu, List.of(assigned), List.of(a));

        assertTrue(service().isAlreadyAssign(ENTITY, assigned, a));
        assertTrue(BaseDataServiceImpl.isAssignData(ENTITY, assigned, a));
        // The creating control unit does not count as an org the data is assigned to.
        assertFalse(service().isAlreadyAssign(ENTITY, assigned, cu));
        assertFalse(service().isAlreadyAssign(ENTITY, kept, a));
        assertTrue(service().isHasAssignData(ENTITY, assigned));
        assertFalse(service().isHasAssignData(ENTITY, kept));
        // checkHasAssignData keeps only the ids that have an assignment, and an empty list gives
        // an empty list rather than failing.
        assertEquals(List.of(assigned), service().checkHasAssignData(ENTITY, List.of(assigned, kept)));
        assertEquals(List.of(), service().checkHasAssignData(ENTITY, List.of()));
    }
}
