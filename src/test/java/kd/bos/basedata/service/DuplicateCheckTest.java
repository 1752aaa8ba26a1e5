/*
 * Checks both forms of chectDuplicate: a field map checked for one org while excluding one data
 * id, and a list of numbers checked for an org. A row with the same number counts only when it
 * belongs to cu, and the excluded id lets a row not clash with itself.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class DuplicateCheckTest {

    private static final String ENTITY = "bd_material";

    @Test
    void otherVisibleDataWithTheSameValues() {
        long view = materialView();
        long cu = org(view, 0, true), other = org(view, 0, true);
        DynamicObject own = material(cu, "1", "C");
        DynamicObject foreign = material(other, "1", "C");
        Long id = (Long) own.getPkValue();

        assertTrue(service().chectDuplicate(ENTITY, Map.of("number", own.getString("number")), cu, 0L));
        // Passing own's id excludes own, so no duplicate is left.
        assertFalse(service().chectDuplicate(ENTITY, Map.of("number", own.getString("number")), cu, id));
        // The same number on a row of another control unit is not a duplicate for cu.
        assertFalse(service().chectDuplicate(ENTITY, Map.of("number", foreign.getString("number")), cu, 0L));
        // One matching number in the list is enough, even when the other number matches nothing.
        assertTrue(service().chectDuplicate(ENTITY, cu, List.of(own.getString("number"), "none")));
        assertFalse(service().chectDuplicate(ENTITY, cu, List.of(foreign.getString("number"))));
    }
}
