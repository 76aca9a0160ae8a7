package logging;

import android.util.Log;

/**
 * Logging under a tag with a common prefix, logged only when its level is enabled.
 */
public final class Logging {
    // Log tags longer than 23 characters are refused on older versions.
    public static String tag(String tag) {
        String prefixed = "TRuntime." + tag;
        // "TRuntime." takes 9 characters, leaving 14 for the tag: "SQLiteEventStore" becomes
        // "TRuntime.SQLiteEventSto".
        return prefixed.length() > 23 ? prefixed.substring(0, 23) : prefixed;
    }

    public static void error(String tag, String message, Throwable throwable) {
        String logTag = tag(tag);
        if (Log.isLoggable(logTag, Log.ERROR)) {
            Log.e(logTag, message, throwable);
        }
    }

    public static void debug(String tag, String format, Object argument) {
        String logTag = tag(tag);
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            // The message is formatted only when debug logging is on.
            Log.d(logTag, String.format(format, argument));
        }
    }
}
