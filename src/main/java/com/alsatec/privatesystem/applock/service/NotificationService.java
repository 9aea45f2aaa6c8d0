/*
 * Shows the lock notification and keeps it recurring without a long-running service. Each start
 * shows the notification, arms a wake-up alarm that starts this service again thirty minutes
 * later, then stops itself, so the cycle repeats while the alarm chain is unbroken.
 */
package com.alsatec.privatesystem.applock.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.alsatec.privatesystem.gift.LockNotification;

public class NotificationService extends Service {

    private Context context;
    private boolean running = false;

    /**
     * Each call runs onStartCommand, so it shows the notification and re-arms the alarm.
     */
    public  static void  start(Context context){
        context.startService(new Intent(context,NotificationService.class));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for scheduleRestart, which runs after onCreate.
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleRestart();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void scheduleRestart() {
        LockNotification.show(context);
        Intent intent=new Intent(context,NotificationService.class);
        // With request code 0 and FLAG_CANCEL_CURRENT, an earlier run's pending intent is
        // cancelled and replaced, so repeated starts do not stack restarts.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Calculate the current time
        long timeNow = System.currentTimeMillis();

        // Alarm after thirty minutes
        long elapsedTime = 30 * 60 * 1000;

        // Get the AlarmManager service
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Schedule the alarm
        am.set(AlarmManager.RTC_WAKEUP, timeNow + elapsedTime,
                pendingIntent);
        // The alarm, not a live service, brings it back.
        this.stopSelf();
    }

}
