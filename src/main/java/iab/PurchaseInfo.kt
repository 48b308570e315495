package iab

/** A purchase of one product. */
data class PurchaseInfo(val sku: String, val purchaseToken: String)
