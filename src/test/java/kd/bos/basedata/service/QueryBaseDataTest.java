/*
 * Tests the query methods on two strategy '1' materials created by two unrelated root control
 * units and filtered by their numbers. An org sees only the data it may use, while org 0 applies
 * no use filter.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class QueryBaseDataTest {

    private static final String ENTITY = "bd_material";

    @Test
    void dataAnOrgMayUse() {
        long view = materialView();
        long cu = org(view, 0, true), other = org(view, 0, true);
        DynamicObject own = material(cu, "1", "C");
        DynamicObject foreign = material(other, "1", "C");
        QFilter mine = new QFilter("number", "in", List.of(own.getString("number"), foreign.getString("number")));

        // other's material is filtered out for cu, leaving one row.
        List<DynamicObject> rows = service().queryBaseData(ENTITY, cu, mine, "id,number");
        assertEquals(1, rows.size());
        assertEquals(own.getString("number"), rows.get(0).getString("number"));
        // queryBaseDataFromCache returns a map keyed by pk, and queryBaseDataByDate with the
        // current date finds the same single row.
        assertEquals(Set.of(own.getPkValue()), service().queryBaseDataFromCache(ENTITY, cu, mine, "id").keySet());
        assertEquals(1, service().queryBaseDataByDate(ENTITY, cu, mine, "id", new Date()).size());
        // no org: no use filter
        assertEquals(2, service().queryBaseData(ENTITY, 0L, mine, "id").size());

        // getBaseData by number returns the row, or null when the org may not use it; with org 0
        // it finds foreign too.
        assertEquals(own.getPkValue(), service().getBaseData(ENTITY, cu, own.getString("number"), "id").getPkValue());
        assertNull(service().getBaseData(ENTITY, cu, foreign.getString("number"), "id"));
        assertEquals(foreign.getPkValue(), service().getBaseData(ENTITY, 0L, foreign.getString("number"), "id").getPkValue());
    }
}
