/*
 * Watches which app comes to the front and opens HideActivity over packages whose lock entry is in
 * state 1. It learns of app switches from accessibility window-state events while the
 * accessibility connection is up, and otherwise from a polling thread. lockedApps is rebuilt on an
 * io thread from the AppLockContract provider by loadLockDataAsync, which then reads
 * enable_app_lock, lock_time and the unlock mode and starts or stops polling to match. Unlock
 * feedback arrives as intents and moves the current package to state 3. With lock_time above zero
 * a per-package handler timer later writes the entry back to state 1; with lock_time 0, screen-off
 * moves every state-3 entry to state 1 at once, and screen-on and dialog broadcasts start or stop
 * the poller and resume the timers.
 */
package com.alsatec.privatesystem.applock.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.alsatec.privatesystem.applock.data.AppLockContract;
import com.alsatec.privatesystem.applock.ui.HideActivity;
import com.alsatec.privatesystem.gift.AppLockList;
import com.alsatec.privatesystem.gift.LockStore;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AppLockBootService extends AccessibilityService {
    private Context appContext;
    /**
     * Holds enable_app_lock, lock_time and enable_accessibility; every read and write in this
     * class goes to the one file AppLockPrefs.
     */
    private SharedPreferences prefs;
    private PowerManager powerManager;

    /**
     * Mirrors enable_app_lock; set only by loadLockSettings, so it stays false until the first
     * load finishes.
     */
    private boolean lockEnabled = false;
    /**
     * Minutes before an unlocked app is written back to state 1; 0 means relocking waits for
     * screen-off instead of a timer.
     */
    private int lockTime;
    /**
     * Read from UnlockModeManager on each load; screen-off relocking is skipped while it is 0.
     */
    private int unlockMode = 0;
    private String startType; //标记启动方式

    /**
     * Keyed by package name and touched from the io load thread, the poller thread, the screen-off
     * thread and the main thread, which is why it is a concurrent map.
     */
    private Map<String, AppLockEntry> lockedApps = new ConcurrentHashMap<>(); // 以packageName为key
    /**
     * Cleared at the start of every load and set again only in onCompleted on the main thread, so
     * a failed load leaves it false and blocks screen-off relocking.
     */
    private boolean dataLoaded = false; // indicate the data's load status

    /**
     * Filled once in onCreate from the activities that resolve a HOME intent.
     */
    private List<String> homePackages = new ArrayList<>(); // 缓存的桌面包名数组
    private boolean accessibilityEnabled; //无障碍是否处于开启状态下
    /**
     * Last foreground package handled; the accessibility callback and the poller share it, so each
     * switch to a package is handled once and repeats are ignored.
     */
    private String lastTopPackage;
    /**
     * Package whose lock screen was opened last; unlock feedback is applied to this entry.
     */
    private String currentLockPackage;
    private String startPackage;   //标记发起加锁的包名
    /**
     * Used as the notification id in both startForeground calls.
     */
    private final int ownPid = android.os.Process.myPid();
    private TopAppMonitor monitorRunnable;
    private Thread monitorThread;
    private AppLockList appLockManager;

    @Override
    public void onCreate() {
        // Prefs are read before loadLockDataAsync because the load reads lock_time on its io
        // thread; appLockManager is assigned afterwards and checkAndStartAppLock tolerates it
        // still being null.
        super.onCreate();
        Log.d("AppLockBootServiceTest", "onCreate");
        Log.d("AppLockBootServiceLife", "onCreate");
        appContext = this;
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        prefs = appContext.getSharedPreferences("AppLockPrefs", Context.MODE_PRIVATE);

        registerScreenReceiver();
        loadHomePackages();
        promoteToForeground();
        loadLockDataAsync(0);
        appLockManager = AppLockList.getInstance(getApplicationContext());
        // The notification service re-arms itself from here on.
        NotificationService.start(this);
    }

    public void promoteToForeground() {
        Log.d("AppLockBootServiceLife", "setForeground");
        // Below API 18 the service goes to the foreground directly; from API 18 on the binding
        // below does it once AppLockAccessibilityService connects.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(ownPid, createNotification());
        } else {
            // One connection object is reused until onServiceConnected unbinds and nulls it, so
            // repeated calls before the connection arrives do not create several.
            if (foregroundConnection == null) {
                foregroundConnection = new ForegroundServiceConnection();
            }
            boolean isBind = bindService(new Intent(this, AppLockAccessibilityService.class),
                    foregroundConnection, Context.BIND_AUTO_CREATE);
            Log.d("AppLockBootServiceLife", "isBind=" + isBind);
        }
    }


    private ForegroundServiceConnection foregroundConnection;

    private class ForegroundServiceConnection implements ServiceConnection {
        /**
         * One-shot: puts this service in the foreground under ownPid, puts the bound service in
         * the foreground under the same id, then stops that one with its notification removed and
         * drops the binding.
         */
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d("AppLockBootServiceLife", "MyService: onServiceConnected");
            Service innerService =
                    ((AppLockAccessibilityService.AccessibilityServiceBinder) binder).getService();
            AppLockBootService.this.startForeground(ownPid, createNotification());
            innerService.startForeground(ownPid, createNotification());
            innerService.stopForeground(true);
            unbindService(foregroundConnection);
            foregroundConnection = null;
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("AppLockBootServiceLife", "MyService: onServiceDisconnected");
        }
    }

    private Notification createNotification() {
        // An empty Notification with no fields set serves both startForeground calls.
        return new Notification();
    }


    public boolean isServiceRunning(Context mContext, String className) {
        boolean isWork = false;
        // Returns true without looking at className whenever accessibility or the poller is
        // active, so onTrimMemory only scans when neither is.
        if (accessibilityEnabled || isMonitorRunning()) {
            Log.d("AppLockBootServiceTest", "isServiceWork: monitor is working");
            return true;
        }

        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most the first 150 running services for an exact class-name match; an empty
        // list returns false.
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(150);
        if (runningService.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().equals(className)) {
                isWork = true;
                break;
            }
        }
        Log.d("AppLockBootServiceLife", "isWork=" + isWork);

        return isWork;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or an intent with no action only triggers a reload of the lock list and
        // settings.
        if ((intent == null || intent.getAction() == null)) {
            loadLockDataAsync(0);
        } else {
            String action = intent.getAction();
            if (action.equals("ACTION_UNLOCK_VERIFY_UPDATE")) {
                // The feedback code defaults to 0 when the extra is missing; see
                // handleUnlockFeedback for what each code does.
                int feedback = intent.getIntExtra("unlock_feedback", 0);
                handleUnlockFeedback(feedback);
            } else if (action.equals("ACTION_START_UNLOCK_ACTIVITY")) {  //解锁或加锁显示界面
                // While startType is non-null the normal lock check is bypassed by both the
                // accessibility callback and the poller.
                startType = intent.getStringExtra("start_type");
            } else if (action.equals("com.alsatec.privatesystem.APP_LOCK_BOOT_SERVICE")) { //应用快锁
                boolean isFromBoot = intent.getBooleanExtra("isfromboot", false);
                // lock_time is read here as well so the boot check below sees the stored value
                // before the load re-reads it.
                startPackage = intent.getStringExtra("packagename");
                lockTime = prefs.getInt("lock_time", 0);
                // After boot with lockTime 0, every entry in state 3 moves to state 1. The load
                // does it (flag 1) once it has filled lockedApps, on its own thread because it
                // writes to the content provider.
                loadLockDataAsync(isFromBoot && lockTime == 0 ? 1 : 0);
            } else if (action.equals("DATA_COLLECTION_INTENT")) { //数据收集
            }
        }

        // Returns whatever the superclass returns, so restart behaviour is the framework default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onServiceConnected() {
        // The accessibility connection replaces the poller: the thread is stopped first so both
        // never handle the same switches, then the enabled state is saved to prefs.
        super.onServiceConnected();

        Log.d("AppLockBootServiceTest", "onServiceConnected: ");

        stopMonitorThread();
        setAccessibilityEnabled(true);

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window-state changes are requested, which is the single event type
        // onAccessibilityEvent handles.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        // FLAG_INCLUDE_NOT_IMPORTANT_VIEWS exists only from API 16, so older releases keep flags
        // at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        setServiceInfo(info);

    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                if (event.getPackageName() != null) {
                    String packageName = event.getPackageName().toString();
                    // A repeat of the last package is dropped; for example a second window of the
                    // same app raises the event again but needs no new check.
                    if (packageName == null || packageName.equals(lastTopPackage)) {
                        return;
                    }
                    Log.d("AppLockBootServiceTest", "onAccessibilityEvent: pkg:" + packageName + " lastPkg:" + lastTopPackage);
                    //判断是否界面正在显示
                    if (startType == null) { //显示加锁界面
                        if (checkAndStartAppLock(packageName)) {
                        }
                    } else if (startType.equals("view_lock_app")) {  //获取查看加锁应用时启动方式
                        //判断是否在桌面上
                        boolean isHome = isHomePackage(packageName);
                        if (isHome) {
                            startType = null;
                        }
                    }
                    // Updated after the check so the next event from the same package is skipped.
                    lastTopPackage = packageName;
                }
                break;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("AppLockBootServiceTest", "onInterrupt: intent:" + intent);
        // When accessibility goes away, polling takes over only if app lock is enabled; otherwise
        // nothing watches the foreground until a screen or dialog broadcast starts the poller.
        setAccessibilityEnabled(false);
        if (lockEnabled) {
            startMonitorThread();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Polling counterpart of onAccessibilityEvent, run on its own thread with the same startType
     * rules and the same lastTopPackage dedupe.
     */
    class TopAppMonitor implements Runnable {
        /**
         * Volatile so that setMonitoring(false) called on the main thread is seen by the loop.
         */
        private volatile boolean monitoring = true;

        public TopAppMonitor(boolean isMonitoring) {
            monitoring = isMonitoring;
        }

        public void setMonitoring(boolean isMonitoring) {
            monitoring = isMonitoring;
        }

        @Override
        public void run() {
            while (monitoring) {
                String pkg = ForegroundAppHelper.getTopPackage(appContext);

                boolean isLock = false;
                if (pkg != null) {
                    // Unchanged foreground package: nothing to do this round.
                    if (pkg.equals(lastTopPackage)) {
                    } else {
                        Log.d("AppLockBootServiceTest", "getTopPackageName: pkg:" + pkg + " lastPkg:" + lastTopPackage + " mStartReason:" + startType);

                        //判断界面正在显示
                        if (startType == null) { //显示加锁界面
                            if (pkg != null && checkAndStartAppLock(pkg)) {
                                isLock = true;
                            }
                        } else if (startType.equals("view_lock_app")) {  //获取查看加锁应用时启动方式
                            //判断是否在桌面上
                            boolean isHome = isHomePackage(pkg);
                            if (isHome) {
                                Log.d("AppLockBootServiceTest", "getTopPackageName: isHome:" + pkg);
                                startType = null;
                            }
                        }

                        lastTopPackage = pkg;
                    }
                }

                try {
                    // Waits 2000 ms after a locked package was seen and 500 ms otherwise; an
                    // interrupt only cuts the sleep short, and the loop ends through the
                    // monitoring flag.
                    Thread.sleep(isLock ? 2000 : 500);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * 检测是否正在监测
     */
    private boolean isMonitorRunning() {
        boolean isWork = false;
        // A thread that stopMonitorThread has nulled reads as not running even while it finishes
        // its last sleep.
        if (monitorThread != null && monitorThread.isAlive()) {
            isWork = true;
        }
        Log.d("AppLockBootServiceTest", "isMonitorThreadWork: " + isWork);
        return isWork;
    }

    /**
     * Synchronized with stopMonitorThread so the screen receiver and the load thread cannot create
     * two pollers; does nothing while monitorThread is set.
     */
    private synchronized void startMonitorThread() {
        Log.d("AppLockBootServiceTest", "startMonitorThread: ");
        if (monitorThread == null) {
            // A new runnable each time: a stopped poller still waking up keeps its own cleared
            // flag.
            monitorRunnable = new TopAppMonitor(true);
            monitorThread = new Thread(monitorRunnable);
            monitorThread.start();
        }

    }

    private synchronized void stopMonitorThread() {
        Log.d("AppLockBootServiceTest", "stopMonitorThread: ");
        if (monitorThread != null && monitorThread.isAlive()) {
            // The interrupt wakes a sleeping poller and the cleared flag ends its loop; the
            // reference is dropped so the next start builds a fresh thread.
            monitorThread.interrupt();
            monitorRunnable.setMonitoring(false);
            monitorThread = null;
        }
    }

    /**
     * 是否是桌面应用相关包名
     */
    public boolean isHomePackage(String pkg) {
        // Exact match against the list cached in onCreate.
        return homePackages.contains(pkg);
    }

    /**
     * 装载Home应用包名
     */
    private void loadHomePackages() {
        // Cleared before refilling so a second call does not duplicate names; a launcher installed
        // after onCreate is not in the list.
        homePackages.clear();
        PackageManager packageManager = appContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolveInfo) {
            homePackages.add(info.activityInfo.packageName);
        }
    }

    /**
     * 设置无障碍服务是否开启
     */
    private void setAccessibilityEnabled(boolean enabled) {
        accessibilityEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enable_accessibility", accessibilityEnabled);
        // commit writes synchronously, so enable_accessibility is stored before the method
        // returns.
        editor.commit();
    }

    /**
     * One instance per entry, kept in the entry so the same object can later be removed from the
     * handler with removeCallbacks.
     */
    class LockTimerTask implements Runnable {
        private String packageName = null;   //标记加锁app的包名
        public LockTimerTask(String pkgName) {
            packageName = pkgName;
        }


        @Override
        public void run() {
            lockSpecialApp(packageName);
        }
    }

    private void startLockTimer(String pkgName) {
        // No timer when lockTime is 0 or the screen is off; restartLockTimers posts the pending
        // ones when the screen comes on.
        if (lockTime <= 0 || !powerManager.isScreenOn()) { //如果锁定的时间小等于0，不处理
            return;
        }
        // Minutes to milliseconds, for example lockTime 5 gives 5 * 60 * 1000 = 300000 ms.
        long postTime = lockTime * 60 * 1000;
        Log.d("AppLockBootServiceTest", "startTimerLockRunnable postTime:" + postTime);

        // A reload may have removed the entry since its timer was posted: nothing to restart.
        AppLockEntry entry = lockedApps.get(pkgName);
        if (entry == null) {
            return;
        }
        LockTimerTask runnable = entry.getTimerTask();
        if (runnable == null) {
            runnable = new LockTimerTask(pkgName);
            entry.setTimerTask(runnable);
        }

        // elapsedRealtime keeps counting during sleep, which lets restartLockTimers deduct time
        // already spent.
        entry.setStartTime(SystemClock.elapsedRealtime());
        handler.postDelayed(runnable, postTime);
    }

    /**
     * 取消定时锁屏操作
     */
    private void cancelLockTimers() {
        // Removes every pending relock but keeps each startTime, so a later restart only waits for
        // the remainder; the task object is kept for reuse unless lockTime is 0.
        Iterator<String> iter = lockedApps.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            AppLockEntry entry = lockedApps.get(key);
            LockTimerTask runnable = entry.getTimerTask();
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                if (lockTime == 0) {  //如果锁定时间为0删除任务
                    entry.setTimerTask(null);
                }
            }
        }
    }

    /**
     * 重启定时锁屏操作
     */
    private void restartLockTimers() {
        // Posts a relock for every entry not already in state 1, with the delay reduced by the
        // time since its startTime.
        if (lockTime <= 0 || !powerManager.isScreenOn()) { //如果锁定的时间为0，直接锁定
            return;
        }

        Iterator<String> iter = lockedApps.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            AppLockEntry entry = lockedApps.get(key);
            // already locked apps need no timer
            if (entry.getState() == 1) {
                continue;
            }

            // Example with lockTime 5: started 2 minutes ago gives 300000 - 120000 = 180000 ms;
            // started 7 minutes ago goes negative and is clamped to 0, so it runs at once; a
            // startTime of 0 waits the full 300000 ms.
            long startTime = 0;
            if (entry.getStartTime() > 0) {
                startTime = SystemClock.elapsedRealtime() - entry.getStartTime();
                if (startTime < 0) {
                    startTime = 0;
                }
            }
            long postTime = lockTime * 60 * 1000 - startTime;
            if (postTime < 0) {
                postTime = 0;
            }

            LockTimerTask runnable = entry.getTimerTask();
            Log.d("AppLockBootServiceTest", "startAllTimerLockRunnable pkgName" + key + " postTime:" + postTime);
            if (runnable != null) {
                // Removing first keeps the same task from being queued twice when it was already
                // pending.
                handler.removeCallbacks(runnable);
            } else {
                runnable = new LockTimerTask(key);
                entry.setTimerTask(runnable);
            }
            handler.postDelayed(runnable, postTime);

        }
    }

    /**
     * Lets screen-off run lockAllApps, which writes to the content provider, off the main thread.
     */
    class LockAllTask implements Runnable {
        @Override
        public void run() {
            lockAllApps();
        }
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d("AppLockBootServiceTest", "onReceive: action:"+action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                // The poller stops at screen-off; checkTopPackage then sends the user home if this
                // app or, with lockTime 0, a locked app is in front.
                stopMonitorThread();
                checkTopPackage(); //检测当前激活的应用

                Log.d("AppLockBootServiceTest", "SCREEN_OFF: isDataLoaded:" + dataLoaded + " mUnlockmode:" + unlockMode);
                // Relocking at screen-off needs a finished load, app lock enabled and a non-zero
                // unlock mode.
                if (dataLoaded && lockEnabled && unlockMode != 0) {
                    //判断加锁
                    if (lockEnabled && lockTime == 0) {
                        new Thread(new LockAllTask()).start();
                    } else if (lockEnabled && lockTime > 0) {
                        // With a timeout set, the timers are paused here and resumed with their
                        // remaining time on screen-on.
                        cancelLockTimers();
                    }
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // On screen-on the poller is restarted only when accessibility is not delivering
                // events.
                if (lockEnabled && !accessibilityEnabled && !isMonitorRunning()) {
                    Log.d("AppLockBootServiceTest", "SCREEN_ON --- open monitor thread");
                    startMonitorThread();
                }
                checkTopPackage();
                if (lockEnabled && lockTime > 0) {
                    restartLockTimers();
                }
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                Log.d("AppLockBootServiceTest", "ACTION_CLOSE_SYSTEM_DIALOGS: reason:" + reason);
                Log.d("AppLockBootServiceTest", "ACTION_CLOSE_SYSTEM_DIALOGS: topPkg=" + ForegroundAppHelper.getTopPackage(context) + " ,mCurTopPkg=" + lastTopPackage);

                if (reason != null && !reason.equals("homekey") && reason.equals("recentapps")) {
                }
                Log.d("AppLockBootServiceTest", "ACTION_CLOSE_SYSTEM_DIALOGS: !mEnableAccessibility=" + !accessibilityEnabled + " ,!mLockEnable="
                        + !lockEnabled + " , appLockList.size() <= 0 " + (lockedApps.size() <= 0));

                // Only when no accessibility and nothing to lock: a home press stops polling, and
                // opening recents starts it.
                if (!accessibilityEnabled && (!lockEnabled || lockedApps.size() <= 0)) {   //在没有使用无障碍服务和没有加锁应用的情况下
                    if (reason != null && reason.equals("homekey")) {
                        Log.d("AppLockBootServiceTest", "ACTION_CLOSE_SYSTEM_DIALOGS --- close monitor thread");
                        stopMonitorThread();
                    }
                    if (reason != null && reason.equals("recentapps")) {
                        if (!isMonitorRunning()) {
                            Log.d("AppLockBootServiceTest", "ACTION_CLOSE_SYSTEM_DIALOGS --- open monitor thread");
                            startMonitorThread();
                        }
                    }
                }
            }
        }
    };


    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); //关闭系统框 home recent...

        // Registered dynamically, so these broadcasts arrive only while the service lives;
        // onDestroy unregisters it.
        registerReceiver(screenReceiver, filter);
    }

    private void checkTopPackage() {
        /*
        * foreground application, get the top activity
        * */
        String topPackage = ForegroundAppHelper.getForegroundPackage(appContext);
        Log.d("AppLockBootServiceTest", "checkHideTopPackage topPackage:" + topPackage);
        // With this app itself in front, the home screen is started regardless of lock settings.
        if (topPackage != null && topPackage.equals(appContext.getPackageName())) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (lockEnabled && lockTime == 0) {
            if (topPackage != null && lockedApps != null && lockedApps.containsKey(topPackage)) {  //如果是加锁的应用
                AppLockEntry entry = lockedApps.get(topPackage);
                // With lockTime 0, any listed entry in state 1 or 3 sends the user home instead of
                // leaving the app visible.
                if (entry != null && entry.getState() > 0) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            }
        }
    }

    /*
    * 启动hideplugin   hideActivity
    */
    private boolean checkAndStartAppLock(String pkgName

    ) {
        // Returns true for every listed package while the keyguard is not showing, even when no
        // lock screen opens; true makes the poller wait 2000 ms before the next check.
        if (lockEnabled && lockedApps != null && lockedApps.containsKey(pkgName)) {
            /*
            * locked app, query the lock state
            * */

            //判断是否锁屏界面
            KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // While the keyguard is showing, no lock screen opens and false is returned, so the
            // same package is not retried until another package comes to the front.
            if (mKeyguardManager.inKeyguardRestrictedInputMode()) { //如果锁屏界面，不显示解锁界面
                return false;
            }

            AppLockEntry entry = lockedApps.get(pkgName);
            if (entry != null) {
                int lockState = entry.getState();
                Log.d("TAG", "checkAndStartAppLock query lockState:" + lockState);
                // Only state 1 opens the lock screen; state 3 means it was unlocked and is waiting
                // to be relocked.
                if (lockState == 1) {
                    currentLockPackage = pkgName;
                    showHideActivity(pkgName);
                }

                return true;
            }
        } else if (pkgName.equals("com.alsatec.plugin.children")) { //如果是加锁应用
            // Suspends lock checks until a home package is seen, as handled in the callers.
            startType = "view_lock_app"; //记录启动状态
        }
        // Only packages that reach this point are counted as app openings, so listed packages that
        // returned above are never counted.
        if (appLockManager != null && appLockManager.isLaunchableApp(pkgName)) {
            onAppForeground(pkgName);
        }
        return false;
    }


    private void onAppForeground(final String pkgName
    ) {
        // The count is updated by LockStore asynchronously; this method returns at once.
        LockStore.incrementAppOpenCountAsync(getApplicationContext(), pkgName);
    }


    /**
     * load data async
     */
    private void loadLockDataAsync(final int flag
    ) {
        // Cleared before work starts so screen-off relocking waits for this load; flag 1 also
        // moves every state-3 entry to state 1.
        dataLoaded = false;
        Observable.just("startload").subscribeOn(Schedulers.io()).map(new Func1() {
            @Override
            public Object call(Object o) {
                // Runs on an io scheduler thread; observeOn moves the completion callback to the
                // main thread.
                return loadLockData((String) o);
            }

            public Object loadLockData(String tag) {
                // Sync runs first because loadLockSettings decides on polling from the synced size
                // of lockedApps. It creates and cancels the timers by lockTime, so that is read
                // before it.
                lockTime = prefs.getInt("lock_time", 0);
                syncAppLockStates();
                if (flag == 1) {
                    lockAllApps();
                }
                loadLockSettings();
                return null;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onCompleted() {
                // The only place dataLoaded becomes true, after the whole map step has returned.
                dataLoaded = true;
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged; dataLoaded stays false until a later load completes.
                Log.e("AppLockBootServiceTest", "onError: " + e);
            }

            @Override
            public void onNext(Object o) {
            }
        });
    }

    /**
     * load lock settings
     */
    private void loadLockSettings() {
        // Runs on the io thread after sync, so lockedApps.size() below is the freshly synced
        // count.
        lockEnabled = prefs.getBoolean("enable_app_lock", false);
        lockTime = prefs.getInt("lock_time", 0);
        unlockMode = UnlockModeManager.getInstance().getUnlockMode(appContext);

        Log.d("AppLockBootServiceTest", "loadShortData: mLockEnable:" + lockEnabled);
        // Polls only with lock enabled and at least one entry, and only while accessibility is
        // off; otherwise any running poller is stopped.
        if (lockEnabled && lockedApps.size() > 0) {
            if (!accessibilityEnabled && !isMonitorRunning()) {
                startMonitorThread();
            }
        } else {
            if (isMonitorRunning()) {
                stopMonitorThread();
            }
        }

    }

    /**
     * sync app lock state
     */
    private void syncAppLockStates() {
        //更新加锁状态
        for (String packageName : lockedApps.keySet()) {
            // Mark phase: every entry starts unmarked, and rows read below mark the ones that
            // still exist.
            lockedApps.get(packageName).setLocked(false);
        }
        Cursor cursor = appContext.getContentResolver().query(AppLockContract.CONTENT_URI, null, null, null, null);
        // A null cursor or zero rows marks nothing, so the sweep below empties lockedApps.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex("appname"));
                int state = cursor.getInt(cursor.getColumnIndex("state"));
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Both download packages are stored as documentsui; if rows exist for both with
                // state above 0, the first fills the entry and the second is skipped because it is
                // already marked.
                if (packageName.equals("com.android.providers.downloads.ui") || packageName.equals("com.android.providers.downloads")) {
                    packageName = "com.android.documentsui";
                }

                // Rows with state 0 are ignored and their entries are removed by the sweep.
                if (state > 0) {  //如果是加锁的状态
                    if (lockedApps.containsKey(packageName)) {
                        AppLockEntry entry = lockedApps.get(packageName);
                        // entries already refreshed in this pass are skipped
                        if (!entry.isLocked()) {
                            entry.setId(id);
                            entry.setPackageName(packageName);
                            entry.setState(state);
                            entry.setLocked(true);

                            if (lockTime > 0) {
                                // An existing task keeps its startTime, so a reload does not
                                // restart a running countdown; only a new task gets the current
                                // time.
                                if (entry.getTimerTask() == null) {
                                    entry.setStartTime(SystemClock.elapsedRealtime());
                                    LockTimerTask runnable = new LockTimerTask(packageName);
                                    entry.setTimerTask(runnable);
                                }
                            } else {
                                // With lockTime 0 any pending relock is removed and the task
                                // dropped.
                                entry.setStartTime(0);
                                handler.removeCallbacks(entry.getTimerTask());
                                entry.setTimerTask(null);
                            }
                        }
                    } else {
                        // New entries with a timeout get a task and start time here;
                        // restartLockTimers below posts them.
                        AppLockEntry entry = new AppLockEntry(id, packageName, state);
                        entry.setLocked(true);
                        if (lockTime > 0) {
                            entry.setStartTime(SystemClock.elapsedRealtime());
                            LockTimerTask runnable = new LockTimerTask(packageName);
                            entry.setTimerTask(runnable);
                        }
                        lockedApps.put(packageName, entry);
                    }

                }
            }
        }

        // Sweep phase: unmarked entries lose their pending timer and are removed, which the
        // concurrent map allows during iteration.
        for (String packageName : lockedApps.keySet()) {
            if (!lockedApps.get(packageName).isLocked()) {
                handler.removeCallbacks(lockedApps.get(packageName).getTimerTask());
                lockedApps.remove(packageName);
            }
        }

        // Posts every relock with its remaining time when a timeout is set, otherwise clears them
        // all.
        if (lockTime > 0) {
            restartLockTimers();
        } else {
            cancelLockTimers();
        }

        if (cursor != null) {
            cursor.close();
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Restarts through startService only when neither the shortcut in isServiceRunning nor its
        // service scan finds the service.
        if (!isServiceRunning(this,
                AppLockBootService.class.getName())) {
            restartService();
        }
    }

    private void restartService() {
        startService(new Intent(this, AppLockBootService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataLoaded = false;
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        stopMonitorThread();
        // Drops every pending relock task and any queued lock-screen message so none run after
        // destroy.
        handler.removeCallbacksAndMessages(null);

    }


    /**
     * Writes state 1 for every state-3 entry, first to its provider row addressed by CONTENT_URI
     * plus the row _id, then to the entry in memory.
     */
    private void lockAllApps() {
        ContentResolver resolver = appContext.getContentResolver();
        // No entries means nothing was ever locked, so no provider writes happen.
        if (lockedApps == null || lockedApps.isEmpty()) {//说明根本没加过锁
            return;
        }

        for (Map.Entry<String, AppLockEntry> entry : lockedApps.entrySet()) {
            AppLockEntry appLockEntry = entry.getValue();
            // Entries already in state 1 need no write.
            if (appLockEntry != null && appLockEntry.getState() == 3) {//加锁
                ContentValues values = new ContentValues();
                values.put("state", 1);
                Uri.Builder builder = AppLockContract.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, appLockEntry.getId());
                Log.d("AppLockBootServiceTest", "lockAllApps appname:" + appLockEntry.getPackageName());
                resolver.update(builder.build(), values, null, null);

                appLockEntry.setState(1);
            }
        }
    }

    /*
    * 当前没有在后台运行的加锁app
    * */
    private void lockSpecialApp(String appPckName) {//加锁单个app,参数表明要加锁的app
        // Called when a relock timer fires; if the app is still in front, the full timer is
        // re-armed instead of locking it under the user.
        String currentPkgName = ForegroundAppHelper.getForegroundPackage(appContext);
        if (appPckName.equals(currentPkgName)) {
            Log.d("AppLockBootServiceTest", "lockSpecialApp: current lock app is working, don't lock");
            startLockTimer(appPckName);
        } else {//当前没有在后台运行的加锁app
            Iterator<String> iter = lockedApps.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // Finds the fired package among the keys; only a state-3 entry is written back to
                // state 1, and the search stops at the first match.
                if (key.equals(appPckName)) {
                    ContentResolver resolver = appContext.getContentResolver();
                    AppLockEntry entry = lockedApps.get(key);
                    if (entry != null && entry.getState() == 3) {
                        ContentValues values = new ContentValues();
                        values.put("state", 1);
                        Uri.Builder builder = AppLockContract.CONTENT_URI.buildUpon();
                        ContentUris.appendId(builder, entry.getId());
                        Log.d("AppLockBootServiceTest", "lockSpecialApp appname:" + entry.getPackageName());
                        resolver.update(builder.build(), values, null, null);

                        entry.setState(1);
                    }
                    return;
                }
            }
        }
    }

    /**
     * One per package whose provider row has state above 0, plus the scratch mark used by sync and
     * the relock timer bookkeeping.
     */
    private class AppLockEntry {
        /**
         * Stays -1 until a provider row supplies its _id, which is appended to CONTENT_URI for
         * updates.
         */
        private int id = -1;
        private String packageName = null;
        /**
         * The code uses 1 for locked (lock screen shown) and 3 for unlocked and waiting to be
         * relocked.
         */
        private int state = 0;
        /**
         * Not the lock state: a mark set during syncAppLockStates to tell surviving entries from
         * stale ones.
         */
        private boolean locked = false;
        /**
         * elapsedRealtime when the current countdown began; 0 means none, and restartLockTimers
         * then waits the full period.
         */
        private long startTime = 0;
        private LockTimerTask timerTask;

        /**
         * 构造器
         *
         * @param id int
         * @param pkg String
         * @param state int
         */
        public AppLockEntry(int id, String pkg, int state) {
            this.id = id;
            this.packageName = pkg;
            this.state = state;
        }

        /**
         * @return int
         */
        public int getId() {
            return id;
        }

        /**
         * @param id int
         */
        public void setId(int id) {
            this.id = id;
        }

        /**
         * @return String
         */
        public String getPackageName() {
            return packageName;
        }

        /**
         * @param packageName String
         */
        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        /**
         * @return int
         */
        public int getState() {
            return state;
        }

        /**
         * @param state int
         */
        public void setState(int state) {
            this.state = state;
        }

        /**
         * @return boolean
         */
        public boolean isLocked() {
            return locked;
        }

        /**
         * @param locked boolean
         */
        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public LockTimerTask getTimerTask() {
            return timerTask;
        }

        public void setTimerTask(LockTimerTask timerTask) {
            this.timerTask = timerTask;
        }
    }

    /**
     * Created during field initialization, so its messages and posted timer tasks run on the
     * thread that built the service; only message 5 is acted on here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("AppLockBootServiceTest", "handleMessage: msg.what:" + msg.what);
            switch (msg.what) {
                case 5: // show the lock screen for a package

                    String pkgName = (String) msg.obj;

                    // Reverses the sync mapping so HideActivity receives the downloads UI package
                    // rather than documentsui.
                    if (pkgName.equals("com.android.documentsui")) {
                        pkgName = "com.android.providers.downloads.ui";
                    }

                    Intent activity = new Intent(appContext, HideActivity.class);
                    // NEW_TASK is required because the start comes from a service context;
                    // NO_ANIMATION shows the lock screen without a transition.
                    activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.putExtra("packagename", pkgName);
                    activity.putExtra("FROMWHAT", "FROMSERVICE");
                    appContext.startActivity(activity);

                    break;
            }
        }
    };

    private void showHideActivity(String packageName) {
        // Goes through the handler so the activity starts on the handler thread even when the
        // poller thread found the package.
        Message msg = handler.obtainMessage(5, packageName);
        handler.sendMessage(msg);
    }

    private void handleUnlockFeedback(int feedback) {
        // Code 2 marks the current package as state 3 and starts its relock timer; 3 and 99 send
        // broadcasts; 0, 1 and 11 manage message 7; other values are ignored.
        switch (feedback) {
            case 0:
            case 1:
                handler.removeMessages(7);
                // Removing first leaves only one message 7 pending, one second after the latest
                // feedback.
                handler.sendEmptyMessageDelayed(7,
                        1000L);
                break;
            case 2:
                setLockState(3);
                handler.sendEmptyMessageDelayed(6, 300);
                break;
            case 11:
                handler.removeMessages(7);
                break;
            case 3:
                appContext.sendBroadcast(new Intent("password_incorrect"));
                break;
            case 99:
                appContext.sendBroadcast(new Intent("ACTION_EXIT_APP_UNLOCK"));
                break;
        }
    }

    private void setLockState(int state) {
        // Applies only to currentLockPackage; with lockTime 0 the entry stays in state 3 until
        // screen-off moves it back to state 1.
        if (currentLockPackage != null && lockedApps != null && !lockedApps.isEmpty()) {
            AppLockEntry appLockEntry = lockedApps.get(currentLockPackage);
            // A reload may have removed the entry since its lock screen opened.
            if (appLockEntry == null) {
                return;
            }
            appLockEntry.setState(state);
            if (lockTime > 0) {
                startLockTimer(currentLockPackage);
            }
        }

    }

}
