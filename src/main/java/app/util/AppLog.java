/*
 * Gives the other utilities one logging entry point that takes a tag and a message; AdsManager and
 * AnalyticsHelper send their log lines here.
 */
package app.util;

// All log methods are no-ops.
public class AppLog {
    public static void logVerbose(String tag, String message) {}

    public static void logDebug(String tag, String message) {}

    public static void logInfo(String tag, String message) {}

    public static void logWarning(String tag, String message) {}

    public static void logError(String tag, String message) {}
}
