package offers

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.testing.TestListenableWorkerBuilder
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import kotlinx.coroutines.MainScope
import net.garvotec.android.commons.googleiab.billing.BillingClientLifecycle
import net.garvotec.android.commons.ltoengine.Offer
import net.garvotec.android.commons.ltoengine.worker.LtoNotificationsWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

/** The caller's part: a subclass that hands in the repository, the billing client and the switch. */
class OfferWorker(context: Context, params: WorkerParameters) : LtoNotificationsWorker(context, params) {
    override val offerRepository get() = LtoNotificationsWorkerTest.repository
    override val billingClient get() = LtoNotificationsWorkerTest.billing!!
    override val offersSuppression = object : OffersSuppression {
        override val isSuppressed get() = LtoNotificationsWorkerTest.suppressed
    }
    override val notifier = object : DefaultNotifier(context) {
        override fun onMissingPermission(offer: Offer) {
            LtoNotificationsWorkerTest.missingPermission = offer
        }
    }

    override fun createContentIntent(offer: Offer): PendingIntent? = null
}

@RunWith(RobolectricTestRunner::class)
class LtoNotificationsWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        StandInStore.reset()
        repository = OfferRepository(app) { LocalDate.of(2026, 12, 20) }
        billing = BillingClientLifecycle(app, MainScope())
        suppressed = false
        missingPermission = null
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Connects the billing client as the caller's activity does. */
    private fun connectBilling() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().lifecycle.addObserver(billing!!)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun run(runAttemptCount: Int = 0): Result {
        val work = TestListenableWorkerBuilder<OfferWorker>(app).setRunAttemptCount(runAttemptCount).build().startWork()
        while (!work.isDone) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(5)
        }
        return work.get()
    }

    @Test
    fun ongoingOfferIsNotifiedOnce() {
        connectBilling()
        assertEquals(Result.success(), run())
        val shown = notifications.allNotifications.single()
        assertEquals(app.getString(ltores.Strings.xmasTitle), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(ltores.Strings.xmasText), shown.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(shown.channelId))
        assertTrue(repository.ongoingOffer()!!.isNotified)
        assertEquals(Result.success(), run())
        assertEquals(1, notifications.size())
    }

    @Test
    fun suppressedOffersLeaveBillingAlone() {
        suppressed = true
        billing = null
        assertEquals(Result.success(), run())
        assertEquals(0, notifications.size())
    }

    @Test
    fun missingPermissionPostsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        connectBilling()
        assertEquals(Result.success(), run())
        assertEquals(0, notifications.size())
        assertEquals(OfferType.XMAS, missingPermission!!.type)
        assertFalse(repository.ongoingOffer()!!.isNotified)
    }

    @Test
    fun purchasesEndTheOffers() {
        StandInStore.purchases += Purchase("pro_upgrade", "token-1")
        connectBilling()
        assertEquals(Result.success(), run())
        assertEquals(0, notifications.size())
        assertNull(repository.ongoingOffer())
    }

    @Test
    fun noPurchaseListRetriesFiveTimesThenFails() {
        assertEquals(Result.retry(), run(runAttemptCount = 4))
        assertEquals(Result.failure(), run(runAttemptCount = 5))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(billing!!.purchaseHistory().hasObservers())
    }

    @Test
    fun offersCoverTheirFirstAndLastDays() {
        fun offer(day: String) = OfferRepository(app) { LocalDate.parse(day) }.ongoingOffer()?.type
        assertEquals(listOf(OfferType.XMAS, OfferType.XMAS, OfferType.NEW_YEAR, null),
            listOf("2026-12-18", "2026-12-26", "2026-12-27", "2026-12-17").map(::offer))
    }

    companion object {
        lateinit var repository: OfferRepository
        var billing: BillingClientLifecycle? = null
        var suppressed = false
        var missingPermission: Offer? = null
    }
}
