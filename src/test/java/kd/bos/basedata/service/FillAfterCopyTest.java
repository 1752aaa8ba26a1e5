/*
 * Tests fillCtrlStrategyFieldAfterCopy on a cloned material whose create org has been changed. The
 * strategy is taken from the new create org's row in t_bd_bdctrlstrtgy, the master id is cleared,
 * and the org field is set to the control unit.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

class FillAfterCopyTest {

    @Test
    void aCopyBecomesNewDataOfItsCreateOrg() {
        long view = materialView();
        long cu = org(view, 0, true), branch = org(view, cu, false);
        long row = id();
        // branch, an org under cu that is not a control unit, gets strategy '2', with cu as its
        // control unit.
        sql("insert into t_bd_bdctrlstrtgy(fid, fbasedataid, forgid, fctrlstrategy, fcuid) values (?, 'bd_material', ?, '2', ?)", row, branch, cu);
        sql("insert into t_bd_bdctrlstrtgyentry(fentryid, fid, fmanagestrategy) values (?, ?, '1')", id(), row);
        // A deep clone of a cu material with strategy '6'; its id is cleared and its create org
        // moved to branch.
        DynamicObject copy = (DynamicObject) new CloneUtils(true, true).clone(material(cu, "6", "C"));
        copy.set("id", null);
        copy.set("createorg", branch);

        service().fillCtrlStrategyFieldAfterCopy("bd_material", List.of(copy));
        // '6' is replaced by branch's '2', masterid is emptied, and org becomes cu rather than
        // branch.
        assertEquals("2", copy.getString("ctrlstrategy"));
        assertNull(copy.get("masterid"));
        assertEquals(cu, copy.getLong("org"));
    }
}
