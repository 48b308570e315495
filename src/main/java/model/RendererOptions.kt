/*
 * The typeface, text sizes and padding that WidgetRenderer reads are only as current as the last
 * prepare(), so options changed afterwards need another call. A padding set by the caller is
 * overwritten there.
 */
package model

import android.graphics.Typeface

/**
 * What the digital widget shows and how; [prepare] derives the sizes and padding that the
 * renderers use from the options set before it.
 */
class RendererOptions {
    var showDate = false
    var compactMode = false
    var showTimezoneName = false

    /** Font family name, such as "sans-serif", "serif" or "monospace". */
    var fontType: String? = null

    /** Size of the time text, in pixels. */
    var fontSize = 0

    /** A [Typeface] style: NORMAL, BOLD, ITALIC or BOLD_ITALIC. */
    var textStyle = Typeface.NORMAL

    /** [LAYOUT_LEFT] or [LAYOUT_CENTER]. */
    var layoutStyle = LAYOUT_LEFT
    var hasBackground = false
    var padding = 0

    var typeface: Typeface = Typeface.DEFAULT
        private set
    var timeTextSize = 0f
        private set
    var infoTextSize = 0f
        private set
    var lineSpacing = 0f
        private set

    fun prepare() {
        typeface = Typeface.create(fontType, textStyle)
        timeTextSize = fontSize.toFloat()
        // fontSize 30 gives 12-pixel info text with 3 of line spacing, or 10.5 with none in
        // compact mode. Padding comes out 4 without a background and 2 with one, halved by integer
        // division to 2 and 1 in compact mode.
        infoTextSize = timeTextSize * if (compactMode) 0.35f else 0.4f
        lineSpacing = if (compactMode) 0f else infoTextSize / 4
        // The nine-patch brings its own inner padding, so less is added around its content.
        padding = (if (hasBackground) 2 else 4) / (if (compactMode) 2 else 1)
    }

    companion object {
        const val LAYOUT_LEFT = 0
        const val LAYOUT_CENTER = 1
    }
}
