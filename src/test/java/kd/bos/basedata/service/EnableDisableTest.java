/*
 * Checks that disabling a material also disables the copies other orgs made of it, and that a copy
 * can be enabled only while its source is enabled. copy inserts a copy row under the source's
 * master id together with an exclusion row linking the using org, the source and the copy, and
 * disabled reads which of three ids have fenable '0'.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.longs;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EnableDisableTest {

    private static final String ENTITY = "bd_material";

    /** A copy of the source individualized by the org, with its exclusion row. */
    private static long copy(DynamicObject source, long org) {
        long copy = id();
        // The copy takes the source's number and master id as its own master, with strategy "7".
        sql("insert into t_bd_material(fid, fnumber, fmasterid, fcreateorgid, fctrlstrategy, fstatus) values (?, ?, ?, ?, '7', 'C')",
                copy, source.getString("number"), source.getPkValue(), org);
        sql("insert into t_bd_materialExc(fuseorgid, fdataid, fcreateorgid, fnewdataid) values (?, ?, ?, ?)",
                org, source.getPkValue(), source.getLong("createorg"), copy);
        return copy;
    }

    private static Set<Long> disabled(Object... ids) {
        // The query has three placeholders, so callers pass exactly three ids.
        return longs("select fid from t_bd_material where fenable = '0' and fid in (?, ?, ?)", ids);
    }

    @Test
    void disablingDataDisablesItsIndividualizedCopies() {
        long view = materialView();
        long cu = org(view, 0, true), user = org(view, 0, true), bystander = org(view, 0, true);
        DynamicObject source = material(cu, "2", "C");
        long copy = copy(source, user);
        DynamicObject unrelated = material(bystander, "2", "C");

        service().handleDisable(ENTITY, new DynamicObject[]{source});
        // Only the copy is marked disabled; the source row itself and the unrelated row are not.
        assertEquals(Set.of(copy), disabled(source.getPkValue(), copy, unrelated.getPkValue()));

        service().handleBatchDisable(ENTITY, List.of(bystander), List.of(unrelated.getPkValue()));
        // Batch disable by org and id marks unrelated, and the copy stays disabled.
        assertEquals(Set.of(copy, (Long) unrelated.getPkValue()), disabled(source.getPkValue(), copy, unrelated.getPkValue()));
    }

    @Test
    void aCopyIsEnabledOnlyWhileItsMasterIs() {
        long view = materialView();
        long cu = org(view, 0, true), user = org(view, 0, true);
        DynamicObject source = material(cu, "2", "C");
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(copy(source, user), ENTITY);

        // With the source not disabled, handling source and copy together succeeds.
        assertTrue(service().handleEnable(ENTITY, new DynamicObject[]{source, copy}));
        sql("update t_bd_material set fenable = '0' where fid = ?", source.getPkValue());
        // Once the source row is set to '0' by SQL, enabling the copy alone fails, while enabling
        // the source still succeeds.
        assertFalse(service().handleEnable(ENTITY, new DynamicObject[]{copy}));
        assertTrue(service().handleEnable(ENTITY, new DynamicObject[]{source}));
    }
}
