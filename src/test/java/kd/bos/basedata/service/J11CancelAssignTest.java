package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.count;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.entity.basedata.CancelAssignResult;

class J11CancelAssignTest {

    private static final String ENTITY = "bd_material";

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
        assertEquals(1, blocked.size());
        assertFalse(blocked.get(0).isSuccess());
        assertEquals(List.of(a), blocked.get(0).getOrgIds());
        assertEquals(2L, held(data, a));

        List<CancelAssignResult> cancelled = service().cancelAssign(ENTITY, Set.of(data), Set.of(b));
        assertTrue(cancelled.stream().allMatch(CancelAssignResult::isSuccess));
        assertEquals(0L, held(data, b));
        assertTrue(service().cancelAssign(ENTITY, Set.of(data), Set.of(a)).stream().allMatch(CancelAssignResult::isSuccess));
        assertEquals(0L, held(data, a));
        assertEquals(2L, held(data, cu));

        List<CancelAssignResult> empty = service().cancelAssign(ENTITY, Set.of(), Set.of(a));
        assertEquals("dataIds is empty", empty.get(0).getErrorMsg());
    }
}
