/*
 * Tests the life-cycle handlers for bd_material. It checks what add-new and submit write to the
 * registration table t_bd_materialUseReg and the use range t_bd_material_U, and what audit adds
 * for strategy '6' data. It also checks that clearCache drops a control unit's cached use-range
 * flag, and that delete empties all three per-data tables. useReg reads one registration as
 * createorg/adminorg/strategy/isassign/assignorg, or null when the row is missing.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.count;
import static kd.bos.basedata.service.TestSupport.longs;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class LifeCycleTest {

    private static final String ENTITY = "bd_material";

    /**
     * getLong returns 0 for an SQL null, so an empty assign org reads as 0.
     */
    private static String useReg(long org, Object data) {
        return DB.query(DBRoute.base, "select fcreateorgid, fadminorgid, fctrlstrategy, fisassign, fassignorgid"
                + " from t_bd_materialUseReg where fuseorgid = ? and fdataid = ?", new Object[]{org, data},
                rs -> rs.next() ? rs.getLong(1) + "/" + rs.getLong(2) + "/" + rs.getString(3) + "/" + rs.getString(4) + "/" + rs.getLong(5) : null);
    }

    @Test
    void addNewAndSubmitRegisterTheCreateOrg() {
        long view = materialView();
        long cu = org(view, 0, true);
        // material has already run baseDataAddnewHandler, so cu is registered as its own admin org
        // with strategy '2', not assigned, and assign org 0.
        DynamicObject data = material(cu, "2", "A");
        Object id = data.getPkValue();
        assertEquals(cu + "/" + cu + "/2/0/0", useReg(cu, id));
        assertEquals(Set.of(cu), longs("select fuseorgid from t_bd_material_U where fdataid = ?", id));

        // submit puts a registration that went astray back, and adds no second range row
        sql("update t_bd_materialUseReg set fctrlstrategy = '1', fadminorgid = 0 where fdataid = ?", id);
        // After submit the row matches what add-new wrote, with strategy '2' and admin org cu back
        // in place.
        service().baseDataSubmitHandler(data, cu);
        assertEquals(cu + "/" + cu + "/2/0/0", useReg(cu, id));
        // Still one range row for the data.
        assertEquals(1L, count("t_bd_material_U", "fdataid = ?", id));
    }

    @Test
    void auditOfCuShareDataGivesTheControlUnitsBelowAUseRange() {
        long view = materialView();
        long cu = org(view, 0, true);
        // deepCu sits under plain, which is not a control unit. Audit still gives deepCu a range
        // row, while plain gets none.
        long subCu = org(view, cu, true), plain = org(view, cu, false), deepCu = org(view, plain, true);
        DynamicObject data = material(cu, "6", "C");
        service().baseDataAuditHandler(data, cu);
        assertEquals(Set.of(cu, subCu, deepCu), longs("select fuseorgid from t_bd_material_U where fdataid = ?", data.getPkValue()));

        // unaudit clears what the control units had cached
        assertNotNull(service().getBaseDataFilter(ENTITY, subCu));
        // The cached entry for subCu is expected to exist before clearCache.
        assertNotNull(BaseDataCtrlCache.isHasBaseDataUseRange(ENTITY, subCu));
        // clearCache on the data removes subCu's entry, so the lookup then returns null.
        service().clearCache(new DynamicObject[]{data});
        assertNull(BaseDataCtrlCache.isHasBaseDataUseRange(ENTITY, subCu));
    }

    @Test
    void deleteRemovesTheUseRows() {
        long view = materialView();
        long cu = org(view, 0, true), other = org(view, 0, true);
        DynamicObject data = material(cu, "1", "C");
        Object id = data.getPkValue();
        // An exclusion for another org, so the delete is shown to clear the Exc table as well.
        sql("insert into t_bd_materialExc(fuseorgid, fdataid, fcreateorgid) values (?, ?, ?)", other, id, cu);
        service().baseDataDeleteHandler(data, cu);
        // The table name serves as the assertion message, so a failure shows which table still has
        // rows.
        for (String table : new String[]{"t_bd_materialUseReg", "t_bd_material_U", "t_bd_materialExc"}) {
            assertTrue(longs("select fuseorgid from " + table + " where fdataid = ?", id).isEmpty(), table);
        }
    }
}
