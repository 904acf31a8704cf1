/*
 * Compares dates by calendar day and formats times and dates in the device's chosen style.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
    /**
     * Both dates are read in the default time zone, so two moments can share a day here and not in
     * another zone.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar x = Calendar.getInstance();
        x.setTime(a);
        Calendar y = Calendar.getInstance();
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        // Follows the user's 12- or 24-hour setting; a fresh format is set to the given zone on
        // each call.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        // The medium date style follows the device locale.
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
