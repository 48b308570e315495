/*
 * Fills the entire bitmap with backgroundColor and ignores any nine-patch. The content rectangle
 * stays at full size, so only options.padding insets the text.
 */
package renderers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import model.WidgetColors

/**
 * The digital widget on a plain fill of its background colour.
 */
class PlainWidgetRenderer(context: Context, width: Int, height: Int) :
    WidgetRenderer(context, width, height) {

    override fun drawBackground(canvas: Canvas, colors: WidgetColors,
                                background: NinePatchDrawable?, content: Rect) {
        canvas.drawColor(colors.backgroundColor)
    }
}
