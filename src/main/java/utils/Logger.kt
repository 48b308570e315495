package utils

import android.util.Log

/** The shared parts' log, written to the app's log. */
object Logger {
    fun d(format: String, vararg args: Any?) = logging.Logger.debug(format, *args)

    fun w(format: String, vararg args: Any?) = logging.Logger.warn(format, *args)

    fun e(throwable: Throwable, message: String) {
        Log.e(logging.Logger.TAG, message, throwable)
    }
}
