/*
 * Keeps what follows the last slash, or the whole label if there is none, with underscores turned
 * into spaces.
 */
package helpers

object TimezoneLabelHelper {
    /**
     * The label shown for a zone: a zone id such as "America/New_York" shows as its last part,
     * "New York"; any other label shows as it is.
     */
    fun format(label: String): String = label.substringAfterLast('/').replace('_', ' ')
}
