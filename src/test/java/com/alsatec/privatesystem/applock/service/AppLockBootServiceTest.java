package com.alsatec.privatesystem.applock.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.PowerManager;
import android.os.Process;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.data.AppLockContract;
import com.alsatec.privatesystem.applock.pattern.DataSource;
import com.alsatec.privatesystem.applock.pattern.KeyboardHelper;
import com.alsatec.privatesystem.applock.pattern.PasswordSettings;
import com.alsatec.privatesystem.applock.ui.FingerHideActivity;
import com.alsatec.privatesystem.applock.ui.HideActivity;
import com.alsatec.privatesystem.gift.AppLockList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock service as Android runs it: started from the manifest, fed window events and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AppLockBootServiceTest {
    private static final String A = "com.example.mail", B = "com.example.chat", C = "com.example.maps", D = "com.example.notes";
    private Application app;
    private ServiceController<AppLockBootService> controller;
    private AppLockBootService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        resetSingletons();
        // Robolectric then binds AppLockAccessibilityService for the foreground handoff for real.
        System.setProperty("robolectric.bindRealServices", "true");
        prefs().edit().putBoolean("enable_app_lock", true).putInt("unlock_mode", 2).commit();
        for (String pkg : new String[]{A, B, C}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.onServiceConnected(); // ends a polling thread
        }
        System.clearProperty("robolectric.bindRealServices");
        resetSingletons(); // statics outlive the test class
    }

    private static void resetSingletons() throws Exception {
        for (Class<?> singleton : new Class<?>[]{UnlockModeManager.class, AppLockList.class, DataSource.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("AppLockPrefs", Context.MODE_PRIVATE);
    }

    private void row(String pkg, int state) {
        ContentValues values = new ContentValues();
        values.put("appname", pkg);
        values.put("state", state);
        app.getContentResolver().insert(AppLockContract.CONTENT_URI, values);
    }

    private int state(String pkg) {
        Cursor c = app.getContentResolver().query(AppLockContract.CONTENT_URI, null, "appname=?", new String[]{pkg}, null);
        c.moveToFirst();
        int state = c.getInt(c.getColumnIndex("state"));
        c.close();
        return state;
    }

    /** Created by the intent AppLockActivity sends, resolved through the manifest; accessibility bound when asked. */
    private void start(int lockTime, boolean accessibility) throws Exception {
        prefs().edit().putInt("lock_time", lockTime).commit();
        Intent intent = new Intent("com.alsatec.privatesystem.APP_LOCK_BOOT_SERVICE").setPackage(app.getPackageName());
        assertEquals(AppLockBootService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        controller = Robolectric.buildService(AppLockBootService.class, intent).create();
        service = controller.get();
        awaitLoad();
        if (accessibility) {
            controller.bind();
            service.onServiceConnected();
        }
        command(intent);
    }

    private void command(Intent intent) throws Exception {
        controller.withIntent(intent).startCommand(0, 1);
        awaitLoad();
    }

    private void awaitLoad() throws Exception {
        Field loaded = AppLockBootService.class.getDeclaredField("dataLoaded");
        loaded.setAccessible(true);
        for (int i = 0; i < 500 && !loaded.getBoolean(service); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(loaded.getBoolean(service));
    }

    private boolean polling() throws Exception {
        Method running = AppLockBootService.class.getDeclaredMethod("isMonitorRunning");
        running.setAccessible(true);
        return (Boolean) running.invoke(service);
    }

    /** The front app's window event; returns the lock screen intent it opened, or null. */
    private Intent front(String pkg) {
        shadowOf(app).clearNextStartedActivities();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void feedback(int code) throws Exception {
        command(new Intent(app, AppLockBootService.class).setAction("ACTION_UNLOCK_VERIFY_UPDATE").putExtra("unlock_feedback", code));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    private void screen(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(on);
        broadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    private void later(long seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Intent nextService(String className) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(className)) {
                return intent;
            }
        }
        return null;
    }

    private void awaitState(String pkg, int state) throws Exception {
        for (int i = 0; i < 300 && state(pkg) != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, state(pkg));
    }

    /** The app's window event opens HideActivity, which opens the lock screen that shows that app. */
    private FingerHideActivity lockScreen(String pkg) throws Exception {
        Intent hide = front(pkg);
        assertEquals(HideActivity.class.getName(), hide.getComponent().getClassName());
        Robolectric.buildActivity(HideActivity.class, hide).create();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(FingerHideActivity.class.getName(), lock.getComponent().getClassName());
        FingerHideActivity activity = Robolectric.buildActivity(FingerHideActivity.class, lock).setup().get();
        shadowOf(getMainLooper()).idle();
        PackageManager pm = app.getPackageManager();
        assertEquals(pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString(), ((TextView) activity.findViewById(R.id.lockTitle)).getText().toString());
        return activity;
    }

    @Test
    public void lockedAppInFrontOpensItsLockScreenAndOthersCountOpens() throws Exception {
        row(A, 1);
        start(0, true);
        lockScreen(A);
        assertNull(front(B)); // unlocked, launchable: its open count rises
        awaitPriority(B, 1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertNull(front(A));
    }

    private void awaitPriority(String pkg, int priority) throws Exception {
        int found = -1;
        for (int i = 0; i < 300 && found != priority; i++) {
            Thread.sleep(10);
            Cursor c = app.getContentResolver().query(AppLockContract.CONTENT_URI, null, "appname=?", new String[]{pkg}, null);
            if (c.moveToFirst()) {
                found = c.getInt(c.getColumnIndex("priority"));
            }
            c.close();
        }
        assertEquals(priority, found);
    }

    @Test
    public void rightPinUnlocksTheAppAndBackGoesHome() throws Exception {
        PasswordSettings pin = PasswordSettings.create();
        pin.setPassword(KeyboardHelper.hash("1234"));
        DataSource.getInstance(app).savePasswordSettings(pin);
        row(A, 1);
        row(B, 1);
        start(0, true);
        Activity lock = lockScreen(A);
        shadowOf(app).clearStartedServices();
        for (int id : new int[]{R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4}) {
            lock.findViewById(id).performClick();
        }
        Intent unlocked = nextService(AppLockBootService.class.getName());
        assertEquals(2, unlocked.getIntExtra("unlock_feedback", 0));
        command(unlocked);
        front(B);
        assertNull(front(A)); // state 3: the app opens freely

        FingerHideActivity second = lockScreen(B);
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(second.isFinishing()); // the home key closes it
        shadowOf(app).clearStartedServices();
        second.onBackPressed();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        Intent back = nextService(AppLockBootService.class.getName());
        assertEquals(99, back.getIntExtra("unlock_feedback", 0));
        command(back);
        assertEquals("ACTION_EXIT_APP_UNLOCK", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void relockRunsAfterLockTimeOrAtScreenOffAndBoot() throws Exception {
        row(A, 1);
        start(1, true);
        assertNotNull(front(A));
        feedback(2);
        front(D);
        assertNull(front(A));
        later(60);
        front(D);
        assertNotNull(front(A)); // relocked after one minute

        prefs().edit().putInt("lock_time", 0).commit();
        row(B, 3);
        row(C, 3);
        command(new Intent(app, AppLockBootService.class));
        screen(false);
        awaitState(B, 1);
        awaitState(C, 1);

        ContentValues values = new ContentValues();
        values.put("state", 3);
        app.getContentResolver().update(AppLockContract.CONTENT_URI, values, "appname=?", new String[]{B});
        command(new Intent(app, AppLockBootService.class));
        shadowOf(app).clearStartedServices();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals("com.alsatec.privatesystem.APP_LOCK_BOOT_SERVICE", boot.getAction());
        assertEquals(app.getPackageName(), boot.getPackage());
        assertTrue(boot.getBooleanExtra("isfromboot", false));
        command(boot);
        awaitState(B, 1);
    }

    /** Created at boot, its loads not run yet: the relock waits for the load that fills the service's list. */
    @Test
    public void bootOfANewServiceRelocksWithLockTimeZero() throws Exception {
        row(A, 3);
        prefs().edit().putInt("lock_time", 0).commit();
        Intent boot = new Intent("com.alsatec.privatesystem.APP_LOCK_BOOT_SERVICE").setPackage(app.getPackageName())
                .putExtra("isfromboot", true);
        final List<Runnable> loads = new ArrayList<>();
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.from(loads::add));
        controller = Robolectric.buildService(AppLockBootService.class, boot).create().startCommand(0, 1);
        service = controller.get();
        RxJavaHooks.reset();
        Thread.sleep(200);
        for (Runnable load : loads) {
            load.run();
        }
        awaitLoad();
        assertEquals(1, state(A));
    }

    /** Bound by accessibility alone, with no start intent: the first load runs the stored lock time. */
    @Test
    public void firstLoadCountsDownWithTheStoredLockTime() throws Exception {
        row(A, 3);
        prefs().edit().putInt("lock_time", 1).commit();
        controller = Robolectric.buildService(AppLockBootService.class).create().bind();
        service = controller.get();
        awaitLoad();
        service.onServiceConnected();
        later(59);
        assertEquals(3, state(A));
        later(1);
        assertEquals(1, state(A));
    }

    @Test
    public void timersKeepRemainingTimeRunOverdueAtOnceAndWaitForAppInFront() throws Exception {
        row(A, 3);
        row(B, 3);
        start(1, true);
        later(30);
        screen(false); // countdowns paused
        later(20);
        screen(true); // 10 s left each
        later(5);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(A, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND); // queryEvents excludes its end
        later(4);
        assertEquals(3, state(B));
        later(1);
        assertEquals(1, state(B));
        assertEquals(3, state(A)); // in front: a new full minute
        screen(false);
        later(100);
        shadowOf(usage).addEvent(C, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        screen(true);
        assertEquals(1, state(A)); // overdue: at once
    }

    @Test
    public void reloadSweepsUnlistedAppsAndKeepsRunningCountdowns() throws Exception {
        row(A, 3);
        row(B, 1);
        row(D, 0);
        start(1, true);
        assertNull(front(D));
        assertNotNull(front(B));
        app.getContentResolver().delete(AppLockContract.CONTENT_URI, "appname=?", new String[]{B});
        ContentValues values = new ContentValues();
        values.put("state", 1);
        app.getContentResolver().update(AppLockContract.CONTENT_URI, values, "appname=?", new String[]{D});
        later(40);
        command(new Intent(app, AppLockBootService.class));
        assertNotNull(front(D));
        assertNull(front(B));
        later(19);
        assertEquals(3, state(A));
        later(1);
        assertEquals(1, state(A));
    }

    @Test
    public void reloadCancelsTheTimersOfDroppedAndClearedEntries() throws Exception {
        row(A, 1);
        row(B, 3);
        start(1, true);
        assertNotNull(front(A));
        feedback(2); // right PIN: Mail's minute starts
        later(30);
        ContentValues values = new ContentValues();
        values.put("state", 0);
        app.getContentResolver().update(AppLockContract.CONTENT_URI, values, "appname=?", new String[]{A}); // the list unlocks Mail
        row(C, 3);
        Intent reload = new Intent("com.alsatec.privatesystem.APP_LOCK_BOOT_SERVICE").setPackage(app.getPackageName());
        command(reload); // the list is left
        later(29);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(A, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        later(1);
        assertEquals(0, state(A));
        assertEquals(1, state(B));

        prefs().edit().putInt("lock_time", 0).commit();
        command(reload);
        later(40);
        assertEquals(3, state(C)); // its old timer is gone: relocked at screen off
        screen(false);
        awaitState(C, 1);
    }

    @Test
    public void accessibilityAndScreenSwitchPollingAndServiceGoesForeground() throws Exception {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(A).setFirstTimeStamp(0).setLastTimeStamp(now).build());
        shadowOf(usage).addEvent(A, now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        row(A, 1);
        start(0, false);
        assertTrue(polling());
        Intent hide = null;
        for (int i = 0; i < 300 && hide == null; i++) { // the poller finds the locked app in front
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            hide = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(HideActivity.class.getName(), hide.getComponent().getClassName());
        assertEquals(Process.myPid(), shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        controller.bind();
        service.onServiceConnected();
        assertFalse(polling());
        assertTrue(prefs().getBoolean("enable_accessibility", false));
        controller.unbind();
        assertTrue(polling());
        assertFalse(prefs().getBoolean("enable_accessibility", true));
        screen(false);
        assertFalse(polling());
        screen(true);
        assertTrue(polling());

        prefs().edit().putBoolean("enable_app_lock", false).commit();
        command(new Intent(app, AppLockBootService.class));
        assertFalse(polling());
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertTrue(polling());
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertFalse(polling());
    }

    /** Two loads that end together on their own threads start one poller, which screen off stops. */
    @Test
    public void loadsEndingTogetherLeaveNoPollerAfterScreenOff() throws Exception {
        row(A, 1);
        start(1, false);
        Method load = AppLockBootService.class.getDeclaredMethod("loadLockSettings");
        load.setAccessible(true);
        for (int i = 0; i < 200; i++) {
            screen(false);
            CyclicBarrier together = new CyclicBarrier(2);
            List<Thread> loads = new ArrayList<>();
            for (int t = 0; t < 2; t++) {
                loads.add(new Thread(() -> {
                    try {
                        together.await();
                        load.invoke(service);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }));
                loads.get(t).start();
            }
            for (Thread thread : loads) {
                thread.join();
            }
        }
        screen(false);
        int pollers = -1;
        for (int i = 0; i < 300 && pollers != 0; i++) {
            Thread.sleep(10);
            pollers = 0;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().endsWith("$TopAppMonitor")) {
                        pollers++;
                        break;
                    }
                }
            }
        }
        assertEquals(0, pollers);
    }

    @Test
    public void notificationServicePostsAndRearmsEveryThirtyMinutes() throws Exception {
        start(0, true);
        Intent intent = nextService(NotificationService.class.getName());
        long now = System.currentTimeMillis();
        ServiceController<NotificationService> notifier = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.app_name), posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_locker007, posted.get(0).getSmallIcon().getResId());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= now + 30 * 60 * 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30 * 60 * 1000);
        assertEquals(NotificationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notifier.get()).isStoppedBySelf());
    }
}
