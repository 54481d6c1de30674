/*
 * Four thin wrappers pass a tag and a message straight to android.util.Log at debug, info, warn
 * and error level. flag is a separate static that the byte helpers read.
 */
package app.codec;

import android.util.Log;

/**
 * Debug logging of the codec classes, written to {@link Log}.
 */
public class DebugLog {
    /**
     * Control flag read by the byte helpers; zero by default, like {@link CommandException#flag}.
     */
    public static int flag;

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
