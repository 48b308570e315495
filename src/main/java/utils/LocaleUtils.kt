package utils

import java.util.Locale

object LocaleUtils {
    /** The locale of a code such as "de", "pt-BR" or "pt_BR". */
    fun toLocale(code: CharSequence): Locale = Locale.forLanguageTag(code.toString().replace('_', '-'))
}
