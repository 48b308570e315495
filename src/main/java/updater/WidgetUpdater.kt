package updater

import android.appwidget.AppWidgetManager
import android.content.Context
import logging.Logger
import model.WidgetSize
import net.garvotec.android.worldclock.services.WidgetUpdateService

object WidgetUpdater {
    /**
     * Hands the widget to WidgetUpdateService, which draws it for its own settings and pushes it
     * to the home screen.
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager?, appWidgetId: Int, widgetSize: WidgetSize) {
        Logger.debug("Updating widget #%d, %s", appWidgetId, widgetSize)
        WidgetUpdateService.updateWidgets(context, appWidgetId)
    }
}
