/*
 * A plain holder filled before ClockRenderer.render. A rendererMode other than MODE_LARGE draws 12
 * marks, and a variant other than VARIANT_NUMBERS draws ticks only.
 */
package model;

/**
 * How ClockRenderer draws the analog clock.
 */
public class ClockOptions {
    /** Dial variant: {@link #VARIANT_TICKS} or {@link #VARIANT_NUMBERS}. */
    public int variant;
    /** Shows the day of the month on the dial. */
    public boolean showDate;
    /** {@link #MODE_SMALL} or {@link #MODE_LARGE}, from the widget's renderer. */
    public int rendererMode;

    public static final int VARIANT_TICKS = 0;
    public static final int VARIANT_NUMBERS = 1;

    public static final int MODE_SMALL = 0;
    public static final int MODE_LARGE = 1;
}
