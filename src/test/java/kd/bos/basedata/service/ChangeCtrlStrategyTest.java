/*
 * Checks changeCtrlStrategy and baseDataCtrlChangeHandler, which move materials to another
 * strategy and rebuild the orgs that use them. range reads the orgs in t_bd_material_U for a data
 * id, and ctrlStrategy reloads the stored strategy code. The tests show a change refused for data
 * of another creator and for code "9", strategy "6" spreading data to the control unit below its
 * creator, and a move on to "7" taking that use away again while assigned data keeps its strategy.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.count;
import static kd.bos.basedata.service.TestSupport.ids;
import static kd.bos.basedata.service.TestSupport.longs;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ChangeCtrlStrategyTest {

    private static final String ENTITY = "bd_material";

    private static Set<Long> range(Object data) {
        return longs("select fuseorgid from t_bd_material_U where fdataid = ?", data);
    }

    @Test
    void changingToCuShareGivesTheControlUnitsBelowAUseRange() {
        long view = materialView();
        long cu = org(view, 0, true), subCu = org(view, cu, true), plain = org(view, cu, false), other = org(view, 0, true);
        long data = (Long) material(cu, "1", "C").getPkValue();
        long foreign = (Long) material(other, "1", "C").getPkValue();

        // The change is asked by cu, so only foreign, created by other, is refused and reported by
        // id.
        BaseDataResponse response = service().changeCtrlStrategy(ENTITY, Set.of(data, foreign), "6", "bd", cu);
        assertFalse(response.isSuccess());
        assertEquals(Set.of(foreign), response.getData().keySet());
        assertEquals("6", ctrlStrategy(data));
        assertEquals("1", ctrlStrategy(foreign));
        // After the change to "6" the range holds cu and subCu but not plain, which was created
        // with false.
        assertEquals(Set.of(cu, subCu), range(data));
        // A change to code "9" is refused.
        assertFalse(service().changeCtrlStrategy(ENTITY, Set.of(data), "9", "bd", cu).isSuccess());
        assertFalse(range(data).contains(plain));
    }

    @Test
    void handlersRebuildTheRegistrationsOfChangedData() {
        long view = materialView();
        long cu = org(view, 0, true), subCu = org(view, cu, true);
        DynamicObject one = material(cu, "1", "C"), two = material(cu, "2", "C");
        // Setting the field and saving changes only the stored strategy; the handlers then build
        // the range, one from a single object and one from a list.
        for (DynamicObject data : new DynamicObject[]{one, two}) {
            data.set("ctrlstrategy", "6");
        }
        SaveServiceHelper.save(new DynamicObject[]{one, two});

        service().baseDataCtrlChangeHandler(one);
        service().baseDataCtrlChangeHandler(List.of(two));
        assertEquals(Set.of(cu, subCu), range(one.getPkValue()));
        assertEquals(Set.of(cu, subCu), range(two.getPkValue()));
    }

    @Test
    void aSharedRowMadePrivateIsNoLongerUsedByOthersButAnAssignedRowCannotBeMadePrivate() {
        long view = materialView();
        long cu = org(view, 0, true), subCu = org(view, cu, true);
        long shared = (Long) material(cu, "1", "C").getPkValue(), assigned = (Long) material(cu, "1", "C").getPkValue();
        service().batchAssign(ENTITY, cu, List.of(assigned), List.of(subCu));
        assertTrue(service().changeCtrlStrategy(ENTITY, Set.of(shared), "6", "bd", cu).isSuccess());
        // After the change to "6" the filter of subCu lets shared through.
        assertEquals(Set.of(shared), ids(ENTITY, service().getBaseDataFilter(ENTITY, subCu), new QFilter("id", "=", shared)));

        BaseDataResponse response = service().changeCtrlStrategy(ENTITY, Set.of(shared, assigned), "7", "bd", cu);
        // Only assigned is refused, and it keeps strategy "1".
        assertEquals(Set.of(assigned), response.getData().keySet());
        // shared drops out of subCu's filter, its range shrinks to cu, and it keeps exactly one
        // registration row, now with "7".
        assertEquals(Set.of(), ids(ENTITY, service().getBaseDataFilter(ENTITY, subCu), new QFilter("id", "=", shared)));
        assertEquals(Set.of(cu), range(shared));
        assertEquals(1L, count("t_bd_materialUseReg", "fdataid = ? and fctrlstrategy = '7'", shared));
        assertEquals("1", ctrlStrategy(assigned));
    }

    private static String ctrlStrategy(long data) {
        return BusinessDataServiceHelper.loadSingle(data, ENTITY).getString("ctrlstrategy");
    }
}
