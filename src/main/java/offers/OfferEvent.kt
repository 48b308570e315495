package offers

import net.garvotec.android.commons.ltoengine.Offer

/** What the offer repository is told. */
sealed class OfferEvent {
    /** The products that the user owns. */
    data class PurchasesUpdated(val skus: List<String>) : OfferEvent()

    /** The offer's notification was shown. */
    data class OfferNotified(val offer: Offer) : OfferEvent()
}
