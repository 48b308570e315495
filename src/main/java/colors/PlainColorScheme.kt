package colors

/**
 * Colours of the analog clock: the dial's background and the hands, ticks and numbers.
 */
open class PlainColorScheme(val background: Int, val foreground: Int)
