/*
 * Formats a millisecond timestamp relative to the device's current day: today or yesterday with
 * the time, other dates in the current calendar year with month, day and time, and everything else
 * as the full date.
 */
package cn.drasato.xxt.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示
 */
public class DateUtil {

    /**
     * 毫秒时间转为显示文字：今天 HH:mm、昨天 HH:mm、今年内 MM-dd HH:mm、更早 yyyy-MM-dd
     */
    public static String showTime(long time) {
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        // Midnight at the start of today in the default time zone; yesterday and tomorrow are
        // derived from it, so each day is the half-open range [start, next start).
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        Date date = target.getTime();
        // E.g. on the 10th, 09:30 that day gives "今天 09:30" and 23:00 on the 9th gives "昨天 23:00".
        if (!target.before(today) && target.before(tomorrow)) {
            return "今天 " + format("HH:mm", date);
        }
        if (!target.before(yesterday) && target.before(today)) {
            return "昨天 " + format("HH:mm", date);
        }
        // Every other date in the same year, future ones after today included, gets month and day;
        // e.g. March 5 at 08:00 gives "03-05 08:00".
        if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return format("MM-dd HH:mm", date);
        }
        return format("yyyy-MM-dd", date);
    }

    private static String format(String pattern, Date date) {
        // SimpleDateFormat is not thread-safe, so a new one per call avoids sharing an instance.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
