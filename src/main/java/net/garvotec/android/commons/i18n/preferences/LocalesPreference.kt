/*
 * Shows each entry value of a list preference as a language name written in that language, while
 * the stored values stay locale codes. Every code yields exactly one name, so entries stay aligned
 * with entryValues, and a null or blank code shows the default-language string.
 */
package net.garvotec.android.commons.i18n.preferences

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference

import i18nres.Strings

import utils.LocaleUtils

class LocalesPreference(context: Context, attrs: AttributeSet) : ListPreference(context, attrs) {

    init {
        entries = localizeNames(context, entryValues)
    }

    companion object {
        fun capitalize(s: String): String {
            // Throws on an empty string, because s[0] needs at least one character.
            return Character.toUpperCase(s[0]) + s.substring(1)
        }

        fun localizeNames(
            context: Context,
            localeCodes: Array<out CharSequence?>?
        ): Array<CharSequence> {
            return localeCodes?.mapNotNull {
                when {
                    it.isNullOrBlank() -> context.getString(Strings.defaultLanguage)
                    else -> displayName(localeCode = it)
                }
            }?.toTypedArray<CharSequence>() ?: arrayOf()
        }

        fun displayName(localeCode: CharSequence): String {
            val locale = LocaleUtils.toLocale(localeCode)
            return capitalize(locale.getDisplayName(locale))
        }
    }

}
