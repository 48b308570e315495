/*
 * A WorkManager coroutine worker that, unless offers are suppressed, waits for a non-null purchase
 * history, reports the purchased SKUs to the offer repository and then notifies the repository's
 * ongoing offer once. By default everything runs on the main dispatcher, which LiveData
 * observation and notifyOffer's @MainThread marking rely on. Subclasses supply the repository, the
 * billing client, the suppression flag and the notification's tap intent. The Notifier holds the
 * permission check and the posting, so it can be replaced. If no history arrives within 20
 * seconds, the run asks for a retry during early attempts and fails after that.
 */
package net.garvotec.android.commons.ltoengine.worker

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager

import androidx.annotation.IdRes
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import billing.PurchaseHistoryClient
import billing.PurchaseHistoryRecord

import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import ltores.Drawables
import ltores.Ids
import ltores.Strings

import net.garvotec.android.commons.ltoengine.Offer

import offers.OfferEvent
import offers.OfferRepository
import offers.OfferType

import utils.Logger

abstract class LtoNotificationsWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        /**
         * Used both to build the notification and to create its channel, so both must use the same
         * value.
         */
        private const val OFFERS_CHANNEL_ID = "LtoNotificationsWorker_channel"
    }

    /**
     * Open, so a subclass may replace the permission check and the posting.
     */
    open val notifier: Notifier = DefaultNotifier(context)
    /**
     * doWork runs entirely in this context, including observeForever, which LiveData only accepts
     * on the main thread. An override must keep that.
     */
    protected open val dispatcher = Dispatchers.Main

    abstract val offerRepository: OfferRepository

    abstract val billingClient: PurchaseHistoryClient

    abstract val offersSuppression: OffersSuppression

    override suspend fun doWork(): Result {
        return withContext(dispatcher) {
            Logger.d("Method doWork started")
            // Checked once at the start of each run. Success here means WorkManager will not retry
            // this run.
            if (offersSuppression.isSuppressed) {
                Logger.d("Skipping work, as offers are suppressed")
                return@withContext Result.success()
            }
            val timeout = 20.seconds
            // Yields null if the observer has not resumed within 20 seconds, and it cancels the
            // wait, which triggers invokeOnCancellation. The elvis below maps null by
            // runAttemptCount: values 0 to 4 return retry, and 5 or more return failure.
            return@withContext withTimeoutOrNull(timeout) {
                // Turns the LiveData callback into one suspension. The observer resumes it with
                // processOffers' result.
                suspendCancellableCoroutine<Result> { continuation ->
                    val client = billingClient
                    val liveData = client.purchaseHistory()
                    val observer = object : Observer<List<PurchaseHistoryRecord>?> {
                        // Runs on the main thread. processOffers and notifyOffer run synchronously
                        // inside it before the coroutine resumes.
                        override fun onChanged(purchaseHistoryRecordList: List<PurchaseHistoryRecord>?) {
                            Logger.d(
                                "onChanged called, value=%s",
                                purchaseHistoryRecordList
                            )
                            // Null emissions are only logged; the observer stays attached until a
                            // non-null list arrives or the wait is cancelled.
                            if (purchaseHistoryRecordList != null) {
                                if (purchaseHistoryRecordList.isEmpty()) {
                                    Logger.d("List purchases is not null but empty")
                                } else {
                                    Logger.d(
                                        "Found purchases: " + purchaseHistoryRecordList.joinToString {
                                            it.sku
                                        }
                                    )
                                }
                                // Sent before processOffers asks for the ongoing offer. It is sent
                                // even for an empty list.
                                offerRepository.onEvent(
                                    OfferEvent.PurchasesUpdated(
                                        purchaseHistoryRecordList.map {
                                            it.sku
                                        }
                                    )
                                )
                                // Removed before resuming, so a later emission cannot resume the
                                // continuation a second time, which would throw.
                                liveData.removeObserver(this)
                                continuation.resume(processOffers())
                            } else {
                                Logger.d("Null list of purchases received")
                            }
                        }
                    }
                    Logger.d(
                        "Observer installed to " + liveData + " of client " + client,
                    )
                    // observeForever is not tied to a lifecycle, so only removeObserver detaches
                    // it, also when the timeout or a stopped worker cancels the wait. That may
                    // happen on another thread, and LiveData wants the main one.
                    liveData.observeForever(observer)
                    continuation.invokeOnCancellation {
                        ContextCompat.getMainExecutor(applicationContext).execute { liveData.removeObserver(observer) }
                    }
                }
            } ?: if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }

    /**
     * Posting goes through notifier.show, which is only reached after notifier.areEnabled returns
     * true.
     */
    @SuppressLint("MissingPermission")
    private fun processOffers(): Result {
        // Any Throwable from the repository or from building the notification becomes failure, so
        // WorkManager does not retry this run.
        return try {
            Logger.d("Processing offers")
            val nextOffer = offerRepository.ongoingOffer()
            Logger.d("oGoingOffer is %s", nextOffer)
            nextOffer?.let { offer ->
                Logger.d("Offer is not null: $offer")
                // An offer already marked notified posts nothing and still ends in success.
                if (offer.isNotified) {
                    Logger.d("Offer was already notified, skipping")
                } else {
                    // show Notification
                    when (offer.type) {
                        OfferType.EASTER -> notifyOffer(
                            applicationContext,
                            offer,
                            Strings.easterTitle,
                            Strings.easterText
                        )
                        OfferType.XMAS -> notifyOffer(
                            applicationContext,
                            offer,
                            Strings.xmasTitle,
                            Strings.xmasText
                        )
                        OfferType.VALENTINE_DAY -> notifyOffer(
                            applicationContext,
                            offer,
                            Strings.valentineDayTitle,
                            Strings.valentineDayText
                        )
                        OfferType.NEW_YEAR -> notifyOffer(
                            applicationContext,
                            offer,
                            Strings.newYearTitle,
                            Strings.newYearText
                        )
                        OfferType.MOTHERS_DAY -> notifyOffer(
                            applicationContext,
                            offer,
                            Strings.mothersDayTitle,
                            Strings.mothersDayText
                        )
                        OfferType.FATHERS_DAY -> notifyOffer(
                            applicationContext,
                            offer,
                            Strings.fathersDayTitle,
                            Strings.fathersDayText
                        )
                        OfferType.HALLOWEEN -> notifyOffer(
                            applicationContext,
                            offer,
                            Strings.halloweenTitle,
                            Strings.halloweenText
                        )
                        else -> notifyOffer(
                            applicationContext,
                            offer,
                            Strings.defaultTitle,
                            Strings.defaultText
                        )
                    }
                }
            }
            Logger.d("Worker finished with success")
            Result.success()
        } catch (e: Throwable) {
            Logger.e(e, "Error while executing worked")
            Result.failure()
        }
    }

    @MainThread
    private fun notifyOffer(
        context: Context,
        offer: Offer,
        @StringRes titleId: Int,
        @StringRes textId: Int,
    ) {
        val title = context.getString(titleId)
        val text = context.getString(textId)

        // Auto-cancel removes the notification when tapped, and BigTextStyle shows the full text
        // when it is expanded.
        val notification = NotificationCompat.Builder(context, OFFERS_CHANNEL_ID)
            .setSmallIcon(Drawables.offerNotificationIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(createContentIntent(offer = offer))
            .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text))
            .setAutoCancel(true)
            .build()

        // The OfferNotified event is only sent on the permitted branch. Without permission,
        // onMissingPermission is called and the repository hears nothing.
        when {
            notifier.areEnabled() -> {
                // The channel must exist before posting on Android 8 and later. Creating it again
                // on later runs is allowed.
                NotificationManagerCompat.from(context).createNotificationChannel(
                    NotificationChannelCompat.Builder(OFFERS_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(context.getString(Strings.offersChannel))
                        .build()
                )
                // A fixed id, so a newer offer notification replaces one that is still shown.
                notifier.show(
                    offersNotification = Ids.offersNotification,
                    notification = notification
                )
                // Sent only after show returns, so an exception from posting skips it and
                // processOffers turns the run into failure.
                offerRepository.onEvent(
                    OfferEvent.OfferNotified(offer)
                )
                Logger.d("Offer notified")
            }
            else -> {
                notifier.onMissingPermission(offer)
            }
        }
    }

    /**
     * Read at the start of every doWork.
     */
    interface OffersSuppression {
        val isSuppressed: Boolean
    }

    /**
     * Becomes the notification's tap target. Null posts a notification that opens nothing when
     * tapped.
     */
    abstract fun createContentIntent(offer: Offer): PendingIntent?

    open class DefaultNotifier(private val context: Context) : Notifier {

        // Only the runtime permission is checked, not whether the user turned off notifications
        // for the app or the channel.
        override fun areEnabled(): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        }

        @SuppressLint("MissingPermission")
        override fun show(
            @IdRes offersNotification: Int,
            notification: Notification
        ) {
            NotificationManagerCompat.from(context).apply {
                // already has the permissions
                notify(
                    offersNotification,
                    notification
                )
            }
        }

        // Only logs. The offer gets no OfferNotified event.
        override fun onMissingPermission(offer: Offer) {
            Logger.w(
                "Missing permissions, unable to display offer %s",
                offer
            )
        }
    }

    /**
     * notifyOffer calls areEnabled first and then exactly one of show or onMissingPermission.
     */
    interface Notifier {
        fun areEnabled(): Boolean

        @SuppressLint("MissingPermission")
        fun show(
            @IdRes offersNotification: Int,
            notification: Notification,
        )

        fun onMissingPermission(
            offer: Offer
        )
    }
}
