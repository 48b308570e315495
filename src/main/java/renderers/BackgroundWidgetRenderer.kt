/*
 * Stretches the nine-patch over the whole bitmap, then narrows the content rectangle to the
 * nine-patch's own padding, which render insets further.
 */
package renderers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import model.WidgetColors

/**
 * The digital widget on its theme's nine-patch, with the text inside the nine-patch's padding.
 */
class BackgroundWidgetRenderer(context: Context, width: Int, height: Int) :
    WidgetRenderer(context, width, height) {

    override fun drawBackground(canvas: Canvas, colors: WidgetColors,
                                background: NinePatchDrawable?, content: Rect) {
        // A null background throws IllegalArgumentException with this message.
        val drawable = requireNotNull(background) { "BackgroundWidgetRenderer needs a background" }
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        val padding = Rect()
        // If the nine-patch has no padding, the content keeps the full bitmap.
        if (drawable.getPadding(padding)) {
            content.set(padding.left, padding.top, width - padding.right, height - padding.bottom)
        }
    }
}
