/*
 * Three holders give named access to the offer notification's resource ids. They cover its small
 * icon, its notification id, and strings for the channel name, a default title and text, and a
 * title and text for each OfferType.
 */
package ltores

import resources.R

/** Resources of the offer notifications. */
object Drawables {
    val offerNotificationIcon = R.drawable.ic_offer_notification
}

object Ids {
    /**
     * Being an R.id value, it differs from other notification ids taken from R.id, such as the
     * widget-update notification's.
     */
    val offersNotification = R.id.offers_notification
}

object Strings {
    val offersChannel = R.string.offers_channel
    val defaultTitle = R.string.offer_default_title
    val defaultText = R.string.offer_default_text
    val easterTitle = R.string.offer_easter_title
    val easterText = R.string.offer_easter_text
    val xmasTitle = R.string.offer_xmas_title
    val xmasText = R.string.offer_xmas_text
    val valentineDayTitle = R.string.offer_valentine_day_title
    val valentineDayText = R.string.offer_valentine_day_text
    val newYearTitle = R.string.offer_new_year_title
    val newYearText = R.string.offer_new_year_text
    val mothersDayTitle = R.string.offer_mothers_day_title
    val mothersDayText = R.string.offer_mothers_day_text
    val fathersDayTitle = R.string.offer_fathers_day_title
    val fathersDayText = R.string.offer_fathers_day_text
    val halloweenTitle = R.string.offer_halloween_title
    val halloweenText = R.string.offer_halloween_text
}
