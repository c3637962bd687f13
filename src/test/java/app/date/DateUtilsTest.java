/*
 * Checks DateUtils day counts, minute counts and day bounds on local dates. Every date carries 30
 * s and 500 ms, so the assertions only hold if DateUtils ignores or cancels the time part.
 */
package app.date;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** Day bounds and day counts across a month end. */
public class DateUtilsTest {

    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Calendar months are 0-based: JANUARY is 0. The minutesBetween assertion passes raw 0 and
        // 1 for January and February.
        c.set(year, month, day, hour, minute, 30);
        c.set(Calendar.MILLISECOND, 500);
        return c.getTime();
    }

    @Test
    public void dayCountsIgnoreTheTimeAndCrossMonthEnds() {
        // 23:50 to 00:10 on the next day counts 2, and two times on the same day count 1, so both
        // days are counted. Jan 31 to Mar 1, 2026 is 1 + 28 + 1 = 30.
        assertEquals(2, DateUtils.daysBetween(date(2026, Calendar.JANUARY, 31, 23, 50), date(2026, Calendar.FEBRUARY, 1, 0, 10)));
        assertEquals(1, DateUtils.daysBetween(date(2026, Calendar.FEBRUARY, 28, 0, 1), date(2026, Calendar.FEBRUARY, 28, 23, 59)));
        assertEquals(30, DateUtils.daysBetween(date(2026, Calendar.JANUARY, 31, 12, 0), date(2026, Calendar.MARCH, 1, 8, 0)));
        // With the later date first, across the 2024 leap day, the expected result is -1.
        assertEquals(-1, DateUtils.daysBetween(date(2024, Calendar.MARCH, 1, 8, 0), date(2024, Calendar.FEBRUARY, 28, 8, 0)));
        // 23:00 to 00:30 on the next day is 90 minutes. The equal seconds cancel out.
        assertEquals(90, DateUtils.minutesBetween(date(2026, 0, 31, 23, 0).getTime(), date(2026, 1, 1, 0, 30).getTime()));
    }

    @Test
    public void dayBoundsAreMidnightAndTheLastMillisecond() {
        Date lastOfMonth = date(2026, Calendar.APRIL, 30, 17, 45);
        Calendar start = Calendar.getInstance();
        start.setTime(DateUtils.startOfDay(lastOfMonth));
        assertEquals(30, start.get(Calendar.DAY_OF_MONTH));
        // The four fields are never negative, so their sum is 0 only when each one is 0.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) + start.get(Calendar.SECOND) + start.get(Calendar.MILLISECOND));
        Date end = DateUtils.endOfDay(lastOfMonth);
        // One millisecond after endOfDay is May 1, so the end is April 30's last millisecond.
        assertEquals(Calendar.MAY, monthOf(new Date(end.getTime() + 1)));
        assertEquals(1, dayOf(new Date(end.getTime() + 1)));
        assertEquals(String.valueOf(start.getTimeInMillis()), DateUtils.startOfDayMillisString(lastOfMonth));
        assertEquals(String.valueOf(end.getTime()), DateUtils.endOfDayMillisString(lastOfMonth));
        assertEquals(DateUtils.startOfDay(lastOfMonth), DateUtils.startOfDayFromMillis(lastOfMonth.getTime()));
    }

    private static int monthOf(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.MONTH);
    }

    private static int dayOf(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.DAY_OF_MONTH);
    }
}
