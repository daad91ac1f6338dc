/*
 * Converts date strings between an English month-abbreviation form and a numeric month/day/year
 * form, and formats a millisecond duration as minutes and seconds.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {
    public static String toSlashDate(String inputDate) {
        SimpleDateFormat readFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        SimpleDateFormat writeFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // Stays null when inputDate is null or does not match the read pattern, so null can be
        // returned.
        String formatDate = null;

        try {
            Date date = readFormat.parse(inputDate);
            formatDate = writeFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatDate;
    }

    public static String toMonthNameDate(String inputDate) {
        SimpleDateFormat readFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        SimpleDateFormat writeFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        // Returns null on a failed parse, the same as toSlashDate.
        String formatDate = null;

        try {
            Date date = readFormat.parse(inputDate);
            formatDate = writeFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatDate;
    }

    public static String formatDuration(long durationMs) {
        String result;
        int duration = (int) durationMs / 1000;
        int mins = duration / 60;
        // Seconds left after whole minutes: 125000 ms is 125 s, giving 2 min 5 s and "2:05";
        // minutes are not capped, so 3725000 ms gives "62:05".
        duration = duration - mins * 60;
        result = String.format(Locale.US, "%d:%02d", mins, duration);
        return result;
    }

}
