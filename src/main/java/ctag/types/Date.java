package ctag.types;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date and time as the Pilot keeps it: seconds since 1904-01-01 00:00, in the
 * handheld's local time. getYear() gives the years since 1900, getMonth() the
 * 0-based month and getDay() the day of the month.
 */
public class Date {
    /**
     * 24107 days, 66 years with 17 leap days, times 86400 s gives 2082844800 s before 1970.
     */
    private static final long EPOCH = -2082844800000L; // 1904-01-01 in milliseconds since 1970
    private long time; // unsigned seconds since 1904-01-01
    /**
     * A GMT calendar adds no time-zone or daylight shift, so the handheld's local time passes
     * through unchanged.
     */
    private Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    /**
     * @param year the full year
     * @param month the month, 0-based
     */
    public Date(int year, int month, int day, int hour, int minute, int second) {
        // A new calendar holds the current time; clear() drops its milliseconds, which set() would
        // otherwise keep.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        long seconds = (calendar.getTime().getTime() - EPOCH) / 1000;
        // a time before the Pilot's epoch is kept as 0, "no date"
        this.time = (seconds < 0) ? 0 : seconds;
        // Fields are re-read from the stored seconds. A clamped date then shows 1904-01-01, and
        // out-of-range fields show normalised, e.g. month 12 as the next January.
        calendar.setTime(new java.util.Date(EPOCH + this.time * 1000));
    }

    /**
     * @param time unsigned seconds since 1904-01-01
     */
    public Date(int time) {
        // A negative int stands for a late date: -1 means 4294967295 seconds, in 2040.
        this.time = time & 0xFFFFFFFFL;
        calendar.setTime(new java.util.Date(EPOCH + this.time * 1000));
    }

    public int getYear() {
        // A stored 2001 gives 101.
        return calendar.get(Calendar.YEAR) - 1900;
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return the seconds since 1904-01-01
     */
    public long getTime() {
        return this.time;
    }
}
