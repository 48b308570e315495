package types

import activities.BaseConfigurationActivity
import model.ClockOptions
import net.garvotec.android.commons.widgets.service.AbstractAppWidgetProvider
import net.garvotec.android.worldclock.pro.R
import net.garvotec.android.worldclock.widgets.WorldClockWidget
import net.garvotec.android.worldclock.widgets.WorldClockWidget_1x1
import net.garvotec.android.worldclock.widgets.WorldClockWidget_2x2

/**
 * How each widget provider's widgets are drawn: RENDERER_2x1 as the digital time, the others as
 * an analog clock of [clockSize] pixels.
 */
enum class Renderer(
    val provider: Class<out AbstractAppWidgetProvider>,
    val layoutRes: Int,
    val clockSize: Int,
    val rendererMode: Int,
    val maxTimezoneNameLength: Int,
) {
    RENDERER_2x1(WorldClockWidget::class.java, R.layout.widget_clock_2x1, 120, ClockOptions.MODE_SMALL, 20),
    RENDERER_1x1(WorldClockWidget_1x1::class.java, R.layout.widget_clock_1x1, 120, ClockOptions.MODE_SMALL, 10),
    RENDERER_2x2(WorldClockWidget_2x2::class.java, R.layout.widget_clock_1x1, 260, ClockOptions.MODE_LARGE, 20);

    val configurationActivity: Class<out BaseConfigurationActivity>
        get() = BaseConfigurationActivity::class.java
}
