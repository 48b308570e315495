package net.garvotec.android.commons.googleiab.billing

/** A billing response that is not handled by name. */
data class BillingError(val responseCode: Int, val debugMessage: String)
