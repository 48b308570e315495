package billing

import android.os.Looper
import androidx.activity.ComponentActivity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import iab.BillingProvider.PurchaseResult
import iab.PurchaseInfo
import kotlinx.coroutines.test.TestScope
import net.garvotec.android.commons.googleiab.billing.BillingClientLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingClientLifecycleTest {
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = activityController.get()
    private val scope = TestScope()

    @Before
    fun emptyStore() {
        StandInStore.reset()
    }

    /** A caller's activity adds the wrapper to its lifecycle, which connects it. */
    private fun connect() = BillingClientLifecycle(activity.applicationContext, scope).also {
        activity.lifecycle.addObserver(it)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun connectingLoadsProductsAndPurchases() {
        StandInStore.products["pro_upgrade"] = ProductDetails("pro_upgrade", "Pro", "Every clock", "2.99 EUR")
        val billing = connect()
        val pro = billing.getSkuDetails().value!!.getValue("pro_upgrade")
        assertEquals(listOf("Pro", "Every clock", "2.99 EUR"), listOf(pro.title, pro.description, pro.price))
        assertEquals(emptyList<PurchaseInfo>(), billing.getPurchases().value)
        assertEquals(emptyList<PurchaseInfo>(), billing.getPurchaseHistory().value)
    }

    @Test
    fun purchaseAndUpgradeRunTheFlowOfALoadedProduct() {
        StandInStore.products["pro_upgrade"] = ProductDetails("pro_upgrade", "Pro", "Every clock", "2.99 EUR")
        val billing = connect()
        assertEquals(BillingResponseCode.OK, billing.launchPurchase(activity, "pro_upgrade"))
        assertEquals(BillingResponseCode.OK, billing.launchUpgrade(activity, "pro_upgrade", "old"))
        idle()
        assertEquals(emptyList<PurchaseInfo>(), billing.getPurchases().value)
        assertThrows(IllegalArgumentException::class.java) { billing.launchPurchase(activity, "unknown") }
    }

    @Test
    fun consumeSendsTheTokenOfAnOwnedPurchase() {
        StandInStore.purchases += Purchase("pro_upgrade", "token-1")
        val billing = connect()
        assertEquals(listOf(PurchaseInfo("pro_upgrade", "token-1")), billing.getPurchases().value)
        assertEquals(BillingResponseCode.OK, billing.consume(activity, "pro_upgrade"))
        idle()
        assertEquals(emptyList<PurchaseInfo>(), billing.getPurchases().value)
        assertThrows(IllegalArgumentException::class.java) { billing.consume(activity, "pro_upgrade") }
    }

    @Test
    fun unhandledCodesReachThePurchaseResult() {
        StandInStore.setupResponseCode = BillingResponseCode.ERROR
        val billing = connect()
        assertEquals(PurchaseResult(BillingResponseCode.ERROR, "setup"), billing.getPurchaseResult().value)
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(4).setDebugMessage("gone").build(), null)
        idle()
        assertEquals(PurchaseResult(4, "gone"), billing.getPurchaseResult().value)
    }

    @Test
    fun disconnectReconnectsAfterGrowingDelaysUntilDestroyed() {
        val billing = connect()
        StandInStore.setupResponseCode = BillingResponseCode.SERVICE_DISCONNECTED
        billing.onBillingServiceDisconnected()
        billing.onBillingServiceDisconnected()
        // Connections started by the time each delay has passed: 1000, then 2000, then 4000 ms.
        fun connectionsAfter(ms: Long): Int {
            scope.testScheduler.advanceTimeBy(ms)
            scope.testScheduler.runCurrent()
            return StandInStore.connections
        }
        assertEquals(listOf(1, 2, 2, 3), listOf(999L, 1, 1999, 1).map { connectionsAfter(it) })
        StandInStore.setupResponseCode = BillingResponseCode.OK
        assertEquals(listOf(3, 4), listOf(3999L, 1).map { connectionsAfter(it) })
        // Setup OK starts the delays again at 1000 ms.
        billing.onBillingServiceDisconnected()
        assertEquals(listOf(4, 5), listOf(999L, 1).map { connectionsAfter(it) })
        billing.onBillingServiceDisconnected()
        activityController.pause().stop().destroy()
        assertEquals(5, connectionsAfter(10_000))
    }
}
