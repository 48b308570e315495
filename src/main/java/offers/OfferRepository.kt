/*
 * Offers are read from resources on every ongoingOffer call. The purchase flag and the set of
 * notified offers live in the lto_offers preferences and change only through onEvent. today can be
 * injected, so a fixed day can be supplied.
 */
package offers

import android.content.Context
import net.garvotec.android.commons.ltoengine.Offer
import resources.R
import java.time.LocalDate

/**
 * The limited-time offers of the string-array `offer_dates` ("TYPE first-day last-day"). What it
 * is told is kept in SharedPreferences, so it lasts across runs.
 */
class OfferRepository(
    context: Context,
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    private val resources = context.resources
    private val prefs = context.getSharedPreferences("lto_offers", Context.MODE_PRIVATE)

    fun onEvent(event: OfferEvent) {
        // A purchase update replaces the flag, so an empty sku list turns offers back on. A
        // notified offer adds its key to a new copy of the stored set.
        when (event) {
            is OfferEvent.PurchasesUpdated ->
                prefs.edit().putBoolean(KEY_PURCHASED, event.skus.isNotEmpty()).apply()

            is OfferEvent.OfferNotified ->
                prefs.edit().putStringSet(KEY_NOTIFIED, notified() + key(event.offer)).apply()
        }
    }

    /** The offer whose dates contain today; none once the user owns a product. */
    fun ongoingOffer(): Offer? {
        if (prefs.getBoolean(KEY_PURCHASED, false)) return null
        val day = today()
        // Entries are split on runs of whitespace. When ranges overlap, the first matching entry
        // wins.
        return resources.getStringArray(R.array.offer_dates)
            .map { it.trim().split(Regex("\\s+")) }
            .map { (type, start, end) ->
                Offer(OfferType.valueOf(type), LocalDate.parse(start), LocalDate.parse(end), isNotified = false)
            }
            .firstOrNull { !day.isBefore(it.start) && !day.isAfter(it.end) }
            ?.let { it.copy(isNotified = key(it) in notified()) }
    }

    private fun notified(): Set<String> = prefs.getStringSet(KEY_NOTIFIED, null) ?: emptySet()

    // The key includes the start day, so the same type with another start counts as not yet
    // notified.
    private fun key(offer: Offer) = "${offer.type} ${offer.start}"

    private companion object {
        const val KEY_PURCHASED = "purchased"
        const val KEY_NOTIFIED = "notified"
    }
}
