/*
 * Tests how a use org gets its own copy of data that a control unit assigned to it, through
 * handleModify, individualize and executeIndividualizeOnFreeStrategy. It also tests which data
 * batchModifyVerify refuses. copyOf is the shared check after each copy: exactly one copy with the
 * source as its master, and the copy registered with the use org as its create org.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.count;
import static kd.bos.basedata.service.TestSupport.longs;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IndividualizeTest {

    private static final String ENTITY = "bd_material";

    /** The use org's copy of the source: its id, with the source excluded there and the copy in its use range. */
    private static long copyOf(long source, long useOrg) {
        // fid <> fmasterid leaves out the source itself, whose master is its own id.
        Set<Long> copies = longs("select fid from t_bd_material where fmasterid = ? and fcreateorgid = ? and fid <> fmasterid", source, useOrg);
        assertEquals(1, copies.size());
        long copy = copies.iterator().next();
        assertEquals(1L, count("t_bd_materialExc", "fuseorgid = ? and fdataid = ?", useOrg, source));
        assertEquals(0L, count("t_bd_material_U", "fuseorgid = ? and fdataid = ?", useOrg, source));
        assertEquals(1L, count("t_bd_material_U", "fuseorgid = ? and fdataid = ?", useOrg, copy));
        assertEquals(1L, count("t_bd_materialUseReg", "fuseorgid = ? and fdataid = ? and fcreateorgid = ?", useOrg, copy, useOrg));
        return copy;
    }

    @Test
    void copyForTheUseOrg() {
        long view = materialView();
        long cu = org(view, 0, true), user = org(view, cu, true);
        long source = (Long) material(cu, "2", "C").getPkValue();
        // Assigning source to user first gives user data that it can copy.
        service().batchAssign(ENTITY, cu, List.of(source), List.of(user));

        DynamicObject dataInfo = BusinessDataServiceHelper.loadSingle(source, ENTITY);
        // With useorg set to user, a successful handleModify leaves dataInfo holding the copy's
        // id, not the source's.
        dataInfo.set("useorg", user);
        assertTrue(service().handleModify(dataInfo));
        assertEquals(copyOf(source, user), dataInfo.getPkValue());
        // The modified dataInfo is then accepted by saveHistoryInfo.
        assertTrue(BaseDataServiceImpl.saveHistoryInfo(dataInfo));

        long other = (Long) material(cu, "2", "C").getPkValue();
        service().batchAssign(ENTITY, cu, List.of(other), List.of(user));
        // individualize does the same for a set of ids in one call.
        BaseDataResponse response = service().individualize(ENTITY, user, "bd", Set.of(other));
        assertTrue(response.isSuccess());
        copyOf(other, user);
    }

    @Test
    void dataThePreCheckRefuses() {
        long view = materialView();
        long cu = org(view, 0, true), user = org(view, cu, true);
        // shared ('5') and personal ('7') come from cu and own is created by user itself; all
        // three are expected to be refused, while fine ('2' from cu) is not.
        DynamicObject shared = material(cu, "5", "C"), personal = material(cu, "7", "C"), own = material(user, "2", "C");
        DynamicObject fine = material(cu, "2", "C");
        // copy is fine reloaded with its masterid pointed at shared. It keeps fine's id, so its
        // refusal is keyed by that id.
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(fine.getPkValue(), ENTITY);
        copy.set("masterid", shared.getPkValue());

        Map<Long, String> refused = service().batchModifyVerify(ENTITY, user, List.of(shared, personal, own, copy, fine));
        assertEquals(Set.of(shared.getPkValue(), personal.getPkValue(), own.getPkValue(), copy.getPkValue()), refused.keySet());
        // The refusals for strategies '5' and '7' carry different messages.
        assertNotEquals(refused.get(shared.getPkValue()), refused.get(personal.getPkValue()));
        // individualize fails for data that the pre-check refuses.
        assertFalse(service().individualize(ENTITY, user, "bd", Set.of((Long) shared.getPkValue())).isSuccess());

        // Of a strategy '1' material and fine, only the '1' one comes back in the map; fine is
        // copied for user.
        Map<Long, String> notFree = service().executeIndividualizeOnFreeStrategy(ENTITY, user, "bd",
                Set.of((Long) material(cu, "1", "C").getPkValue(), (Long) fine.getPkValue()), null);
        assertEquals(1, notFree.size());
        assertFalse(notFree.containsKey(fine.getPkValue()));
        copyOf((Long) fine.getPkValue(), user);
    }
}
