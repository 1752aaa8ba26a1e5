/*
 * Tests the accounting-system lookups of BaseDataServiceImpl against rows written straight into
 * the tables with TestSupport.sql. The view row is merged once before all tests. Each test builds
 * its own orgs with org() and its own ids with id(). The first test covers the base currency and
 * rate table of an org or of its nearest superior; the second covers the mapping between business
 * and accounting orgs and the main-view flags.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;

class AccountingSystemTest {

    /** The accounting view has number "10". */
    private static final long ACCOUNTING_VIEW = 10L;

    @BeforeAll
    static void accountingView() {
        // merge with key(fid) keeps the setup repeatable when the view row already exists.
        sql("merge into t_org_viewschema(fid, fnumber, fname, ftreetype) key(fid) values (?, '10', 'accounting', '10')", ACCOUNTING_VIEW);
    }

    /**
     * Writes one base accounting row linking an org to its base currency and rate table.
     */
    private static void baseSystem(long org, long currency, long rateTable) {
        sql("insert into t_bd_accountingsys_base(fid, fbaseacctorgid, fbasecurrencyid, fexratetableid) values (?, ?, ?, ?)",
                id(), org, currency, rateTable);
    }

    @Test
    void baseAccountingInfoOfTheOrgElseOfItsNearestSuperiorWithOne() {
        long root = org(ACCOUNTING_VIEW, 0, true);
        long company = org(ACCOUNTING_VIEW, root, false);
        // plant has no base row of its own, so the lookup must stop at company, its nearest
        // superior with one, rather than climb to root.
        long plant = org(ACCOUNTING_VIEW, company, false);
        baseSystem(root, 1L, 11L);
        baseSystem(company, 2L, 22L);

        assertEquals(Map.of("baseCurrencyID", 1L, "exchangeRateTableID", 11L), BaseDataServiceImpl.getBaseAccountingInfo(root));
        assertEquals(Map.of("baseCurrencyID", 2L, "exchangeRateTableID", 22L), BaseDataServiceImpl.getBaseAccountingInfo(plant));
        // A new root org with no base row and no superior gives an empty map rather than null.
        assertTrue(BaseDataServiceImpl.getBaseAccountingInfo(org(ACCOUNTING_VIEW, 0, true)).isEmpty());
        // Of root and plant, only root has its own base row, so the batch lookup returns one
        // entry, while the per-org lookup above climbs for plant.
        assertEquals(1, BaseDataServiceImpl.getAccountingSysBaseInfo(new Long[]{root, plant}).size());
    }

    @Test
    void businessOrgsAndViewsOfAnAccountingSystem() {
        long system = id(), acct = id(), biz1 = id(), biz2 = id(), main = id(), side = id();
        sql("insert into t_bd_accountingsys(fid, fnumber) values (?, ?)", system, "AS" + system);
        sql("insert into t_bd_accountingsysbizorg(fentryid, fid, fbizorgid, fbizacctorgid) values (?, ?, ?, ?)", id(), system, biz1, acct);
        // biz2 maps to an accounting org other than acct, so the lookup by acct must return only
        // biz1.
        sql("insert into t_bd_accountingsysbizorg(fentryid, fid, fbizorgid, fbizacctorgid) values (?, ?, ?, ?)", id(), system, biz2, id());
        sql("insert into t_bd_accountingsysview(fentryid, fid) values (?, ?)", main, system);
        sql("insert into t_bd_accountingsysview(fentryid, fid) values (?, ?)", side, system);
        sql("insert into t_bd_accountingsysviewsch(fid, fismainview) values (?, '1')", main);
        sql("insert into t_bd_accountingsysviewsch(fid, fismainview) values (?, '0')", side);

        DynamicObjectCollection byAcctOrg = BaseDataServiceImpl.getAccountingSysBizOrg(system, new Long[]{acct});
        assertEquals(1, byAcctOrg.size());
        assertEquals(biz1, byAcctOrg.get(0).getLong("bizorg"));
        // The lookup by business org returns biz2's row, read back through its bizorg field.
        DynamicObjectCollection byBizOrg = BaseDataServiceImpl.getAccountingSysAcctOrg(system, new Long[]{biz2});
        assertEquals(1, byBizOrg.size());
        assertEquals(biz2, byBizOrg.get(0).getLong("bizorg"));
        // Entry ids as text map to their fismainview flags: "1" for the main view and "0" for the
        // side view.
        assertEquals(Map.of("" + main, "1", "" + side, "0"), BaseDataServiceImpl.getAccountingSysView(system));
    }
}
