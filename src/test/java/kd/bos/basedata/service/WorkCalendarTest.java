/*
 * Checks the lookup of an org's own work calendar, with and without a date range. calendar()
 * inserts a calendar created by the org plus one entry per given day at midnight, and the superior
 * test reuses it for its own setup.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class WorkCalendarTest {

    /**
     * Each day must be written as year-month-day, since midnight is appended to it and
     * Timestamp.valueOf throws on any other form.
     */
    static long calendar(long org, String... days) {
        long calendar = id();
        sql("insert into t_bd_workcalendar(fid, fnumber, fcreateorgid) values (?, ?, ?)", calendar, "WC" + calendar, org);
        for (String day : days) {
            sql("insert into t_bd_workcalendarentry(fentryid, fid, fworkdate) values (?, ?, ?)", id(), calendar,
                    Timestamp.valueOf(day + " 00:00:00"));
        }
        return calendar;
    }

    @Test
    void ownCalendarAndCalendarWithinDateRange() {
        long org = id();
        long calendar = calendar(org, "2026-12-01", "2026-12-02");

        // The org created the calendar, so it counts as the org's own calendar and createorg reads
        // back as that org.
        DynamicObject own = service().getWorkCalendar(org);
        assertEquals(calendar, own.getLong("id"));
        assertEquals(org, own.getLong("createorg"));

        // a start with milliseconds still finds that day's entry
        DynamicObject inRange = service().getWorkCalendar(org, Timestamp.valueOf("2026-12-02 15:30:00.734"),
                Timestamp.valueOf("2026-12-31 00:00:00"));
        assertEquals(calendar, inRange.getLong("id"));
        // A range that lies after every entry contains no working day, so the result is null even
        // though the org owns a calendar.
        assertNull(service().getWorkCalendar(org, Timestamp.valueOf("2027-01-01 00:00:00"),
                Timestamp.valueOf("2027-01-31 00:00:00")));
    }
}
