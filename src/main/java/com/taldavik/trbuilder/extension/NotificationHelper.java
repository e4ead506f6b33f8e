/*
 * Posts high-priority notifications whose tap starts TravianService with a "Restore" extra set to
 * true. The constructor runs setUp once to build that shared PendingIntent and fetch the
 * NotificationManager. Each showNotification call then reuses both, and on Android O and later
 * registers the channel before posting.
 */
package com.taldavik.trbuilder.extension;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.taldavik.trbuilder.TravianService;

public class NotificationHelper {
    private Context context = null;
    private NotificationManager notificationManager;
    /**
     * Holds the most recently posted notification; each showNotification call replaces it.
     */
    public Notification notification = null;
    private PendingIntent pendingIntent = null;

    public NotificationHelper(Context context) {
        super();
        this.context = context;
        setUp();
    }

    private void setUp() {
        Intent intent = new Intent(this.context, TravianService.class);
        intent.putExtra("Restore", true);
        // Request code 1000 with FLAG_UPDATE_CURRENT means a later setup for the same service
        // intent updates the existing PendingIntent's extras instead of making another.
        this.pendingIntent =
                PendingIntent.getService(this.context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * alertSound is never read. Sound and other alerts come from setDefaults(DEFAULT_ALL), which
     * turns on all defaults.
     */
    public void showNotification(int id, String title, String message,
                                 int icon,
                                 @SuppressWarnings("unused") int alertSound) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this.context, "default")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(this.pendingIntent);
        // The builder starts on the "default" channel; on O and later this moves it to the channel
        // registered just below.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("com.taldavik.tbot");
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose id already exists does not add a second one, so doing it on
            // every call is allowed; on O and later the channel must exist for the notification to
            // appear.
            NotificationChannel notificationChannel = new NotificationChannel("com.taldavik.tbot", "TBot", importance);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        this.notification = builder.build();
        // Posting with an id already in use replaces that earlier notification.
        this.notificationManager.notify(id, this.notification);

    }
}
