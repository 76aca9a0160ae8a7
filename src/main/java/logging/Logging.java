package android.support.v4.media.session;

import android.util.Log;

/**
 * Outlined logging calls: a tag with a common prefix, logged only when its level is enabled.
 */
public final class a_2 {
    // Log tags longer than 23 characters are refused on older versions.
    public static String t(String tag) {
        String prefixed = "TRuntime." + tag;
        return prefixed.length() > 23 ? prefixed.substring(0, 23) : prefixed;
    }

    public static void m(String tag, String message, Throwable throwable) {
        String logTag = t(tag);
        if (Log.isLoggable(logTag, Log.ERROR)) {
            Log.e(logTag, message, throwable);
        }
    }

    public static void j(String tag, String format, Object argument) {
        String logTag = t(tag);
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, String.format(format, argument));
        }
    }
}
