/*
 * Exposes past purchases as an observable LiveData list of PurchaseInfo records.
 */
package billing

import androidx.lifecycle.LiveData

/**
 * The purchases that a billing client reports; BillingClientLifecycle is one.
 */
interface PurchaseHistoryClient {
    fun purchaseHistory(): LiveData<List<PurchaseHistoryRecord>>
}
