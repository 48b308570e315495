package widgets

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import activities.BaseConfigurationActivity
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import helpers.TimezoneLabelHelper
import helpers.WidgetConfigHelper
import kotlinx.coroutines.runBlocking
import model.TimeInfo
import net.garvotec.android.commons.widgets.service.WidgetUpdateWorker
import net.garvotec.android.worldclock.pro.R
import net.garvotec.android.worldclock.services.WidgetUpdateService
import net.garvotec.android.worldclock.services.WidgetUpdateService.createTimeInfo
import net.garvotec.android.worldclock.services.WidgetUpdateService.normalizeTimezone
import net.garvotec.android.worldclock.widgets.WorldClockWidget
import net.garvotec.android.worldclock.widgets.WorldClockWidget_1x1
import net.garvotec.android.worldclock.widgets.WorldClockWidget_2x2
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import types.Renderer
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin
import widgets.HomeScreen.app
import widgets.HomeScreen.configure
import widgets.HomeScreen.layoutName
import widgets.HomeScreen.place
import widgets.HomeScreen.runStarted
import widgets.HomeScreen.view

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val providers = listOf(WorldClockWidget::class.java, WorldClockWidget_1x1::class.java, WorldClockWidget_2x2::class.java)

    @Before
    fun start() {
        HomeScreen.start()
    }

    @Test
    fun placedWidgetLoadsUntilConfiguredThenShowsItsRenderer() {
        val layouts = listOf("widget_clock_2x1", "widget_clock_1x1", "widget_clock_1x1")
        val (digital, small) = providers.zip(layouts).map { (provider, layout) ->
            val id = place(provider)
            assertEquals("widget_loading", layoutName(id))
            val activity = configure(id)
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
            assertTrue(activity.isFinishing)
            assertEquals(layout, layoutName(id))
            id
        }
        val clock = view(small).findViewById<ImageView>(R.id.clockImage)!!.drawable as BitmapDrawable
        assertEquals(Renderer.RENDERER_1x1.clockSize, clock.bitmap.width)
        assertEquals(TimezoneLabelHelper.format(TimeZone.getDefault().id), view(small).findViewById<TextView>(R.id.timezoneName)!!.text)
        assertEquals(listOf(156, 208), listOf(R.id.bitmapPort, R.id.bitmapLand)
            .map { (view(digital).findViewById<ImageView>(it)!!.drawable as BitmapDrawable).bitmap.width }.sorted())

        WidgetConfigHelper.forWidget(app, small).timezoneId = "Mars/Olympus_Mons"
        WidgetUpdateService.updateWidgets(app, small)
        runStarted()
        assertEquals("widget_error", layoutName(small))
    }

    @Test
    fun tapOpensTheConfigurationActivityThatEachProviderNames() {
        val id = place(WorldClockWidget_2x2::class.java)
        configure(id)
        view(id).findViewById<View>(R.id.clockImage)!!.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(BaseConfigurationActivity::class.java.name, opened.component!!.className)
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))

        for (provider in providers) {
            val receiver = app.packageManager.getReceiverInfo(ComponentName(app, provider), PackageManager.GET_META_DATA)
            val xml = app.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
            while (xml.name != "appwidget-provider") xml.next()
            assertEquals(BaseConfigurationActivity::class.java.name, xml.getAttributeValue(ANDROID, "configure"))
        }
    }

    @Test
    fun removingAWidgetDeletesItsSettings() {
        val id = place(WorldClockWidget_1x1::class.java)
        configure(id)
        assertTrue(WidgetConfigHelper.forWidget(app, id).isConfigured)
        shadowOf(HomeScreen.manager).getAppWidgetProviderFor(id).onReceive(app,
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        runStarted()
        assertFalse(WidgetConfigHelper.forWidget(app, id).isConfigured)
    }

    @Test
    fun updateAllWidgetsUpdatesTheWidgetsOfEveryProvider() {
        val ids = providers.map { place(it) }
        for ((id, renderer) in ids.zip(Renderer.entries)) {
            WidgetConfigHelper.forWidget(app, id).apply { this.renderer = renderer; isConfigured = true }
        }
        WidgetUpdateService.updateAllWidgets(app)
        runStarted()
        assertEquals(listOf("widget_clock_2x1", "widget_clock_1x1", "widget_clock_1x1"), ids.map { layoutName(it) })
        val service = shadowOf(HomeScreen.lastService)
        assertEquals(R.id.notification_widget_update, service.lastForegroundNotificationId)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(service.lastForegroundNotification.channelId))
    }

    @Test
    fun createTimeInfoUsesTheClockFormatZoneAndDateFlag() {
        val midnight = createTimeInfo(app, false, false, "America/New_York", zoneAt(0), true, "d MMM")
        assertEquals(listOf(12, 0, "AM"), listOf(midnight.displayHour, midnight.hour, midnight.amPm))
        assertEquals("New York", midnight.timezoneName)
        assertTrue(midnight.dateText.contains(midnight.dayOfMonth.toString()))
        val afternoon = createTimeInfo(app, false, false, "x", zoneAt(13), false, "d MMM")
        assertEquals(listOf(1, 13, "PM", ""), listOf(afternoon.displayHour, afternoon.hour, afternoon.amPm, afternoon.dateText))
        val twentyFour = createTimeInfo(app, false, true, "x", zoneAt(13), false, "d MMM")
        assertEquals(listOf(13, "  "), listOf(twentyFour.displayHour, twentyFour.amPm))
        assertEquals("PM", createTimeInfo(app, true, true, "x", zoneAt(13), false, "").amPm)
        assertTrue(createTimeInfo(app, true, false, "x", "Not/A_Zone", false, "").error)
    }

    @Test
    fun normalizeTimezoneInvertsEtcSigns() {
        assertEquals("Etc/GMT-3", normalizeTimezone("Etc/GMT+3"))
        assertEquals("Etc/GMT+5", normalizeTimezone("Etc/GMT\u22125"))
        assertEquals("GMT", normalizeTimezone("Etc/GMT\u00b100"))
        assertEquals("Europe/Paris", normalizeTimezone("Europe/Paris"))
    }

    @Test
    fun renderClockBitmapPaintsTheDialOfEachScheme() {
        val config = WidgetConfigHelper.forWidget(app, 7)
        val info = TimeInfo()
        fun dial(automatic: Boolean, night: Boolean): Int {
            val bitmap = WidgetUpdateService.renderClockBitmap(app, info, config, Renderer.RENDERER_2x2, automatic, night)
            // On the dial between the ticks and the rim, 93 degrees from twelve.
            val r = bitmap.width / 2f * 0.95f * 0.955f
            val angle = Math.toRadians(93.0)
            return bitmap.getPixel((bitmap.width / 2f + r * sin(angle)).toInt(), (bitmap.height / 2f - r * cos(angle)).toInt())
        }
        assertEquals(config.getColor("daytime.bkg.color"), dial(automatic = true, night = false))
        assertEquals(config.getColor("nighttime.bkg.color"), dial(automatic = true, night = true))
        assertEquals(config.getColor("analog.bkg.color"), dial(automatic = false, night = true))
    }

    @Test
    fun rulesOfTheNightWindowTruncationAndAlpha() {
        val service = WidgetUpdateService()
        fun night(hour: Int, automatic: Boolean = true, start: Int = 22) = call(service, "isNightHours", TimeInfo().apply { this.hour = hour }, automatic, start, 6)
        assertEquals(listOf(true, true, true, false, false), listOf(22, 23, 5, 6, 21).map { night(it) })
        assertEquals(listOf(true, true, false, false), listOf(0, 5, 6, 23).map { night(it, start = 0) })
        assertEquals(false, night(23, automatic = false))

        assertEquals("America/N\u2026", call(service, "truncateTimezoneName", "America/New_York", Renderer.RENDERER_1x1))
        assertEquals("Asia/Tokyo", call(service, "truncateTimezoneName", "Asia/Tokyo", Renderer.RENDERER_1x1))

        val bitmaps = WidgetUpdateService.WidgetBitmaps(app, TimeInfo(), WidgetConfigHelper.forWidget(app, 7))
        assertEquals(Color.argb(127, 1, 2, 3), call(bitmaps, "argbWithAlpha", 50, Color.argb(9, 1, 2, 3)))
        assertEquals(Color.argb(255, 1, 2, 3), call(bitmaps, "argbWithAlpha", 100, Color.rgb(1, 2, 3)))
        WidgetConfigHelper.forWidget(app, 7).nightBackground = "None"
        assertEquals(156, bitmaps.render(true, true).landscapeBitmap.width)
    }

    @Test
    fun workerShowsTheUpdateNotificationAndFailsWithoutAProvider() {
        val info = runBlocking { TestListenableWorkerBuilder<WidgetUpdateWorker>(app).build().getForegroundInfo() }
        assertEquals(R.id.notification_widget_update, info.notificationId)
        assertEquals(app.getString(R.string.widget_update_notification), info.notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(info.notification.channelId))

        val request = OneTimeWorkRequest.from(WidgetUpdateWorker::class.java)
        WorkManager.getInstance(app).enqueue(request)
        runStarted()
        assertEquals(WorkInfo.State.FAILED, WorkManager.getInstance(app).getWorkInfoById(request.id).get().state)
    }

    /** Calls the private method [name] of [target]. */
    private fun call(target: Any, name: String, vararg args: Any) =
        target.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(target, *args)

    /** A zone, as a user writes it, whose hour is now [hour]. */
    private fun zoneAt(hour: Int): String {
        val offset = Math.floorMod(hour - DateTime(DateTimeZone.UTC).hourOfDay, 24).let { if (it > 12) it - 24 else it }
        return if (offset == 0) "Etc/GMT0" else if (offset > 0) "Etc/GMT+$offset" else "Etc/GMT-${-offset}"
    }

    private companion object {
        const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
