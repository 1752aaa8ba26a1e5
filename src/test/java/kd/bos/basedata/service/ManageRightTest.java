/*
 * Tests moving management of bd_material data between two root control units with managePermChange
 * and changeManageRight. It also checks that baseDataOrgChangeHandler registers strategy '6' data
 * for the create org's sub control unit. owner reduces a row to createorg/org plus the use orgs in
 * its registration and range tables, so one string shows where the data now belongs.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.longs;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ManageRightTest {

    private static final String ENTITY = "bd_material";

    private static String owner(long data) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(data, ENTITY);
        return row.getLong("createorg") + "/" + row.getLong("org") + " reg " + longs("select fuseorgid from t_bd_materialUseReg where fdataid = ?", data)
                + " range " + longs("select fuseorgid from t_bd_material_U where fdataid = ?", data);
    }

    @Test
    void dataMovesToTheTargetOrgWithItsUseRights() {
        long view = materialView();
        long first = org(view, 0, true), second = org(view, 0, true);
        long data = (Long) material(first, "2", "C").getPkValue();
        long kept = (Long) material(first, "2", "C").getPkValue();

        // After the move, create org and org are both second, and second replaces first as the
        // only registered org and range org.
        service().managePermChange(ENTITY, new ArrayList<>(List.of(data)), second);
        assertEquals(second + "/" + second + " reg [" + second + "] range [" + second + "]", owner(data));

        // kept still belongs to first, so it is refused and listed in getData. In the same call,
        // data, now held by second, moves back to first, so one refusal does not stop the others.
        BaseDataResponse refused = service().changeManageRight(ENTITY, second, "bd", Set.of(data, kept), first);
        assertFalse(refused.isSuccess());
        assertEquals(Set.of(kept), refused.getData().keySet());
        assertEquals(first + "/" + first + " reg [" + first + "] range [" + first + "]", owner(data));
        // With first as the holding org, kept moves to second.
        assertTrue(service().changeManageRight(ENTITY, first, "bd", Set.of(kept), second).isSuccess());
        assertEquals(second + "/" + second + " reg [" + second + "] range [" + second + "]", owner(kept));
    }

    @Test
    void orgChangeRegistersTheCreateOrg() {
        long view = materialView();
        long cu = org(view, 0, true), subCu = org(view, cu, true);
        DynamicObject shared = material(cu, "6", "C");
        // For cu's strategy '6' data, cu and subCu end up both registered and in range.
        service().baseDataOrgChangeHandler(shared);
        assertEquals(Set.of(cu, subCu), longs("select fuseorgid from t_bd_materialUseReg where fdataid = ?", shared.getPkValue()));
        assertEquals(Set.of(cu, subCu), longs("select fuseorgid from t_bd_material_U where fdataid = ?", shared.getPkValue()));
    }
}
