/*
 * Each instance reads and writes one private preferences file named after the widget id. The
 * writable properties are the ones BaseConfigurationActivity and its applyBackground set. The
 * read-only ones have no setter in this class and fall back to the default in their getter.
 * Setters use apply(), so later reads see a value at once while the disk write happens in the
 * background.
 */
package helpers

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import model.ClockOptions
import model.RendererOptions
import types.Renderer
import java.util.TimeZone

/**
 * The stored settings of one widget, in a SharedPreferences file of its own; every setting that
 * was never written reads as its default.
 */
class WidgetConfigHelper private constructor(private val context: Context, widgetId: Int) {

    private val name = "widget_$widgetId"
    /**
     * Android hands out one SharedPreferences object per file name, so helpers made for the same
     * id share data.
     */
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    var isConfigured: Boolean
        get() = prefs.getBoolean("configured", false)
        set(value) = prefs.edit().putBoolean("configured", value).apply()

    /**
     * An unset value reads as RENDERER_2x1. The stored value is the enum constant's name.
     */
    var renderer: Renderer
        get() = Renderer.valueOf(prefs.getString("renderer", null) ?: Renderer.RENDERER_2x1.name)
        set(value) = prefs.edit().putString("renderer", value.name).apply()

    /**
     * With no stored zone, this follows the device's current default zone on every read, not the
     * zone in effect when the helper was made.
     */
    var timezoneId: String
        get() = prefs.getString("timezone", null) ?: TimeZone.getDefault().id
        set(value) = prefs.edit().putString("timezone", value).apply()

    var dayBackground: String
        get() = prefs.getString("day.background", null) ?: "Light Transparent"
        set(value) = prefs.edit().putString("day.background", value).apply()

    var nightBackground: String
        get() = prefs.getString("night.background", null) ?: "Dark Transparent"
        set(value) = prefs.edit().putString("night.background", value).apply()

    /** The label shown for the zone; the zone's id until one is chosen. */
    val timezoneLabel: String get() = prefs.getString("timezone.label", null) ?: timezoneId
    val theme: String get() = prefs.getString("theme", null) ?: "Dark Transparent"
    val dateFormat: String get() = prefs.getString("date.format", null) ?: "EEE d MMM"
    val fontType: String get() = prefs.getString("font.type", null) ?: "sans-serif"
    /**
     * Night hours are stored as strings. The defaults run from 22 to 6, across midnight.
     */
    val nightHourStart: String get() = prefs.getString("night.hour.start", null) ?: "22"
    val nightHourEnd: String get() = prefs.getString("night.hour.end", null) ?: "6"

    val isAutoNightMode: Boolean get() = prefs.getBoolean("auto.night.mode", false)
    val isUse24h: Boolean get() = prefs.getBoolean("use.24h", false)
    val isShowTimezoneName: Boolean get() = prefs.getBoolean("show.timezone.name", true)
    val isShowDate: Boolean get() = prefs.getBoolean("show.date", true)
    val isCompactMode: Boolean get() = prefs.getBoolean("compact.mode", false)

    val clockVariant: Int get() = prefs.getInt("clock.variant", ClockOptions.VARIANT_TICKS)
    val backgroundAlpha: Int get() = prefs.getInt("background.alpha", 50)
    val fontSize: Int get() = prefs.getInt("font.size", 30)
    val textStyle: Int get() = prefs.getInt("text.style", Typeface.BOLD)
    val layoutStyle: Int get() = prefs.getInt("layout.style", RendererOptions.LAYOUT_CENTER)

    /**
     * Keys listed in DEFAULT_COLORS fall back to their entry, so "cbkg" reads as black. Any other
     * unset key reads as white.
     */
    fun getColor(key: String): Int = prefs.getInt(key, DEFAULT_COLORS[key] ?: Color.WHITE)

    fun delete() {
        // commit() empties the shared preferences object synchronously before the file is removed,
        // so a helper still holding it reads defaults afterwards.
        prefs.edit().clear().commit()
        context.deleteSharedPreferences(name)
    }

    companion object {
        private val DEFAULT_COLORS = mapOf(
            "ct" to Color.WHITE,
            "color.text.shadow" to Color.BLACK,
            "cd" to Color.LTGRAY,
            "ctz" to Color.rgb(255, 213, 79),
            "cbkg" to Color.BLACK,
            "daytime.bkg.color" to Color.WHITE,
            "daytime.fg.color" to Color.BLACK,
            "nighttime.bkg.color" to Color.rgb(16, 24, 48),
            "nightime.fg.color" to Color.rgb(176, 190, 197),
            "day.time.text.color" to Color.DKGRAY,
            "night.time.text.color" to Color.LTGRAY,
            "analog.bkg.color" to Color.rgb(255, 248, 225),
            "analog.dial.color" to Color.BLACK,
        )

        /**
         * Every call returns a new helper; this class caches nothing.
         */
        @JvmStatic
        fun forWidget(context: Context, appWidgetId: Int) = WidgetConfigHelper(context, appWidgetId)
    }
}
