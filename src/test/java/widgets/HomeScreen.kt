package widgets

import activities.BaseConfigurationActivity
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.res.Resources
import android.os.Looper
import android.view.View
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import net.garvotec.android.commons.widgets.service.WidgetUpdateWorker
import net.garvotec.android.worldclock.pro.R
import net.garvotec.android.worldclock.services.WidgetUpdateService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the home screen's part under Robolectric: places widgets and runs what they start. */
object HomeScreen {
    val app get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)

    /** The last service that [runStarted] ran. */
    var lastService: WidgetUpdateService? = null
        private set

    fun start() = WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    /** Places a widget of [provider], whose onUpdate runs, then runs what that starts. */
    fun place(provider: Class<out AppWidgetProvider>): Int =
        shadowOf(manager).createWidget(provider, R.layout.widget_loading).also { runStarted() }

    /** Runs the configuration activity as the launcher opens it for a new widget. */
    fun configure(id: Int): Activity {
        val intent = Intent(app, BaseConfigurationActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        return Robolectric.buildActivity(BaseConfigurationActivity::class.java, intent).create().get()
            .also { runStarted() }
    }

    /** Runs the enqueued widget work, then each started service, until nothing more is started. */
    fun runStarted() {
        val workManager = WorkManager.getInstance(app)
        while (!workManager.getWorkInfosByTag(WidgetUpdateWorker::class.java.name).get().all { it.state.isFinished }) idle()
        val intent = shadowOf(app).nextStartedService ?: return
        val service = Robolectric.buildService(WidgetUpdateService::class.java, intent).create()
        service.startCommand(0, 1)
        while (!shadowOf(service.get()).isStoppedBySelf) idle()
        lastService = service.destroy().get()
        runStarted()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    /** The widget's view on the home screen. */
    fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    /** Name of the layout that the widget shows. */
    fun layoutName(id: Int): String {
        val tag = Resources.getSystem().getIdentifier("widget_frame", "id", "android")
        return app.resources.getResourceEntryName(view(id).getTag(tag) as Int)
    }
}
