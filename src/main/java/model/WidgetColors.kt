/*
 * A mutable holder. Unset fields stay 0, which is fully transparent black.
 */
package model

/**
 * Colours of the digital widget, as ARGB ints.
 */
class WidgetColors {
    var textColor: Int = 0
    var textShadowColor: Int = 0
    var dateColor: Int = 0
    var timezoneColor: Int = 0
    var backgroundColor: Int = 0
}
