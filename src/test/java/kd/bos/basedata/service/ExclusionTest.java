/*
 * Tests how the service fills the per-entity exclusion table, the one suffixed Exc, which pairs a
 * data id with a use org. The first test saves through both saveBaseDataExc overloads and checks
 * that repeated orgs leave no duplicate rows. The second sets up use orgs that hold both an
 * assignment of a source row and their own copy of it. It checks that getUnInsertExcHistory
 * reports the missing exclusion and that fixExcTable writes it for each org, leaving only the copy
 * in that org's use range.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.count;
import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.longs;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;

class ExclusionTest {

    /**
     * With master 0 the row becomes its own master; any other value points the row at that master,
     * as a copy does.
     */
    private static long data(String table, long createOrg, long master) {
        long id = id();
        sql("insert into " + table + "(fid, fnumber, fcreateorgid, fmasterid) values (?, ?, ?, ?)", id, "D" + id, createOrg, master == 0 ? id : master);
        return id;
    }

    @Test
    void exclusionsAreSavedOncePerOrg() {
        long cu = id(), o1 = id(), o2 = id();
        long d1 = data("t_bd_material", cu, 0), d2 = data("t_bd_material", cu, 0);
        // o1 appears twice in the org list; the counts below show it is stored once.
        service().saveBaseDataExc("bd_material", List.of(d1, d2), cu, List.of(o1, o2, o1));
        // Saving d1 again for o1 and o2 through the single-row overload adds no further rows.
        service().saveBaseDataExc(BusinessDataServiceHelper.loadSingle(d1, "bd_material"), 0L, cu, List.of(o1, o2));
        assertEquals(Set.of(d1, d2), longs("select fdataid from t_bd_materialExc where fuseorgid = ?", o1));
        // Two data times two orgs gives 4 rows.
        assertEquals(4L, count("t_bd_materialExc", "fdataid in (?, ?)", d1, d2));
        // Each row keeps the create org and a zero fnewdataid.
        assertEquals(1L, count("t_bd_materialExc", "fdataid = ? and fuseorgid = ? and fcreateorgid = ? and fnewdataid = 0", d2, o2, cu));
    }

    @Test
    void assignmentsShadowedByAnOwnCopyAreExcludedByTheFix() {
        String table = "t_bd_ctrlassistdata";
        long cu = id(), org = id(), oldOrg = id();
        // copy and oldCopy take source as their master and are created by org and oldOrg
        // respectively.
        long source = data(table, cu, 0), copy = data(table, org, source), oldCopy = data(table, oldOrg, source);
        // an old registration without its master id is found once the fix has filled it in
        sql("insert into " + table + "UseReg(fuseorgid, fdataid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign, fmasterid)"
                + " values (?, ?, ?, ?, '1', '1', ?), (?, ?, ?, ?, '1', '1', 0)", org, source, cu, cu, source, oldOrg, source, cu, cu);
        // Each use org has both the source and its own copy in its use range.
        sql("insert into " + table + "_U(fdataid, fuseorgid) values (?, ?), (?, ?), (?, ?), (?, ?)",
                source, org, copy, org, source, oldOrg, oldCopy, oldOrg);

        // Only org is reported, because oldOrg's registration has master id 0.
        List<Object[]> missing = service().getUnInsertExcHistory("bd_ctrlassistdata", List.of(org, oldOrg));
        assertEquals(1, missing.size());
        // Each reported entry is use org, data id, create org.
        assertArrayEquals(new Object[]{org, source, cu}, missing.get(0));

        // fixExcTable excludes the source for both orgs, including oldOrg, and each use range
        // keeps only its own copy.
        service().fixExcTable("bd_ctrlassistdata", List.of(org, oldOrg));
        assertEquals(Set.of(org, oldOrg), longs("select fuseorgid from " + table + "Exc where fdataid = ?", source));
        assertEquals(Set.of(copy), longs("select fdataid from " + table + "_U where fuseorgid = ?", org));
        assertEquals(Set.of(oldCopy), longs("select fdataid from " + table + "_U where fuseorgid = ?", oldOrg));
        // Nothing is left to report afterwards.
        assertEquals(0, service().getUnInsertExcHistory("bd_ctrlassistdata", List.of(org, oldOrg)).size());
    }
}
