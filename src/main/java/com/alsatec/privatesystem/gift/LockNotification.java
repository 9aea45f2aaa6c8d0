package com.alsatec.privatesystem.gift;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alsatec.privatesystem.R;

/**
 * The app's notification, posted again by NotificationService on each of its starts. The same id
 * replaces the earlier one.
 */
public class LockNotification {
    private static final String CHANNEL_ID = "app_lock";
    private static final int NOTIFICATION_ID = 1;

    public static void show(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From O on a notification needs a channel; creating an existing one again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_locker007)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.lock_notification_text))
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
