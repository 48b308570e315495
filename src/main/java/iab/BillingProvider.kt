/*
 * A store-neutral billing contract. Observers follow purchases, history, unhandled results and
 * product details through LiveData. Purchase, consume and upgrade each take the current activity
 * and a sku and return an Int.
 */
package iab

import android.app.Activity
import androidx.lifecycle.LiveData

/**
 * A store's billing, as the app's screens use it: purchases of type [P] and product details of
 * type [S], by product id (sku).
 */
interface BillingProvider<P, S> {
    fun getPurchases(): LiveData<List<P>>
    fun getPurchaseHistory(): LiveData<List<P>>

    /** The outcome of a purchase or of the connection, when it is not one that is handled. */
    fun getPurchaseResult(): LiveData<PurchaseResult>
    fun getSkuDetails(): LiveData<Map<String, S>>

    /** Starts the purchase of [sku]; returns the store's response code. */
    fun launchPurchase(activity: Activity, sku: String): Int
    fun consume(activity: Activity, sku: String): Int
    fun launchUpgrade(activity: Activity, sku: String, oldSku: String?): Int

    /**
     * Pairs a response code with the store's debug text.
     */
    data class PurchaseResult(val responseCode: Int, val debugMessage: String)
}
