/*
 * Checks that an org with no work calendar of its own gets the calendar of its superior, and that
 * it gets none once it has a superior in two views.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.place;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class WorkCalendarSuperiorTest {

    @Test
    void calendarOfTheSingleSuperior() {
        long view = view(), other = view();
        long parent = org(view, 0, true);
        long child = org(view, parent, false);
        // Only parent gets a calendar, with a single working day, so any calendar returned for
        // child must come from parent.
        long calendar = WorkCalendarTest.calendar(parent, "2026-12-01");

        assertEquals(calendar, service().getWorkCalendar(child).getLong("id"));

        // a second superior in another view: no single superior, no calendar
        place(other, child, org(other, 0, true), false);
        assertNull(service().getWorkCalendar(child));
    }
}
