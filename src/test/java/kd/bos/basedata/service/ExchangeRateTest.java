/*
 * Tests BaseDataServiceImpl.getExchangeRate against rows written straight into t_bd_exrate. It
 * covers which enabled, dated row is chosen for a currency pair and a date, and how a pair stored
 * the other way round is read. The helper rate inserts one row per call under a fresh id, with its
 * effective date at midnight.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class ExchangeRateTest {

    /**
     * direct goes to fexcval and indirect to findirectexrate; from and to are the stored source
     * and target currencies.
     */
    private static void rate(long table, long from, long to, String direct, String indirect, String date, String enable) {
        sql("insert into t_bd_exrate(fid, fexctableid, forgcurid, fcurid, fexcval, findirectexrate, feffectdate, fenable)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)", id(), table, from, to, new BigDecimal(direct), new BigDecimal(indirect),
                Timestamp.valueOf(date + " 00:00:00"), enable);
    }

    @Test
    void directRateIsTheLatestEnabledOneInForce() {
        long table = id(), usd = id(), cny = id();
        // Four rows for one pair, in date order; the third is disabled and carries the outlier
        // 9.99.
        rate(table, usd, cny, "7.00", "0.1429", "2026-01-01", "1");
        rate(table, usd, cny, "7.20", "0.1389", "2026-06-01", "1");
        rate(table, usd, cny, "9.99", "0.1001", "2026-07-01", "0");
        rate(table, usd, cny, "7.50", "0.1333", "2027-01-01", "1");

        // For a date between the third and fourth rows, the disabled 9.99 is skipped and 7.50 is
        // not yet in force, so 7.20 comes back at ten decimal places.
        assertEquals(new BigDecimal("7.2000000000"),
                BaseDataServiceImpl.getExchangeRate(table, usd, cny, Timestamp.valueOf("2026-12-12 00:00:00")));
        // With a null date the expected result is 7.50, the enabled row with the latest effective
        // date.
        assertEquals(new BigDecimal("7.5000000000"), BaseDataServiceImpl.getExchangeRate(table, usd, cny, null));
    }

    @Test
    void pairStoredTheOtherWayRoundGivesItsIndirectRate() {
        long table = id(), usd = id(), cny = id();
        // Only the cny-to-usd row exists for this pair.
        rate(table, cny, usd, "0.1400", "7.1400", "2026-01-01", "1");

        // Asking for usd to cny finds the reversed row and returns its indirect rate 7.14, not its
        // direct 0.14.
        assertEquals(new BigDecimal("7.1400000000"),
                BaseDataServiceImpl.getExchangeRate(table, usd, cny, Timestamp.valueOf("2026-12-12 00:00:00")));
        // A target currency with no row in either direction gives null.
        assertNull(BaseDataServiceImpl.getExchangeRate(table, usd, id(), null));
    }
}
