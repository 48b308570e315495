/*
 * A checked exception that only wraps its cause. Its message is the cause's toString().
 */
package net.garvotec.android.worldclock.exceptions;

/**
 * Updating or deleting widgets failed.
 */
public class ErrorUpdatingWidgetsException extends Exception {

    public ErrorUpdatingWidgetsException(Throwable cause) {
        super(cause);
    }
}
