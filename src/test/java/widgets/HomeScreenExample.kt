package widgets

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import net.garvotec.android.worldclock.widgets.WorldClockWidget
import net.garvotec.android.worldclock.widgets.WorldClockWidget_1x1
import net.garvotec.android.worldclock.widgets.WorldClockWidget_2x2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: places one widget of each provider, configures it, writes what it
 * shows to target/widgets/ as PNG files and prints which layout it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreenExample {
    @Test
    fun placeWidgets() {
        HomeScreen.start()
        val out = File("target/widgets").apply { mkdirs() }
        for (provider in listOf(WorldClockWidget::class.java, WorldClockWidget_1x1::class.java, WorldClockWidget_2x2::class.java)) {
            val id = HomeScreen.place(provider)
            println("${provider.simpleName} #$id placed: ${HomeScreen.layoutName(id)}")
            HomeScreen.configure(id)
            println("${provider.simpleName} #$id configured: ${HomeScreen.layoutName(id)}")
            for (image in images(HomeScreen.view(id))) {
                val file = File(out, "${provider.simpleName}-${image.resources.getResourceEntryName(image.id)}.png")
                file.outputStream().use { (image.drawable as BitmapDrawable).bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  wrote $file")
            }
        }
    }

    private fun images(view: View): List<ImageView> = when (view) {
        is ImageView -> if (view.drawable is BitmapDrawable) listOf(view) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
        else -> emptyList()
    }
}
