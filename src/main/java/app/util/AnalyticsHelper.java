/*
 * Sends events to Firebase Analytics and non-fatal exceptions to Crashlytics through static
 * methods. Events are sent only after init has stored the analytics instance; before that,
 * logEvent passes the event only to the local logger.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Grouping google analytics api
 */

public class AnalyticsHelper {
    private static FirebaseAnalytics analytics;

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logException(Throwable ex) {
        ex.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    /**
     * Set google analytics event send
     *
     * @param category tracker category.
     * @param action   tracker action.
     * @param label    tracker label.
     */
    public static void logEvent(String category, String action, String label) {
        try {
            if (analytics != null) {
                Bundle extras = new Bundle();
                extras.putString("action", action);
                extras.putString("label", label);

                // The category becomes the event name, with action and label as its two string
                // parameters.
                analytics.logEvent(category, extras);
            }
            AppLog.logWarning("AnalyticsSender", String.format("cat:%s action:%s label:%s", category, action, label));
        } catch (Exception ex) {
            // Failures while logging are reported, not thrown, so callers never get an exception
            // from logEvent.
            logException(ex);
        }
    }

    public static void logAppOpen() {
        // The label is the literal text "null", not a null reference.
        logEvent("AppGlobal", "OpenApp", "null");
    }
}
