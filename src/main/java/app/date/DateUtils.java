package app.date;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day bounds and day counts in the phone's time zone, the millisecond strings the SQL filters
 * bind (diary_date holds the day's midnight, m_datetime/start_date/end_date hold epoch ms), and
 * date/time text by the locale and the phone's 12/24-hour setting.
 */
public final class DateUtils {

    private static final long MINUTE_MS = 60000L;
    private static final long HOUR_MS = 60L * MINUTE_MS;
    private static final long DAY_MS = 24L * HOUR_MS;

    private DateUtils() {
    }

    /** Sets the calendar to 00:00:00.000 of its day. */
    public static void setStartOfDay(Calendar calendar) {
        // HOUR_OF_DAY, not HOUR, so an afternoon time does not keep its PM half.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Sets the calendar to 23:59:59.999 of its day. */
    public static void setEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setStartOfDay(calendar);
        return calendar.getTime();
    }

    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setEndOfDay(calendar);
        return calendar.getTime();
    }

    public static Date startOfDayFromMillis(long millis) {
        return startOfDay(new Date(millis));
    }

    /** Midnight today. */
    public static Date todayStart() {
        return startOfDay(new Date());
    }

    /** Now. */
    public static Date getCurrentDate() {
        return new Date();
    }

    /** The day's midnight as an epoch-ms string (the diary_date key, a range's lower bound). */
    public static String startOfDayMillisString(Date date) {
        // Uses the phone's time zone, so the same day yields a different key after a zone change.
        return String.valueOf(startOfDay(date).getTime());
    }

    /** The day's last millisecond as an epoch-ms string (a range's upper bound). */
    public static String endOfDayMillisString(Date date) {
        return String.valueOf(endOfDay(date).getTime());
    }

    public static String currentTimeMillisString() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Calendar days from start's day through end's day, both counted: 1 for the same day, 2 for
     * the next, 0 for the day before (less for earlier days); the times of day are ignored, and a
     * 23- or 25-hour day at a DST change still counts as one.
     */
    public static long daysBetween(Date start, Date end) {
        long from = startOfDay(start).getTime();
        long to = startOfDay(end).getTime();
        // A 23-hour day gives 23/24 ≈ 0.96, which rounds to 1, so the result is 2.
        return Math.round((to - from) / (double) DAY_MS) + 1;
    }

    /** Whole minutes from startMillis to endMillis. */
    public static long minutesBetween(long startMillis, long endMillis) {
        // Integer division truncates toward zero: 90 s gives 1 and -90 s gives -1.
        return (endMillis - startMillis) / MINUTE_MS;
    }

    public static long hoursMinutesToMillis(int hours, int minutes) {
        // HOUR_MS is long, so the product does not overflow int; 1 h 30 min gives 5,400,000.
        return hours * HOUR_MS + minutes * MINUTE_MS;
    }

    /** The phone's clock setting: 24 or 12. */
    public static int is24HourFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context) ? 24 : 12;
    }

    /** Parses text by pattern, e.g. a routine time "07:00" by "HH:mm"; null if it does not fit. */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            // Locale.US keeps digit parsing independent of the device locale. A time-only pattern
            // yields that time on the epoch's first day. Trailing text after a match is ignored.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String timePattern(Context context, boolean withSeconds) {
        String seconds = withSeconds ? ":ss" : "";
        // hh with the a marker is the 12-hour form; HH runs 00-23.
        return is24HourFormat(context) == 24 ? "HH:mm" + seconds : "hh:mm" + seconds + " a";
    }

    /** Time of day by the phone's 12/24-hour setting. */
    public static String formatTime(Context context, Date date) {
        // The default locale decides the AM/PM text.
        return new SimpleDateFormat(timePattern(context, false), Locale.getDefault()).format(date);
    }

    /**
     * The locale's medium date (it holds the year field), followed by the time of day when
     * withTime is set (with seconds when withSeconds is set too).
     */
    public static SimpleDateFormat createLocalDateFormat(Context context, Locale locale, Date date, boolean withTime, boolean withSeconds) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale)).toPattern();
        if (withTime) {
            pattern = pattern + " " + timePattern(context, withSeconds);
        }
        return new SimpleDateFormat(pattern, locale);
    }

    public static String formatDate(Context context, Locale locale, Date date, boolean withTime, boolean withSeconds) {
        return createLocalDateFormat(context, locale, date, withTime, withSeconds).format(date);
    }

    /** Month and day in the locale's order, for chart and log-book column labels. */
    public static String formatShortDate(Context context, Date date) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // The best pattern reorders month and day for the locale; the year is left out.
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "MMdd");
        return new SimpleDateFormat(pattern, locale).format(date);
    }
}
