/*
 * Checks the filters that decide which materials an org may see or look up. visible combines a
 * filter with an in-filter on the rows made in the test and keeps only those ids, so other rows in
 * the table cannot change the result. Fixtures cover own data, rows of another control unit under
 * different strategies and statuses, and a foreign row given to cu1 only through
 * saveBaseDataUseRange. The second test shows getBaseDataIdInFilter answering from a cache per
 * entity and org until clearBaseDataFilterCache is called.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.ids;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;

class BaseDataFilterTest {

    private static final String ENTITY = "bd_material";

    /** The rows among mine that the filter lets through. */
    private static Set<Long> visible(QFilter filter, Long... mine) {
        Set<Long> ids = ids(ENTITY, filter, new QFilter("id", "in", Arrays.asList(mine)));
        ids.retainAll(Arrays.asList(mine));
        return ids;
    }

    @Test
    void filtersOfTheDataAnOrgMayUse() {
        long view = materialView();
        long cu1 = org(view, 0, true), child = org(view, cu1, false), cu2 = org(view, 0, true);
        Long own = (Long) material(cu1, "1", "C").getPkValue();
        Long shared = (Long) material(cu2, "5", "C").getPkValue();
        Long sharedUnaudited = (Long) material(cu2, "5", "A").getPkValue();
        Long assigned = (Long) material(cu2, "2", "C").getPkValue();
        Long foreign = (Long) material(cu2, "2", "C").getPkValue();
        service().saveBaseDataUseRange(ENTITY, Collections.singletonList(new Object[]{assigned, cu1}));
        Long[] mine = {own, shared, sharedUnaudited, assigned, foreign};

        Set<Long> ofCu1 = new HashSet<>(List.of(own, shared, assigned));
        // cu1 sees its own row, the audited strategy "5" row of cu2 and the row in its use range,
        // but not the unaudited "5" row or the plain foreign one.
        assertEquals(ofCu1, visible(service().getBaseDataFilter(ENTITY, cu1), mine));
        // an org that is not a control unit uses the data of its control unit
        assertEquals(ofCu1, visible(service().getBaseDataFilter(ENTITY, child), mine));
        // cu2 uses its own data whatever the status
        assertEquals(Set.of(own, shared, sharedUnaudited, assigned, foreign),
                visible(service().getBaseDataFilter(ENTITY, List.of(child, cu2), false), mine));
        // null means no filter at all, both for org id 0 and for an entity that is not under
        // control.
        assertNull(service().getBaseDataFilter(ENTITY, 0L));
        assertNull(service().getBaseDataFilter("bd_ctrlassistdata", cu1));

        // registered, shared and own data (the use range alone does not count here)
        assertEquals(Set.of(own, shared), visible(service().getBaseDataProFilter(ENTITY, cu1, "id"), mine));
        assertEquals(Set.of(own, shared), visible(service().getBaseDataIdInFilter(ENTITY, cu1), mine));
        // The extra filter on strategy "1" drops the shared row and leaves own.
        assertEquals(Set.of(own), visible(service().getLookUpListFilter(ENTITY, cu1, new QFilter("ctrlstrategy", "=", "1")), mine));
    }

    @Test
    void cachedIdFilterStaysUntilItsCacheIsCleared() {
        long view = materialView();
        long cu = org(view, 0, true);
        Long own = (Long) material(cu, "1", "C").getPkValue();
        Long other = (Long) material(org(view, 0, true), "1", "C").getPkValue();
        assertEquals(Set.of(own), visible(service().getBaseDataIdInFilter(ENTITY, cu), own, other));

        sql("insert into t_bd_materialUseReg(fuseorgid, fdataid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign) values (?, ?, ?, ?, '1', '1')",
                cu, other, cu, cu);
        // The registration row inserted straight into the table is not seen yet, because the id
        // filter comes from its cache.
        assertEquals(Set.of(own), visible(service().getBaseDataIdInFilter(ENTITY, cu), own, other));
        service().clearBaseDataFilterCache(ENTITY, cu);
        // Once the cache is cleared the new registration row brings other into the filter.
        assertEquals(Set.of(own, other), visible(service().getBaseDataIdInFilter(ENTITY, cu), own, other));
        // getBaseDataFilter still leaves other out, and an id with no row adds nothing.
        assertEquals(Set.of(own), visible(service().getBaseDataFilter(ENTITY, cu), own, other, id()));
    }
}
