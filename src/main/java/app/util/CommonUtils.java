/*
 * Offers static helpers for network state, the soft keyboard and chat timestamps. Both timestamp
 * formatters compare the message time with now in the default calendar: year first, then week of
 * year, then day of week, and the first field that differs decides how much detail is shown.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    public static boolean isConnectedNotRoaming(Context context){
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only for an active network that is connected and not roaming; no active network
        // gives false.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(isConnected){
            return !activeNetwork.isRoaming();
        }
        return false;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Needs a focused view, since the window token comes from the current focus.
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        // Focus is requested first so the keyboard attaches to this field.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static String formatChatTime(long timeInMillis) {
        Date date = new Date(timeInMillis);

        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTime(date);

        Calendar currentTimeCalendar = Calendar.getInstance();

        // Same-day times keep this pattern: 12-hour hour and minute, zero-padded, without AM/PM,
        // so 3:07 PM prints "03:07".
        String strDateFormat = "hh:mm";

        if (messageCalendar.get(Calendar.YEAR) != currentTimeCalendar.get(Calendar.YEAR))
            strDateFormat = "MMM d, yyyy 'AT' h:mm a";
        else if (messageCalendar.get(Calendar.WEEK_OF_YEAR) != currentTimeCalendar.get(Calendar.WEEK_OF_YEAR))
            strDateFormat = "MMM d 'AT' h:mm a";
        else if (messageCalendar.get(Calendar.DAY_OF_WEEK) != currentTimeCalendar.get(Calendar.DAY_OF_WEEK))
            strDateFormat = "EEE 'AT' h:mm a";

        // Locale.US keeps month names, weekday names and the AM/PM marker in English.
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.US);
        return sdf.format(date);

    }

    public static String formatShortDate(long timeInMillis) {
        Date date = new Date(timeInMillis);

        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTime(date);

        Calendar currentTimeCalendar = Calendar.getInstance();

        String strDateFormat = "hh:mm";

        if (messageCalendar.get(Calendar.YEAR) != currentTimeCalendar.get(Calendar.YEAR))
            strDateFormat = "MMM d, yyyy";
        else if (messageCalendar.get(Calendar.WEEK_OF_YEAR) != currentTimeCalendar.get(Calendar.WEEK_OF_YEAR))
            strDateFormat = "MMM d";
        else if (messageCalendar.get(Calendar.DAY_OF_WEEK) != currentTimeCalendar.get(Calendar.DAY_OF_WEEK))
            strDateFormat = "EEE";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.US);
            return sdf.format(date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only when formatting throws; the caller then gets an empty string.
        return "";
    }
}
