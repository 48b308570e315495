/*
 * Both public entry points call one render with a layout flag. render lets the subclass draw the
 * background and shrink the content rectangle, then insets it by options.padding and lays the text
 * out inside it. It reads the typeface and sizes that RendererOptions.prepare must already have
 * set. Each call returns a new bitmap.
 */
package renderers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import model.RendererOptions
import model.TimeInfo
import model.WidgetColors

/**
 * Draws the digital widget into a new bitmap of [width] x [height] pixels: the time with its
 * AM/PM, then the date and the zone name. Portrait puts them side by side, landscape one under
 * the other. Subclasses draw the background.
 */
abstract class WidgetRenderer(
    context: Context,
    protected val width: Int,
    protected val height: Int,
) {
    fun renderPortrait(info: TimeInfo, colors: WidgetColors, options: RendererOptions,
                       background: NinePatchDrawable?): Bitmap =
        render(info, colors, options, background, sideBySide = true)

    fun renderLandscape(info: TimeInfo, colors: WidgetColors, options: RendererOptions,
                        background: NinePatchDrawable?): Bitmap =
        render(info, colors, options, background, sideBySide = false)

    /** Draws the background and shrinks [content] to the part that the text may use. */
    protected abstract fun drawBackground(canvas: Canvas, colors: WidgetColors,
                                          background: NinePatchDrawable?, content: Rect)

    private fun render(info: TimeInfo, colors: WidgetColors, options: RendererOptions,
                       background: NinePatchDrawable?, sideBySide: Boolean): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val content = Rect(0, 0, width, height)
        drawBackground(canvas, colors, background, content)
        content.inset(options.padding, options.padding)

        val time = paint(options, options.timeTextSize, colors.textColor)
            .apply { setShadowLayer(2f, 1f, 1f, colors.textShadowColor) }
        val amPm = paint(options, options.infoTextSize, colors.textColor)
        // Minutes are zero-padded, so 9 and 5 give 9:05.
        val timeText = String.format("%d:%02d", info.displayHour, info.minute)
        val amPmText = info.amPm?.trim().orEmpty()
        // The date comes before the zone name. A line is kept only when its option is on and its
        // text is non-empty.
        val lines = listOfNotNull(
            info.dateText?.takeIf { options.showDate && it.isNotEmpty() }
                ?.let { it to paint(options, options.infoTextSize, colors.dateColor) },
            info.timezoneName?.takeIf { options.showTimezoneName && it.isNotEmpty() }
                ?.let { it to paint(options, options.infoTextSize, colors.timezoneColor) },
        )
        val infoWidth = lines.maxOfOrNull { (text, paint) -> paint.measureText(text) } ?: 0f
        val gap = options.infoTextSize / 2
        // Each kept line takes one info size plus line spacing: 16 and 4 give 40 for two lines.
        val infoHeight = lines.size * (options.infoTextSize + options.lineSpacing)

        // The time is scaled down to fit the width that is left for it.
        fun timeWidth() = time.measureText(timeText) + if (amPmText.isEmpty()) 0f else gap + amPm.measureText(amPmText)
        // Side by side, the widest info line and a gap leave less width for the time.
        val room = content.width() - if (sideBySide && lines.isNotEmpty()) infoWidth + gap else 0f
        if (timeWidth() > room && room > 0) {
            // Room 200 and width 250 scale the time text to 0.8 of its size, while the AM/PM and
            // gap keep theirs. Later calls of timeWidth measure the scaled size.
            time.textSize *= room / timeWidth()
        }

        // A row starts at the content's left edge, or is centred in it.
        fun rowLeft(rowWidth: Float) =
            if (options.layoutStyle == RendererOptions.LAYOUT_CENTER) content.exactCenterX() - rowWidth / 2
            else content.left.toFloat()

        fun drawTime(left: Float, baseline: Float) {
            canvas.drawText(timeText, left, baseline, time)
            if (amPmText.isNotEmpty()) {
                canvas.drawText(amPmText, left + time.measureText(timeText) + gap, baseline, amPm)
            }
        }

        fun drawLines(top: Float, left: (Float) -> Float) {
            // Line i ends (i + 1) steps below top and sits on its descent: top 100 and a 20-pixel
            // step put the first two bottoms at 120 and 140.
            lines.forEachIndexed { i, (text, paint) ->
                val bottom = top + (i + 1) * (options.infoTextSize + options.lineSpacing)
                canvas.drawText(text, left(paint.measureText(text)), bottom - paint.descent(), paint)
            }
        }

        if (sideBySide) {
            val left = rowLeft(timeWidth() + if (lines.isEmpty()) 0f else gap + infoWidth)
            // Half the text size below the centre, raised by the descent, roughly centres the
            // digits vertically.
            drawTime(left, content.exactCenterY() + (time.textSize / 2) - time.descent())
            // Info lines form a column centred on the middle. They all start just right of the
            // time, whatever the layout style.
            drawLines(content.exactCenterY() - infoHeight / 2) { left + timeWidth() + gap }
        } else {
            // Time and lines are stacked as one block centred vertically, with each line placed by
            // its own width.
            val top = content.exactCenterY() - (time.textSize + infoHeight) / 2
            drawTime(rowLeft(timeWidth()), top + time.textSize - time.descent())
            drawLines(top + time.textSize, ::rowLeft)
        }
        return bitmap
    }

    private fun paint(options: RendererOptions, size: Float, color: Int) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = options.typeface
            textSize = size
            this.color = color
        }
}
