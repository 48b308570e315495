/*
 * Connects the Google Play Billing client to a lifecycle owner and publishes product details,
 * purchases and errors through LiveData. onCreate builds the client and starts the connection. A
 * successful setup loads the product details and the owned purchases, and both arrive in
 * asynchronous callbacks that post into the LiveData fields. A lost connection schedules one
 * reconnect on the given scope, with a delay that doubles after each attempt. Purchase and consume
 * callbacks query the purchases again instead of reading the lists they are handed, and unexpected
 * codes are posted to purchaseEvent as a PurchaseResult.
 */
package net.garvotec.android.commons.googleiab.billing

import android.app.Activity
import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import billing.PurchaseHistoryClient

import extensions.applyIfNotNull
import extensions.toDebugString

import iab.BillingProvider
import iab.BillingProvider.PurchaseResult
import iab.PurchaseInfo
import iab.SkuInfo

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import logging.Logger

import resources.R

/**
 * Utility class for managing Google Play Billing client lifecycle, connection, and state.
 */
class BillingClientLifecycle(
  private val appContext: Context,
  private val scope: CoroutineScope
) : DefaultLifecycleObserver, BillingClientStateListener, ConsumeResponseListener, PurchasesUpdatedListener,
  BillingProvider<PurchaseInfo, SkuInfo>, PurchaseHistoryClient {
  
  /**
   * Only onCreate assigns this, so calling any other method before onCreate throws
   * UninitializedPropertyAccessException. onDestroy ends the connection without replacing the
   * client, and the next onCreate builds a new one.
   */
  private lateinit var billingClient: BillingClient
  
  /**
   * A non-null value means a reconnect is already scheduled. onBillingServiceDisconnected then
   * schedules nothing more until onBillingSetupFinished or onDestroy clears it.
   */
  private var reconnectJob: Job? = null
  
  /**
   * Exponent of the reconnect delay. Only a setup that returns OK resets it to zero.
   */
  private var reconnectAttempts: Int = 0
  
  /**
   * Holds one entry per product of each owned purchase, so a purchase covering two products gives
   * two entries with the same token.
   */
  private val purchases = MutableLiveData<List<PurchaseInfo>>()
  
  // Observe this for a single `PurchaseResult` after the launchBillingFlows function is called
  private val purchaseEvent = MutableLiveData<PurchaseResult>()
  
  /**
   * Holds the same list that queryPurchases posts to purchases.
   */
  private val purchaseHistory = MutableLiveData<List<PurchaseInfo>>()
  
  /**
   * Keyed by product id. It stays null until the first successful product query, and
   * launchBillingFlow requires it by then.
   */
  private val skuDetails = MutableLiveData<Map<String, SkuInfo>>()
  
  /**
   * Sets this object as the PurchasesUpdatedListener, so purchase results come back through
   * onPurchasesUpdated.
   */
  override fun onCreate(owner: LifecycleOwner) {
    Logger.debug("ON_CREATE")
    billingClient =
      BillingClient.newBuilder(appContext).setListener(this).enablePendingPurchases().build()
    if (!billingClient.isReady) {
      Logger.debug("BillingClient: Start connection...")
      billingClient.startConnection(this)
    }
  }
  
  /**
   * The connection is ended only when the client reports ready. A pending reconnect is cancelled
   * so that it cannot call startConnection on the closed client.
   */
  override fun onDestroy(owner: LifecycleOwner) {
    Logger.debug("ON_DESTROY")
    if (billingClient.isReady) {
      Logger.debug("BillingClient can only be used once -- closing connection")
      // BillingClient can only be used once.
      // After calling endConnection(), we must create a new BillingClient.
      billingClient.endConnection()
    }
    // The field is cleared before the job is cancelled, so a later disconnect callback can
    // schedule a new job.
    reconnectJob?.also {
      reconnectJob = null
      if (it.isActive) it.cancel()
    }
  }
  
  override fun getPurchases(): LiveData<List<PurchaseInfo>> = purchases
  override fun getPurchaseHistory(): LiveData<List<PurchaseInfo>> = purchaseHistory
  /**
   * Returns the same LiveData as getPurchaseHistory.
   */
  override fun purchaseHistory(): LiveData<List<PurchaseInfo>> = purchaseHistory
  override fun getPurchaseResult(): LiveData<PurchaseResult> = purchaseEvent
  override fun getSkuDetails(): LiveData<Map<String, SkuInfo>> = skuDetails
  
  override fun launchPurchase(
    activity: Activity,
    sku: String
  ): Int = launchBillingFlow(activity, sku)
  
  /**
   * The token comes from the cached purchases, so this throws IllegalArgumentException when no
   * purchase of the sku is cached. OK only means that the request was sent, and the real result
   * arrives in onConsumeResponse.
   */
  override fun consume(
    activity: Activity,
    sku: String
  ): Int {
    val params = ConsumeParams.newBuilder()
      .setPurchaseToken(doUpgradeDowngradePurchaseAndGetToken(sku))
      .build()
    
    billingClient.consumeAsync(params, this)
    return BillingClient.BillingResponseCode.OK
  }
  
  /**
   * Starts the same flow that launchPurchase starts for sku.
   */
  override fun launchUpgrade(
    activity: Activity,
    sku: String,
    oldSku: String?
  ): Int = launchBillingFlow(activity, sku)
  
  /**
   * Picks the first cached purchase whose sku matches. A null purchase list and a missing match
   * both throw.
   */
  private fun doUpgradeDowngradePurchaseAndGetToken(skuToUpgradeTo: String): String {
    return purchases.value?.firstOrNull {
      // Check here that this token works for the same subscriptions you want.
      it.sku == skuToUpgradeTo
    }?.purchaseToken
      ?: throw IllegalArgumentException(
        "Unable to find purchase token for purchase " +
            "of `$skuToUpgradeTo`"
      )
  }
  
  private fun launchBillingFlow(
    activity: Activity,
    sku: String
  ): Int {
    // A client that is not ready is only logged, and the flow is still launched.
    if (!billingClient.isReady) {
      Logger.error("launchBillingFlow: BillingClient is not ready")
    }
    
    // Both requireNotNull checks throw IllegalArgumentException, one when the product details have
    // not loaded and one when this sku is missing from them.
    val skusWithSkuDetails = requireNotNull(skuDetails.value) {
      "SKUDetails not loaded yet. Should never happen"
    }
    val skuInfo = requireNotNull(skusWithSkuDetails[sku]) {
      "I don't have SkuDetails for SKU $sku"
    }
    // queryProductDetails stores the ProductDetails in the tag. Any other tag fails here with
    // ClassCastException.
    val productDetails = skuInfo.tag as ProductDetails
    
    // Subscription offer details are null for products without subscription offers, such as the
    // in-app products queried here. In that case the token is null and no offer token is set.
    val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
    
    val productDetailsParamsBuilder =
      BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
    val productDetailsParamsList = listOf(
      productDetailsParamsBuilder.applyIfNotNull(offerToken) { builder, token ->
        builder.setOfferToken(token)
      }.build()
    )
    val billingFlowParams =
      BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()
    
    val billingResult = billingClient.launchBillingFlow(
      activity,
      billingFlowParams
    )
    // The returned code only tells whether the purchase screen launched. The outcome of the
    // purchase arrives later in onPurchasesUpdated.
    val responseCode = billingResult.responseCode
    val debugMessage = billingResult.debugMessage
    Logger.debug("launchBillingFlow: BillingResponse $responseCode $debugMessage")
    return responseCode
  }
  
  private fun queryProductDetails() {
    Logger.debug("queryProductDetails")
    
    val params = QueryProductDetailsParams.newBuilder()
    val productList = ArrayList<QueryProductDetailsParams.Product>()
    // Each id in the string array resource is queried as an in-app product.
    for (productId in appContext.resources.getStringArray(R.array.billing_product_ids)) {
      productList.add(
        QueryProductDetailsParams.Product.newBuilder()
          .setProductId(productId)
          .setProductType(BillingClient.ProductType.INAPP)
          .build()
      )
    }
    // On success the map replaces the previous one. On failure the old value stays and only a
    // warning is logged.
    billingClient.queryProductDetailsAsync(params.setProductList(productList).build()) { billingResult, productDetailsList ->
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        // postValue is used because the callback may run off the main thread. If two details share
        // a product id, associate keeps the last one.
        skuDetails.postValue(productDetailsList.associate {
          it.productId to SkuInfo(
            it.productId,
            it.title,
            it.description,
            it.oneTimePurchaseOfferDetails?.formattedPrice,
            it
          )
        })
      } else {
        Logger.warn("queryProductDetails: %s", billingResult.toDebugString())
      }
    }
  }
  
  private fun postBillingError(error: BillingError) {
    purchaseEvent.postValue(PurchaseResult(error.responseCode, error.debugMessage))
  }
  
  /**
   * Only the else branch posts a PurchaseResult. The already-owned, canceled and developer-error
   * codes are only logged, so observers of purchaseEvent see nothing for them. On OK the purchases
   * are queried again rather than taken from the list passed in.
   */
  override fun onPurchasesUpdated(
    billingResult: BillingResult,
    purchases: MutableList<Purchase>?
  ) {
    val responseCode = billingResult.responseCode
    val debugMessage = billingResult.debugMessage
    Logger.debug("onPurchasesUpdated: $responseCode $debugMessage")
    when (responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        queryPurchases()
      }
      
      // Item is already owned on the user's side.
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
        Logger.info("onPurchasesUpdated: The user already owns this item")
      }
      
      BillingClient.BillingResponseCode.USER_CANCELED -> {
        Logger.info("onPurchasesUpdated: User canceled the purchase")
      }
      
      BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
        Logger.error("onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The product ID must match and the APK you are using must be signed with release keys.")
      }
      
      else -> {
        postBillingError(
          BillingError(
            billingResult.responseCode,
            billingResult.debugMessage
          )
        )
        
        Logger.warn(
          "Unexpected error: %s",
          billingResult.toDebugString()
        )
      }
    }
  }
  
  /**
   * A second disconnect while a job is pending is ignored. The job field stays set after the
   * reconnect call and is cleared only by the next setup result or by onDestroy.
   */
  override fun onBillingServiceDisconnected() {
    Logger.debug("onBillingServiceDisconnected")
    
    // Reconnect with an exponentially growing delay
    if (reconnectJob == null) {
      reconnectJob = scope.launch {
        // Attempts 0, 1 and 2 wait 1000, 2000 and 4000 ms. The counter is incremented before the
        // wait, so the log shows attempt numbers starting at 1.
        val reconnectMs: Long = (1000 * 2.0.pow(reconnectAttempts)).toLong()
        reconnectAttempts++
        Logger.debug(
          "Trying to reconnect. Attempt number %d, delay: %d ms",
          reconnectAttempts,
          reconnectMs
        )
        delay(reconnectMs)
        // The qualified this is needed because inside launch a bare this refers to the
        // CoroutineScope and not the listener.
        billingClient.startConnection(this@BillingClientLifecycle)
      }
    }
  }
  
  override fun onBillingSetupFinished(
    billingResult: BillingResult
  ) {
    val responseCode = billingResult.responseCode
    val debugMessage = billingResult.debugMessage
    Logger.debug("onBillingSetupFinished: $responseCode $debugMessage")
    // Cleared on every setup result. The SERVICE_DISCONNECTED branch depends on this, because with
    // the job still set onBillingServiceDisconnected would schedule nothing.
    reconnectJob = null
    when (responseCode) {
      // Reuses the backoff path, which can schedule a job because reconnectJob was just cleared.
      BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> onBillingServiceDisconnected()
      
      BillingClient.BillingResponseCode.OK -> {
        // After the backoff is reset, both queries run, so the details and the purchase lists
        // refresh on every successful connect.
        reconnectAttempts = 0
        queryProductDetails()
        queryPurchases()
      }
      
      else -> {
        Logger.debug(
          "onBillingSetupFinished: %s",
          billingResult.toDebugString()
        )
        postBillingError(
          BillingError(
            billingResult.responseCode,
            billingResult.debugMessage
          )
        )
      }
    }
  }
  
  /**
   * When the client is not ready, a connection is started but the query below is issued at once
   * without waiting for setup.
   */
  fun queryPurchases() {
    if (!billingClient.isReady) {
      Logger.error("queryPurchases: BillingClient is not ready")
      billingClient.startConnection(this)
    }
    
    val params = QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.INAPP)
      .build()
    billingClient.queryPurchasesAsync(params) { billingResult, purchaseList ->
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        // For example, a purchase with products a and b and token t yields the entries (a, t) and
        // (b, t).
        val purchaseInfos = purchaseList.flatMap { purchase ->
          purchase.products.map { PurchaseInfo(it, purchase.purchaseToken) }
        }
        purchases.postValue(purchaseInfos)
        // Nothing else reports the history: it is the purchases that the store returns.
        purchaseHistory.postValue(purchaseInfos)
      } else {
        Logger.warn("queryPurchases: %s", billingResult.toDebugString())
      }
    }
  }
  
  override fun onConsumeResponse(
    billingResult: BillingResult,
    purchaseToken: String
  ) {
    val responseCode = billingResult.responseCode
    val debugMessage = billingResult.debugMessage
    Logger.debug("onConsumeResponse: $responseCode $debugMessage")
    when (responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        // Success. Purchases can continue.
      }
      
      else -> {
        Logger.warn(
          "Error consuming SKU:  %s",
          billingResult.toDebugString()
        )
      }
    }
    // Both queries run after every consume result, successful or not, so the LiveData reflect the
    // store's current state.
    queryProductDetails()
    queryPurchases()
  }
}
