/*
 * Every render call draws into a fresh bitmap in one pass. One stroke paint serves the rim, ticks
 * and hands, and one text paint serves the numbers and date. Nothing is kept between calls.
 */
package renderers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import colors.PlainColorScheme
import model.ClockOptions
import model.TimeInfo
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws the analog clock of a time into a new bitmap of [width] x [height] pixels: the dial in
 * the scheme's background, and its ticks (every minute in MODE_LARGE, every hour in MODE_SMALL) or
 * the numbers 12, 3, 6 and 9 (VARIANT_NUMBERS), the day of the month and the hands in its
 * foreground.
 */
class ClockRenderer(context: Context, private val width: Int, private val height: Int) {

    fun render(info: TimeInfo, options: ClockOptions, scheme: PlainColorScheme): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = width / 2f
        val cy = height / 2f
        // Using 95% of the half-side leaves a margin wider than half the rim's stroke. A 200x160
        // bitmap gives a radius of 76.
        val radius = min(width, height) / 2f * 0.95f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = scheme.background }
        canvas.drawCircle(cx, cy, radius, paint)

        paint.color = scheme.foreground
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius * 0.04f
        canvas.drawCircle(cx, cy, radius, paint)

        // Point on the dial at the given angle (degrees clockwise from 12) and fraction of the radius.
        fun x(degrees: Float, r: Float) = cx + radius * r * sin(Math.toRadians(degrees.toDouble())).toFloat()
        // Canvas y grows downward, so the cosine is subtracted to put 0 degrees at the top.
        fun y(degrees: Float, r: Float) = cy - radius * r * cos(Math.toRadians(degrees.toDouble())).toFloat()

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = scheme.foreground
            textAlign = Paint.Align.CENTER
            textSize = radius * 0.22f
        }
        val marks = if (options.rendererMode == ClockOptions.MODE_LARGE) 60 else 12
        for (i in 0 until marks) {
            val degrees = i * 360f / marks
            // With 60 marks, every fifth is an hour mark; with 12, every mark is.
            val hour = i * 12 % marks == 0
            // Only quarter hours become numbers. i is 0, 15, 30, 45 of 60, or 0, 3, 6, 9 of 12;
            // both give 12, 3, 6 and 9, drawn in place of their ticks.
            if (hour && options.variant == ClockOptions.VARIANT_NUMBERS && i * 4 % marks == 0) {
                val number = if (i == 0) 12 else i * 12 / marks
                // Subtracting the mean of ascent and descent centres the glyphs vertically on the
                // point.
                canvas.drawText(number.toString(), x(degrees, 0.75f), y(degrees, 0.75f) - (text.ascent() + text.descent()) / 2, text)
                continue
            }
            paint.strokeWidth = radius * if (hour) 0.05f else 0.02f
            val inner = if (hour) 0.8f else 0.88f
            canvas.drawLine(x(degrees, inner), y(degrees, inner), x(degrees, 0.93f), y(degrees, 0.93f), paint)
        }

        if (options.showDate) {
            // The day sits below the centre, towards six, at 0.45 of the radius.
            canvas.drawText(info.dayOfMonth.toString(), cx, y(180f, 0.45f) - (text.ascent() + text.descent()) / 2, text)
        }

        paint.strokeCap = Paint.Cap.ROUND
        // The hour hand moves between hours with the minutes: 14:30 gives (2 + 0.5) x 30 = 75
        // degrees.
        val hourDegrees = (info.hour % 12 + info.minute / 60f) * 30f
        paint.strokeWidth = radius * 0.08f
        canvas.drawLine(cx, cy, x(hourDegrees, 0.5f), y(hourDegrees, 0.5f), paint)
        val minuteDegrees = info.minute * 6f
        paint.strokeWidth = radius * 0.05f
        canvas.drawLine(cx, cy, x(minuteDegrees, 0.8f), y(minuteDegrees, 0.8f), paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, radius * 0.06f, paint)
        return bitmap
    }
}
