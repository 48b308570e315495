/*
 * Refreshes one app widget as WorkManager coroutine work: it reads the provider class name, widget
 * id and size from its input data, checks that the class casts to AbstractAppWidgetProvider, then
 * hands the id and size to WidgetUpdater. When the work runs in the foreground, it shows a
 * notification on the shared channel.
 */
package net.garvotec.android.commons.widgets.service

import resources.R
import base.BaseIntentService
import logging.Logger
import model.WidgetSize
import updater.WidgetUpdater
import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

class WidgetUpdateWorker(appContext: Context, params: WorkerParameters) :
  CoroutineWorker(appContext, params) {

  override suspend fun getForegroundInfo(): ForegroundInfo {
    // The channel is created first because the notification below is built against CHANNEL_ID.
    BaseIntentService.createNotificationChannel(applicationContext)
    return ForegroundInfo(
      R.id.notification_widget_update,
      NotificationCompat.Builder(applicationContext, BaseIntentService.CHANNEL_ID)
        .setContentTitle(
          applicationContext.getString(
            R.string.widget_update_notification
          )
        )
        .setSmallIcon(
          R.drawable.ic_widget_update
        )
        .build()
    )
  }


  override suspend fun doWork(): Result {
    // Without a provider class name the worker throws instead of going on.
    val providerToUpdateName = inputData.getString("EXTRA_PROVIDER_CLASS_NAME")
      ?: throw IllegalArgumentException("Missing parameter EXTRA_PROVIDER_CLASS_NAME")
    // A missing id becomes INVALID_APPWIDGET_ID, and a missing width or height becomes -1; these
    // values are passed on unchanged.
    val appWidgetId = inputData.getInt("EXTRA_APP_WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID)
    val widgetSize = WidgetSize(
      width = inputData.getInt("EXTRA_WIDGET_WIDTH", -1),
      height = inputData.getInt("EXTRA_WIDGET_HEIGHT", -1)
    )
    Logger.e("Before update widget called")
    // The provider is instantiated only to verify the class name refers to a widget provider
    Class.forName(providerToUpdateName).newInstance() as AbstractAppWidgetProvider
    // The provider class name goes no further than the check above, and null is passed in its
    // place.
    WidgetUpdater.updateWidget(
      applicationContext, null, appWidgetId,
      widgetSize
    )
    Logger.e("After update widget called")
    // Success is returned once updateWidget returns, and any exception it throws propagates out of
    // doWork.
    return Result.success()
  }
}
