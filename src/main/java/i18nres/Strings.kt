/*
 * Holds the resource id of the default-language string for Kotlin callers.
 */
package i18nres

import resources.R

object Strings {
    val defaultLanguage = R.string.default_language
}
