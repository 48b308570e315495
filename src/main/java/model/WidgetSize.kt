package model

/**
 * Size of a widget on the home screen, in dp; -1 where it is not known.
 */
data class WidgetSize(val width: Int, val height: Int)
