/*
 * Subclasses supply only onHandleIntent. Before any intent is handled, onCreate sets up the shared
 * notification channel and the foreground notification. createNotificationChannel is static, so it
 * can be called without a service instance.
 */
package base;

import android.app.IntentService;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import resources.R;

/**
 * A service that the app starts with startForegroundService: it goes into the foreground with the
 * widget-update notification, runs {@link #onHandleIntent} on a worker thread for one intent after
 * another, and stops itself once no intent is left.
 */
public abstract class BaseIntentService extends IntentService {

    public static final String CHANNEL_ID = "CHANNEL_ID_WIDGET_UPDATE_SERVICE";

    protected BaseIntentService() {
        // The name only labels IntentService's worker thread.
        super("BaseIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground posts a notification on it.
        createNotificationChannel(this);
        startForeground(R.id.notification_widget_update,
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(getString(R.string.widget_update_notification))
                        .setSmallIcon(R.drawable.ic_widget_update)
                        .build());
    }

    /**
     * Creates the channel of the widget-update notification, which this service and
     * WidgetUpdateWorker show.
     */
    public static void createNotificationChannel(Context context) {
        // Repeating the call with an existing id keeps the channel. Low importance posts the
        // notification without sound.
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(context.getString(R.string.widget_update_notification))
                        .build());
    }
}
