/*
 * Checks how use ranges are written to t_bd_material_U: from lists of data and orgs, from loaded
 * objects and from explicit data/org pairs. The exclusion table t_bd_materialExc is set up in both
 * tests. data() inserts a material that is its own master, and range() counts the _U rows of one
 * pair, so each expected count is 0 or 1.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.count;
import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UseRangeTest {

    private static final String ENTITY = "bd_material";

    private static long data() {
        long id = id();
        sql("insert into t_bd_material(fid, fnumber, fmasterid) values (?, ?, ?)", id, "M" + id, id);
        return id;
    }

    /**
     * Returns a count rather than a flag, so a pair saved twice would show up as 2.
     */
    private static long range(long data, long org) {
        return count("t_bd_material_U", "fdataid = ? and fuseorgid = ?", data, org);
    }

    @Test
    void everyPairOnceExceptExcludedOnes() {
        long d1 = data(), d2 = data(), o1 = id(), o2 = id();
        // d1/o1 already has a use range and d2 is excluded for o2, so the save must neither double
        // the first pair nor add the second.
        sql("insert into t_bd_material_U(fdataid, fuseorgid) values (?, ?)", d1, o1);
        sql("insert into t_bd_materialExc(fuseorgid, fdataid) values (?, ?)", o2, d2);

        // o1 is listed twice, and with d1 and d2 this asks for four pairs; d1/o1 exists already
        // and d2/o2 is excluded, which gives the counts 1, 1, 1, 0.
        service().saveBaseDataUseRange(ENTITY, List.of(d1, d2), List.of(o1, o2, o1));
        assertEquals(List.of(1L, 1L, 1L, 0L), List.of(range(d1, o1), range(d2, o1), range(d1, o2), range(d2, o2)));

        long d3 = data();
        // The overload that takes loaded objects gives d3 the org o2 in the same way.
        service().saveBaseDataUseRange(BusinessDataServiceHelper.load(new Object[]{d3}, EntityMetadataCache.getDataEntityType(ENTITY)),
                List.of(o2));
        assertEquals(1L, range(d3, o2));
    }

    @Test
    void pairsAreSavedOnceAndExclusionsAreNotConsulted() {
        long d1 = data(), d2 = data(), o1 = id(), o2 = id();
        sql("insert into t_bd_material_U(fdataid, fuseorgid) values (?, ?)", d1, o1);
        sql("insert into t_bd_materialExc(fuseorgid, fdataid) values (?, ?)", o2, d2);

        // In pair form, d2/o2 is listed twice and d1/o1 exists already, yet each pair ends with
        // one row, and d2/o2 is saved even though it is excluded.
        service().saveBaseDataUseRange(ENTITY, List.of(new Object[]{d1, o1}, new Object[]{d2, o2}, new Object[]{d2, o2}));
        // The private variant adds d1/o2 and meets d2/o2 again without writing a second row.
        service().savePrivateBaseDataUseRange(ENTITY, List.of(new Object[]{d1, o2}, new Object[]{d2, o2}));
        assertEquals(List.of(1L, 1L, 1L), List.of(range(d1, o1), range(d2, o2), range(d1, o2)));
    }
}
