/*
 * WidgetRenderer reads displayHour, minute, amPm, dateText and timezoneName, and treats a null
 * text as absent. ClockRenderer reads hour, minute and dayOfMonth.
 */
package model;

/**
 * The time of one widget's zone, as the renderers draw it.
 */
public class TimeInfo {
    /** The zone could not be used; every other field keeps its default. */
    public boolean error;
    /** Hour as shown: 0-23, or 1-12 on a 12-hour clock. */
    public int displayHour;
    public String amPm;
    public String dateText;
    /** Hour of day, 0-23. */
    public int hour;
    public int minute;
    public int year;
    public int month;
    public int dayOfMonth;
    public String timezoneName;
}
