/*
 * Checks the read-only lookups of an entity's control setup: its default strategy, control view,
 * per-org strategies, create and use orgs, master id names and plug-in, plus how handleManageOrg
 * fills the manage org of new data. orgStrategy writes a strategy row and one entry row for an org
 * straight into the tables, so the lookups are checked against known settings. The plug-in test
 * registers a new entity with a default strategy naming Plugin and expects the service to return
 * an instance of that class.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.material;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

class ControlStrategyInfoTest {

    private static final String ENTITY = "bd_material";

    /** The strategy a create org has for materials, its control unit and how the manage org is chosen. */
    private static void orgStrategy(long org, String strategy, long cu, String manageStrategy) {
        long row = id();
        sql("insert into t_bd_bdctrlstrtgy(fid, fbasedataid, forgid, fctrlstrategy, fcuid) values (?, ?, ?, ?, ?)", row, ENTITY, org, strategy, cu);
        // The entry row is joined to its strategy row by fid.
        sql("insert into t_bd_bdctrlstrtgyentry(fentryid, fid, fmanagestrategy) values (?, ?, ?)", id(), row, manageStrategy);
    }

    @Test
    void strategiesViewsAndOrgsOfAnEntity() {
        long view = materialView();
        long cu = org(view, 0, true), child = org(view, cu, false), grandChild = org(view, child, false);
        // child gets strategy "3" with manage strategy "1", grandChild gets "4" with "2"; cu has
        // no row of its own.
        orgStrategy(child, "3", cu, "1");
        orgStrategy(grandChild, "4", cu, "2");

        assertEquals("1", service().getDefaultCtrlStrtgy(ENTITY).getString("ctrlstrategy"));
        assertTrue(service().checkBaseDataCtrl(ENTITY));
        assertFalse(service().checkBaseDataCtrl("bd_ctrlassistdata"));
        assertEquals(view, service().getCtrlview(ENTITY).getPkValue());
        assertEquals(String.valueOf(view), service().getCtrlStgyViewSchema(ENTITY));
        assertEquals("3", service().getBdCtrlStrgy(ENTITY, String.valueOf(child)));
        // cu has no strategy row yet still reports "1", the same code as the default strategy.
        assertEquals("1", service().getBdCtrlStrgy(ENTITY, String.valueOf(cu)));
        // The batch form keys its answer by the org id as a string.
        assertEquals(Map.of("" + child, "3", "" + cu, "1"), service().getBdCtrlStrgyBatch(ENTITY, List.of(child, cu)));
        assertTrue(service().getBdCtrlOrgs(ENTITY).containsAll(List.of(child, grandChild)));
        assertTrue(service().getCreateOrgList(ENTITY).containsAll(List.of(cu, child, grandChild)));
        Set<Long> useOrgs = new HashSet<>();
        service().getAllUseOrg(ENTITY).forEach(org -> useOrgs.add(org.getLong("id")));
        assertTrue(useOrgs.containsAll(List.of(cu, child, grandChild)));
        // grandChild sits two levels under cu with no control unit between them, and cu is
        // returned.
        assertEquals(cu, service().getSupCtrlUintOrg(ENTITY, grandChild));
        assertEquals("masterid", service().getMasterIdPropName(ENTITY));
        assertEquals("fmasterid", service().getMasterIdFieldName(ENTITY));
        assertEquals("10", service().getUseOrgFunc(ENTITY));
        // bd_materialgroup has no use-org function, so the answer is null.
        assertNull(service().getUseOrgFunc("bd_materialgroup"));

        // the manage org: the control unit of the strategy, or the create org itself
        DynamicObject ofChild = material(child, "3", "A");
        assertEquals("3", service().getCtrlStrtgy(ofChild).getString("ctrlstrategy"));
        ofChild.set("org", 0L);
        service().handleManageOrg(ofChild);
        // With manage strategy "1", clearing org to 0 and handling the data sets it to cu, the
        // control unit on child's strategy row.
        assertEquals(cu, ofChild.getLong("org"));
        DynamicObject ofGrandChild = material(grandChild, "4", "A");
        ofGrandChild.set("org", 0L);
        service().handleManageOrg(ofGrandChild);
        // With manage strategy "2", the create org grandChild becomes the manage org.
        assertEquals(grandChild, ofGrandChild.getLong("org"));
        // cu has no strategy row of its own, and getCtrlStrtgy gives null for its data.
        assertNull(service().getCtrlStrtgy(material(cu, "1", "A")));
    }

    /** A business app's plug-in. */
    public static class Plugin implements IBaseDataCtrlPlugin {
        /**
         * The hooks do nothing and return empty results; the test only checks which class the
         * service creates.
         */
        public void afterPermChangeCheck(List<Long> dataIds) {
        }

        public void afterUnAssign(String entityId, Map<Long, Set<Long>> cancelData) {
        }

        public Map<Long, List<Long>> assignCheck(List<Long> dataIds, List<Long> orgIds) {
            return Map.of();
        }

        public Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIds, List<Long> orgIds) {
            return Map.of();
        }

        public void handleModify(DynamicObject newDataInfo) {
        }

        public Map<Long, String> orgPermChangeCheck(List<Long> dataIds, DynamicObject targetOrg) {
            return Map.of();
        }

        public List<Long[]> unAssignCheck(List<Long[]> unAssignDataList) {
            return List.of();
        }

        public List<Object[]> unAssignCheckWitchDetail(List<Long[]> unAssignDataList) {
            return List.of();
        }
    }

    @Test
    void pluginConfiguredForTheEntity() {
        // A new entity id on each run keeps earlier rows from matching it.
        String entity = "e" + id();
        sql("insert into t_meta_entity(fid, fnumber) values (?, ?)", entity, entity);
        // The default strategy row names the plug-in by its fully qualified class name.
        sql("insert into t_bd_bddefctrlstrtgy(fid, fbasedataid, fctrlviewid, fctrlstrategy, fplugin) values (?, ?, ?, '1', ?)",
                id(), entity, materialView(), Plugin.class.getName());
        assertInstanceOf(Plugin.class, service().getBaseDataCtrlPlugin(entity));
        // For bd_material the service returns null, unlike the entity registered above.
        assertNull(service().getBaseDataCtrlPlugin(ENTITY));
    }
}
