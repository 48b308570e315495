package types

import net.garvotec.android.worldclock.pro.R

/**
 * The backgrounds of the digital widget, by the theme names stored in its settings.
 */
enum class WidgetBackground(val themeName: String, val drawableRes: Int) {
    NONE("None", 0),
    DARK_TRANSPARENT("Dark Transparent", R.drawable.widget_bg_dark),
    LIGHT_TRANSPARENT("Light Transparent", R.drawable.widget_bg_light);

    companion object {
        fun fromName(name: String?): WidgetBackground? = entries.firstOrNull { it.themeName == name }
    }
}
