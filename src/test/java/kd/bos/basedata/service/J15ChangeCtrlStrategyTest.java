package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.longs;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class J15ChangeCtrlStrategyTest {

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

        BaseDataResponse response = service().changeCtrlStrategy(ENTITY, Set.of(data, foreign), "6", "bd", cu);
        assertFalse(response.isSuccess());
        assertEquals(Set.of(foreign), response.getData().keySet());
        assertEquals("6", ctrlStrategy(data));
        assertEquals("1", ctrlStrategy(foreign));
        assertEquals(Set.of(cu, subCu), range(data));
        assertFalse(service().changeCtrlStrategy(ENTITY, Set.of(data), "9", "bd", cu).isSuccess());
        assertFalse(range(data).contains(plain));
    }

    @Test
    void handlersRebuildTheRegistrationsOfChangedData() {
        long view = materialView();
        long cu = org(view, 0, true), subCu = org(view, cu, true);
        DynamicObject one = material(cu, "1", "C"), two = material(cu, "2", "C");
        for (DynamicObject data : new DynamicObject[]{one, two}) {
            data.set("ctrlstrategy", "6");
        }
        SaveServiceHelper.save(new DynamicObject[]{one, two});

        service().baseDataCtrlChangeHandler(one);
        service().baseDataCtrlChangeHandler(List.of(two));
        assertEquals(Set.of(cu, subCu), range(one.getPkValue()));
        assertEquals(Set.of(cu, subCu), range(two.getPkValue()));
    }

    private static String ctrlStrategy(long data) {
        return BusinessDataServiceHelper.loadSingle(data, ENTITY).getString("ctrlstrategy");
    }
}
