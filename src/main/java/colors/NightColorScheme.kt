package colors

/**
 * The analog clock's colours during the night hours of automatic mode.
 */
class NightColorScheme(background: Int, foreground: Int) : PlainColorScheme(background, foreground)
