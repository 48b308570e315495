/*
 * A checked exception that keeps both a message and the underlying cause.
 */
package net.garvotec.android.worldclock.exceptions;

/**
 * A widget's stored timezone is not a zone that the time can be computed in.
 */
public class InvalidTimezoneException extends Exception {

    public InvalidTimezoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
