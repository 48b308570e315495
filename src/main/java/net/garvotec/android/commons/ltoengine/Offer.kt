package net.garvotec.android.commons.ltoengine

import offers.OfferType
import java.time.LocalDate

/**
 * A limited-time offer of [type], from [start] to [end], both days included; [isNotified] once its
 * notification was shown.
 */
data class Offer(
    val type: OfferType,
    val start: LocalDate,
    val end: LocalDate,
    val isNotified: Boolean,
)
