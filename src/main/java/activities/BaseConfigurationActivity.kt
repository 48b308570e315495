/*
 * Matches the incoming widget id against each Renderer's provider, writes first-time settings
 * through WidgetConfigHelper, reports the id back to the widget host and asks WidgetUpdateService
 * to draw the widget. All of this happens inside onCreate, without a layout. The companion's
 * applyBackground is a separate helper that writes a WidgetBackground's theme name into a config's
 * day or night slot.
 */
package activities

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import helpers.WidgetConfigHelper
import net.garvotec.android.worldclock.services.WidgetUpdateService
import types.Renderer
import types.WidgetBackground
import java.util.TimeZone

/**
 * Opened when a widget is placed or tapped, with the widget's EXTRA_APPWIDGET_ID. A widget that
 * is not configured yet gets its defaults: the renderer of its provider and the device's zone.
 * Returns RESULT_OK with the id, asks for the widget's update and finishes.
 */
open class BaseConfigurationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val manager = AppWidgetManager.getInstance(this)
        // The first Renderer whose provider lists the id wins. A missing extra yields
        // INVALID_APPWIDGET_ID, which no provider lists.
        val renderer = Renderer.entries.firstOrNull {
            widgetId in manager.getAppWidgetIds(ComponentName(this, it.provider))
        }
        if (renderer == null) {
            // Not one of this app's widgets: the result stays RESULT_CANCELED.
            finish()
            return
        }
        val config = WidgetConfigHelper.forWidget(this, widgetId)
        // An already configured widget keeps its settings, so reopening this activity never resets
        // them.
        if (!config.isConfigured) {
            config.renderer = renderer
            config.timezoneId = TimeZone.getDefault().id
            config.isConfigured = true
        }
        // RESULT_OK with the id is what tells the host to keep a newly placed widget.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        WidgetUpdateService.updateWidgets(this, widgetId)
        finish()
    }

    companion object {
        /** Stores [background] as the widget's night background, or as its day background. */
        fun applyBackground(config: WidgetConfigHelper, background: WidgetBackground, night: Boolean) {
            if (night) {
                config.nightBackground = background.themeName
            } else {
                config.dayBackground = background.themeName
            }
        }
    }
}
