/*
 * Checks the upgrade path of the base-data service against a live database. First a bare table
 * gets the control columns and its side tables. Then a material and a small tree of assist data
 * get preset use rights, and the material's empty control properties are filled. Each test builds
 * its rows with plain SQL through the test support helpers, then checks the outcome by counting
 * rows or by loading the data back.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.count;
import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.longs;
import static kd.bos.basedata.service.TestSupport.materialView;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UpgradeTest {

    @Test
    void anExistingTableGetsTheControlColumnsAndTables() {
        String table = "t_upgrade" + id();
        sql("create table " + table + " (fid bigint primary key, fnumber varchar(80))");
        // The same call is made twice and the second call must also return true, so adding the
        // columns and tables has to tolerate a table that already has them.
        assertTrue(service().addCtrlTableColumns("sys", table));
        assertTrue(service().addCtrlTableColumns("sys", table));
        // The insert names only fid and fnumber, so the next count checks the defaults of the
        // added columns: create org 0, empty strategy, master 0 and enabled '1'.
        sql("insert into " + table + "(fid, fnumber) values (1, 'A')");
        assertEquals(1L, count(table, "fcreateorgid = 0 and fctrlstrategy = '' and fmasterid = 0 and fenable = '1'"));
        // A count of 0 for each side table shows that UseReg, _U and Exc exist and can be queried,
        // and that the plain insert registered nothing there.
        for (String side : new String[]{"UseReg", "_U", "Exc"}) {
            assertEquals(0L, count(table + side, "fdataid = 1"));
        }
    }

    @Test
    void presetUseRightsAndFilledControlProperties() {
        long org = org(materialView(), 0, true);
        long material = id(), root = id(), leaf = id();
        sql("insert into t_bd_material(fid, fnumber, fcreateorgid) values (?, ?, ?)", material, "M" + material, org);
        sql("insert into t_bd_ctrlassistdata(fid, fnumber, fparentid) values (?, 'R', 0), (?, 'L', ?)", root, leaf, root);

        // The flat preset only has to return a result; its effect is checked next as one UseReg
        // row with org as use and create org under strategy '1', plus one _U row.
        assertTrue(service().presetCtrlOrgUseRangData("sys", "bd_material", "t_bd_material", Map.of(material, org), false) != null);
        assertEquals(1L, count("t_bd_materialUseReg", "fuseorgid = ? and fdataid = ? and fcreateorgid = ? and fctrlstrategy = '1'", org, material, org));
        assertEquals(1L, count("t_bd_material_U", "fuseorgid = ? and fdataid = ?", org, material));
        // Only leaf is passed, but with the tree flag set its parent root must be given to the org
        // as well.
        service().presetCtrlOrgUseRangData("sys", "bd_ctrlassistdata", "t_bd_ctrlassistdata", Map.of(leaf, org), true);
        // Comparing whole sets also shows that the org got nothing beyond the leaf and its
        // ancestor.
        assertEquals(Set.of(root, leaf), longs("select fdataid from t_bd_ctrlassistdata_U where fuseorgid = ?", org));

        // The material was inserted with only a create org, so the repair must set strategy '1',
        // make the row its own master and copy the create org into org.
        assertTrue(service().repairNewPropsValue("bd_material"));
        DynamicObject repaired = BusinessDataServiceHelper.loadSingle(material, "bd_material");
        assertEquals("1", repaired.getString("ctrlstrategy"));
        assertEquals(material, repaired.getLong("masterid"));
        assertEquals(org, repaired.getLong("org"));
    }
}
