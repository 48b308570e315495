/*
 * onUpdate turns each widget id into its own one-time WidgetUpdateWorker request. Each request
 * carries the concrete provider's class name, the id and the widget's minimum size. onDeleted
 * hands removed ids to WidgetUpdateService.deleteWidgets. Subclasses only need to exist as
 * separate provider classes.
 */
package net.garvotec.android.commons.widgets.service

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import net.garvotec.android.worldclock.services.WidgetUpdateService

/**
 * A widget provider whose updates run in [WidgetUpdateWorker], one request per widget.
 */
abstract class AbstractAppWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val workManager = WorkManager.getInstance(context)
        for (appWidgetId in appWidgetIds) {
            // Sizes missing from the options arrive as -1.
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // The input keys are plain strings, so they must match the names the worker looks them
            // up by.
            val input = Data.Builder()
                .putString("EXTRA_PROVIDER_CLASS_NAME", javaClass.name)
                .putInt("EXTRA_APP_WIDGET_ID", appWidgetId)
                .putInt("EXTRA_WIDGET_WIDTH", options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1))
                .putInt("EXTRA_WIDGET_HEIGHT", options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1))
                .build()
            // The request is expedited when quota allows. Otherwise it still runs as ordinary work
            // instead of failing.
            workManager.enqueue(
                OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java)
                    .setInputData(input)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()
            )
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetUpdateService.deleteWidgets(context, *appWidgetIds)
    }
}
