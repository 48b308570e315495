/*
 * Only debug, info and warn take format arguments. error takes a finished message or a throwable,
 * and e simply forwards to error(String). The private constructor leaves only the static methods.
 */
package logging;

import android.util.Log;

/**
 * The app's log: formats its messages with {@link String#format} and writes them to
 * {@link Log} under one tag.
 */
public final class Logger {

    public static final String TAG = "WorldClock";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable throwable) {
        // A throwable without a message is logged with the text "null", still with its stack
        // trace.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void e(String message) {
        error(message);
    }

    private static String format(String format, Object[] args) {
        // A message without arguments is written as it is, even when it holds a '%'.
        return args.length == 0 ? format : String.format(format, args);
    }
}
