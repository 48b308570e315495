package billing

/** A purchase of the history: the billing wrapper's [iab.PurchaseInfo]. */
typealias PurchaseHistoryRecord = iab.PurchaseInfo
