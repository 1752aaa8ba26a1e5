/*
 * Tests how the service reacts to org events for bd_material. orgAddnewHandler registers new orgs
 * under a control unit, and afterSetCtrlUintHandle handles an org turned into a control unit.
 * refreshBaseDataUseRange and orgSaveHandler each rebuild a use range. The first test also holds
 * the DLock key bos/orgAddnewHandler/add from another thread's view, expecting a concurrent
 * orgAddnewHandler call to wait and then finish.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.count;
import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.longs;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;

class OrgEventsTest {

    private static final String ENTITY = "bd_material";

    @Test
    void newOrgsTakeTheRegistrationsOfTheirControlUnit() throws InterruptedException {
        long view = materialView();
        // Adds or replaces the t_org_biz row for the view, with property name isbizunit.
        sql("merge into t_org_biz(fid, fnumber, fname, fpropertyname) key(fid) values (?, ?, 'material control', 'isbizunit')", view, "" + view);
        long cu = org(view, 0, true);
        long data = (Long) material(cu, "1", "C").getPkValue();
        long bizUnit = org(view, cu, false), plain = org(view, cu, false), byView = org(view, cu, false);
        sql("update t_org_org set fisbizunit = '1' where fid = ?", bizUnit);

        // Added one at a time, the org flagged fisbizunit is registered and the plain org is not.
        service().orgAddnewHandler(bizUnit);
        service().orgAddnewHandler(plain);
        // The overload taking the view and a list registers byView even though it is not flagged.
        service().orgAddnewHandler(view, List.of(byView));
        assertEquals(Set.of(cu, bizUnit, byView), longs("select fuseorgid from t_bd_materialUseReg where fdataid = ?", data));

        // a call made while another node holds the lock waits for it and still adds its org
        long waiting = org(view, cu, false);
        // While the lock is held, the thread's call is expected to block. join(300) gives it time
        // to reach the lock; after unlock it completes and writes exactly one registration for
        // waiting.
        DLock held = DLock.create("bos/orgAddnewHandler/add");
        assertTrue(held.tryLock());
        Thread call = new Thread(() -> service().orgAddnewHandler(view, List.of(waiting)));
        call.start();
        call.join(300);
        held.unlock();
        call.join();
        assertEquals(1L, count("t_bd_materialUseReg", "fdataid = ? and fuseorgid = ?", data, waiting));
    }

    @Test
    void anOrgMadeControlUnitGetsSharedDataAndLosesCopiedRegistrations() {
        long view = materialView();
        // member is a plain org under cu, so adding it registers it for cu's strategy '1' data.
        long cu = org(view, 0, true), member = org(view, cu, false);
        long copied = (Long) material(cu, "1", "C").getPkValue();
        long shared = (Long) material(cu, "6", "C").getPkValue();
        service().orgAddnewHandler(view, List.of(member));
        assertEquals(1L, count("t_bd_materialUseReg", "fdataid = ? and fuseorgid = ?", copied, member));

        // member is flagged as a control unit in the structure before the handler is called with
        // the ids as strings.
        sql("update t_org_structure set fisctrlunit = '1' where fviewid = ? and forgid = ?", view, member);
        service().afterSetCtrlUintHandle("" + view, List.of("" + member));
        // member's range now holds only the strategy '6' data, and its registration for the '1'
        // data is gone.
        assertEquals(Set.of(shared), longs("select fdataid from t_bd_material_U where fuseorgid = ?", member));
        assertEquals(0L, count("t_bd_materialUseReg", "fdataid = ? and fuseorgid = ?", copied, member));
    }

    @Test
    void useRangesAreRebuiltFromRegistrationsSharesAndOwnData() {
        long view = materialView();
        long cu = org(view, 0, true), sub = org(view, cu, true);
        long own = (Long) material(sub, "7", "C").getPkValue();
        long shared = (Long) material(cu, "6", "C").getPkValue();
        long assigned = (Long) material(cu, "1", "C").getPkValue();
        // A second strategy '6' material that the next lines exclude for sub through the Exc
        // table.
        long excluded = (Long) material(cu, "6", "C").getPkValue();
        service().batchAssign(ENTITY, cu, List.of(assigned), List.of(sub));
        sql("insert into t_bd_materialExc(fuseorgid, fdataid, fcreateorgid) values (?, ?, ?)", sub, excluded, cu);
        // own is sub's own data, shared and assigned come from cu, and excluded is left out.
        Set<Long> expected = Set.of(own, shared, assigned);

        sql("delete from t_bd_material_U where fuseorgid = ?", sub);
        // sub appears twice in the list, and the rebuilt set is still the same.
        service().refreshBaseDataUseRange(ENTITY, new ArrayList<>(List.of(sub, sub)));
        assertEquals(expected, longs("select fdataid from t_bd_material_U where fuseorgid = ?", sub));

        sql("delete from t_bd_material_U where fuseorgid = ?", sub);
        // orgSaveHandler rebuilds the same range from the same registrations, shares and own data.
        service().orgSaveHandler(List.of(sub));
        assertEquals(expected, longs("select fdataid from t_bd_material_U where fuseorgid = ?", sub));
    }
}
