/*
 * Every overload forwards to the android.util.Log call of its level; those without a tag use the
 * fixed tag below. String.valueOf turns a null message into the text "null". For a throwable, its
 * toString becomes the message, and the throwable itself is passed along so Log prints its stack
 * trace.
 */
package unnamed;

import android.util.Log;

/** Static logging over android.util.Log: a message or a throwable, with or without a tag, as the callers log them. */
public final class Logger {
    /**
     * Tag of every call that does not pass its own.
     */
    private static final String TAG = "Valnomex";

    private Logger() {
    }

    public static void debug(String message) { Log.d(TAG, String.valueOf(message)); }
    public static void debug(Throwable t) { Log.d(TAG, String.valueOf(t), t); }
    public static void debug(String tag, String message) { Log.d(tag, String.valueOf(message)); }
    public static void debug(String tag, Throwable t) { Log.d(tag, String.valueOf(t), t); }

    public static void info(String message) { Log.i(TAG, String.valueOf(message)); }
    public static void info(String tag, String message) { Log.i(tag, String.valueOf(message)); }

    public static void warn(String message) { Log.w(TAG, String.valueOf(message)); }
    public static void warn(Throwable t) { Log.w(TAG, String.valueOf(t), t); }
    public static void warn(String tag, String message) { Log.w(tag, String.valueOf(message)); }

    public static void error(String message) { Log.e(TAG, String.valueOf(message)); }
    public static void error(Throwable t) { Log.e(TAG, String.valueOf(t), t); }
    public static void error(String tag, String message) { Log.e(tag, String.valueOf(message)); }
    public static void error(String tag, Throwable t) { Log.e(tag, String.valueOf(t), t); }
}
