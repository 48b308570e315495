/*
 * getBestDateTimePattern turns a skeleton such as "EEE d MMM" into the first configured locale's
 * own pattern, and DateFormat then applies that pattern to the date.
 */
package helpers

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

object DateFormatHelper {
    /**
     * Formats [date] with the fields of [pattern], in the order and punctuation of the context's
     * locale.
     */
    fun format(context: Context, pattern: String, date: Date): CharSequence =
        DateFormat.format(
            DateFormat.getBestDateTimePattern(context.resources.configuration.locales[0], pattern),
            date
        )
}
