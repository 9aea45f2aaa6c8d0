/*
 * Lists the device's launcher apps so the user can mark each one as locked, and saves those marks
 * as rows of the AppLockContract content provider. onCreate first sets up the views and reads the
 * preferences. It then has loadAll, on an io thread, rebuild lockRecords from the provider, gather
 * home-screen packages and build the sorted appInfos. The main thread then hands appInfos to the
 * adapter. Each toggle goes through requestLockChange and uiHandler to applyLockChange, which
 * writes the row and adjusts protectedCount. The protection button turns the lock on only after
 * usage access and the unlock setup pass; while the lock is on, pressing home or destroying the
 * screen starts the lock service.
 */
package com.alsatec.privatesystem.applock.ui;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.data.AppInfo;
import com.alsatec.privatesystem.applock.data.AppLockContract;
import com.alsatec.privatesystem.applock.service.UnlockModeManager;
import com.alsatec.privatesystem.gift.LockStore;
import com.alsatec.tools_privacyspacy.BaseActivity;
import com.alsatec.tools_privacyspacy.animation.recyclerview.SlideAlphaInRightAnimator;
import com.alsatec.tools_privacyspacy.animation.scroll.ScrollEffects;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;
import com.alsatec.tools_privacyspacy.widget.CheckController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AppLockActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Cached copy of one provider row, keyed in lockRecords by package name; loadLauncherApps
     * treats any state above 0 as locked.
     */
    private class LockRecord {
        private int priority = 0;
        private long id;
        private int state;

        public LockRecord(long id, int state, int priority) {
            this.id = id;
            this.state = state;
            this.priority = priority;
        }

        /**
         * Sets priority to 0; applyLockChange uses this form when it replaces a cached record
         * after a toggle.
         */
        public LockRecord(long id, int state) {
            this(id, state, 0);
        }

        public long getId() {
            return id;
        }

        public int getState() {
            return state;
        }

        public int getPriority() {
            return priority;
        }

    }

    /**
     * Carries one toggle from requestLockChange, as the payload of uiHandler message 2, to
     * applyLockChange; position is an index into appInfos.
     */
    private class LockRequest {
        private int position;
        private boolean locked;

        public LockRequest(int position, boolean locked) {
            this.position = position;
            this.locked = locked;
        }

        public int getPosition() {
            return position;
        }

        public boolean isLocked() {
            return locked;
        }

    }

    public class AppComparator implements Comparator {
        public int compare(Object item1, Object item2) {
            AppInfo info1 = (AppInfo) item1;
            AppInfo info2 = (AppInfo) item2;
            return compareApps(info1, info2);
        }

        /**
         * Locked apps sort first, then higher priority, then label in ascending order. Example:
         * locked A (priority 0) against unlocked B (priority 5) gives 0 - 1 = -1, so A comes first
         * even though B's priority is higher.
         */
        public final int compareApps(AppInfo info1, AppInfo info2) {
            int compareIndex = (info2.isLocked() ? 1 : 0) - (info1.isLocked() ? 1 : 0);

            if (compareIndex == 0) {
                if (info2.getPriority() - info1.getPriority() == 0) {
                    // String.compareTo works on char values, so the order is case-sensitive; "Zoo"
                    // sorts before "apple".
                    compareIndex = info1.getLabel().compareTo(info2.getLabel());
                } else {
                    compareIndex = info2.getPriority() - info1.getPriority();
                }
            }

            return compareIndex;
        }

    }

    private Context context;
    private ContentResolver resolver;
    private boolean lockEnabled;
    private ImageView takeMediaButton;
    private ImageView giftButton;
    private ImageView giftBoxView;
    /**
     * Four dialog labels built in initViews; option i matches case i of lockTimeListener.
     */
    private List<String> lockTimeOptions = new ArrayList<String>();

    /**
     * The dialog only ever writes 0, 1, 3 or 15. loadPreferences may read back any stored int, and
     * createLockTimeDialog shows an unknown value as option 0.
     */
    private int lockTime = 0;

    private CheckController loadingDialog;

    /**
     * Unlock mode read from UnlockModeManager; isProtectionActive enables the lock directly when
     * it is 2 or higher.
     */
    private int protectionLevel;
    protected View rootView;
    /**
     * Cleared and refilled on the io thread by loadAll, then updated on the main thread by
     * applyLockChange.
     */
    private Map<String, LockRecord> lockRecords = new HashMap<String, LockRecord>();
    /**
     * Packages that loadLauncherApps always leaves out of the list. clearData does not touch this
     * list.
     */
    private List<String> excludedPackages = Arrays.asList("com.android.settings",
            "com.android.deskclock");
    /**
     * Packages that answer the home intent; loadLauncherApps leaves them out of the list.
     */
    private ArrayList<String> homePackages = new ArrayList<String>();
    private ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
    /**
     * Number of locked list entries. The protection button refuses to act while it is 0.
     */
    private int protectedCount = 0;
    private Button protectionButton;
    private RecyclerView appList;
    private AppLockReListAdapter appAdapter;

    /**
     * Turns the chosen option index into a lockTime value, commits it, closes the dialog and
     * applies it. Example: option 2 sets lockTime to 3, which startLaterLockService passes on as
     * latertime 3.
     */
    final DialogInterface.OnClickListener lockTimeListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    lockTime = 0;
                    break;

                case 1:
                    lockTime = 1;
                    break;

                case 2:
                    lockTime = 3;
                    break;

                case 3:
                    lockTime = 15;
                    break;

                default:
                    lockTime = 0;
            }
            SharedPreferences prefs = getSharedPreferences("AppLockPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lock_time", lockTime);
            // commit writes synchronously, so the value is stored before startLaterLockService
            // runs.
            editor.commit();
            dialog.dismiss();
            startLaterLockService();
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so every
     * case runs on the main thread. Case 1 hides the loading indicator, case 2 applies a
     * LockRequest, and case 3 re-checks usage access.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null && loadingDialog.isChecked()) {
                        loadingDialog.hide();
                    }
                    return;
                case 2:
                    applyLockChange((LockRequest) msg.obj);
                    return;
                case 3:
                    checkUsagePermission();
                    return;
            }
        }
    };

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS and reacts only when its "reason" extra is
     * "homekey". startLockService does nothing unless lockEnabled is set.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("AppLockActivity", "onReceive: " + action);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    startLockService();
                }
            }
        }
    };

    /**
     * context and resolver must be assigned before initViews and loadAppsAsync, because the
     * background load reads both. loadPreferences must run before the final check, because that
     * check depends on lockEnabled. onDestroy unregisters the receiver that is registered here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appmanager_applock_activity);
        context = this;
        this.resolver = context.getContentResolver();
        initViews();
        loadPreferences();
        loadAppsAsync();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, filter);
        // When the lock is already on, the user is prompted again if usage access has been
        // withdrawn.
        if (lockEnabled)
            checkUsagePermission();
    }

    /**
     * Infers the usage-access grant from a query over everything since time 0. An empty or null
     * result counts as no permission, even on a device that simply has no usage history yet.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasUsageStatsPermission() {
        long now = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, now);
        return (usageStatsList != null && !usageStatsList.isEmpty());
    }

    /**
     * Below Lollipop this always returns true. Otherwise, when access is missing, it shows the
     * dialog and returns false at once. "Permit" opens the usage-access settings with request code
     * 1, which onActivityResult handles. "Cancel" finishes the activity.
     */
    private boolean checkUsagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean hasPerm = hasUsageStatsPermission();
            if (!hasPerm) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.permission_tips)
                        .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                startActivityForResult(intent, 1);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity) context).finish();
                            }
                        })
                        .create().show();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when any enabled accessibility service id starts with this app's package name.
     * When no service is enabled at all, it falls back to the "enable_accessibility" preference,
     * which defaults to false. If the lookup throws before either branch assigns a value, the
     * result stays true.
     */
    private boolean isAccessibilityEnabled() {
        boolean accessEnable = true;
        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);

            List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            if (accessibilityServices.isEmpty()) {
                Log.d("AppLockActivity", "isAccessibilityEnabled: hasNext empty");
                SharedPreferences prefs = context.getSharedPreferences("AppLockPrefs",
                        MODE_PRIVATE);
                accessEnable = prefs.getBoolean("enable_accessibility", false);
            } else {
                accessEnable = false;
                for (AccessibilityServiceInfo info : accessibilityServices) {
                    if (info.getId().startsWith(context.getPackageName())) {
                        accessEnable = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        Log.d("AppLockActivity", "isAccessibilityEnabled: accessEnable:" + accessEnable);
        return accessEnable;
    }

    /**
     * OK opens the system accessibility settings and cancel only closes the dialog. The method
     * always returns false, and its caller ignores the value.
     */
    private boolean showPowerSavingDialog() {
        new AlertDialog.Builder(context).setTitle(R.string.applock_power_saving)
                .setMessage(R.string.applock_power_saving_tips)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();

        return false;
    }

    /**
     * The visibility is refreshed here because onActivityResult may have set lockEnabled, and
     * onResume runs after it.
     */
    public void onResume() {
        super.onResume();
        updateButtonVisibility();
    }

    public void onPause() {
        super.onPause();
    }

    private void loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("AppLockPrefs",
                MODE_PRIVATE);
        this.lockEnabled = prefs.getBoolean("enable_app_lock", false);
        this.lockTime = prefs.getInt("lock_time", 0);
        this.protectionLevel = UnlockModeManager.getInstance().getUnlockMode(context);
    }

    /**
     * The protection button is hidden while the lock is on and shown while it is off.
     */
    private void updateButtonVisibility() {
        if (this.lockEnabled)
            this.protectionButton.setVisibility(View.GONE);
        else
            this.protectionButton.setVisibility(Button.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Sets RESULT_OK before super finishes the activity, so the caller receives it.
     */
    public void onBackPressed() {
        setResultOk();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_protection:
                // Once the lock is on, the protection button does nothing.
                if (!lockEnabled) {
                    // At least one app must be marked locked; otherwise a toast is shown and
                    // nothing else happens.
                    if (protectedCount > 0) {
                        boolean result = checkUsagePermission();
                        // When usage access is missing, the permission dialog from
                        // checkUsagePermission is up and the LockStore page is opened as well;
                        // onActivityResult picks up again after the settings screen.
                        if (!result) {
                            LockStore.openWebPage(getApplicationContext());
                            return;
                        }
                        // isProtectionActive may start UnlockActivity, or enable the lock without
                        // returning true. The screen closes here only when it returns true.
                        if (isProtectionActive()) {
                            enableAppLock();
                            onBackPressed();
                        }
                    } else {
                        Toast.makeText(context, R.string.not_pro_click_msg, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }
                return;
            case R.id.toolbar_title:
                setResultOk();
                this.finish();
                return;
            case R.id.toolbar_take_media:
                showMoreMenu();
                return;
            case R.id.toolbar_take_gift:
                playGiftAnimation();
                return;
            default:
                return;
        }
    }

    /**
     * Plays the box-opening animation, then after 1000 ms opens the LockStore page and hides the
     * box view.
     */
    private void playGiftAnimation() {
        startGiftAnimation(giftBoxView, R.drawable.anim_open_giftbox);
        giftBoxView.postDelayed(new Runnable() {

            @Override
            public void run() {
                LockStore.openWebPage(AppLockActivity.this);
                giftBoxView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Request 1 returns from the usage-access settings, so permission is checked again before
     * protection. Request 2 returns from UnlockActivity, and the lock is turned on only on
     * RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean result = hasUsageStatsPermission();
                    if (result && isProtectionActive()) {
                        enableAppLock();
                    }
                }
                return;
            case 2:
                if (resultCode == RESULT_OK)
                    enableAppLock();
        }
    }

    /**
     * Returns the getNeedLockUi flag as it was read. When that flag is false and protectionLevel
     * is 2 or more, the lock is enabled and the button hidden, yet the method still returns false.
     * Example: at level 2 with the flag false, the lock turns on but onClick does not close the
     * screen.
     */
    private boolean isProtectionActive() {
        boolean isActive = ForegroundAppHelper.getNeedLockUi(context);

        if (!isActive) {
            if (protectionLevel >= 2) {
                enableAppLock();
                ForegroundAppHelper.setPasswordFingerLock(context, true);
                protectionButton.setVisibility(View.GONE);
            } else {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(context, UnlockActivity.class));
                // UnlockActivity is started with enter_mode 6 and request code 2; its result comes
                // back through onActivityResult.
                intent.putExtra("enter_mode", 6);
                ((Activity) context).startActivityForResult(intent, 2);
            }
        }
        return isActive;
    }

    /**
     * Saves "enable_app_lock" synchronously and mirrors it in lockEnabled. This method does not
     * change the button's visibility.
     */
    private void enableAppLock() {
        SharedPreferences prefs = getSharedPreferences("AppLockPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enable_app_lock", true);
        editor.commit();
        this.lockEnabled = true;
    }

    private void setResultOk() {
        this.setResult(RESULT_OK);
    }

    private void showMoreMenu() {
        PopupMenu popup = new PopupMenu(context, takeMediaButton);
        // The options menu that contains the power-saving entry is inflated only while the lock is
        // on and isAccessibilityEnabled returns false.
        if (lockEnabled && !isAccessibilityEnabled()) {
            popup.inflate(R.menu.lockactivity_more_options);
        } else {
            popup.inflate(R.menu.lockactivity_options);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_set_lock_time:
                        Dialog dialog = createLockTimeDialog();
                        dialog.show();
                        break;
                    case R.id.menu_power_save_mode:
                        showPowerSavingDialog();
                        break;
                    default:
                        break;
                }
                // Returns false from both menu actions after handling them.
                return false;
            }
        });
        popup.show();
    }

    public void onStart() {
        super.onStart();
        invalidateOptionsMenu();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Clears the cached lists and unregisters the receiver that onCreate registered. It then
     * starts the lock service if the lock is on, so leaving this screen hands control to that
     * service.
     */
    public void onDestroy() {
        this.clearData();
        unregisterReceiver(homeKeyReceiver);
        startLockService();
        super.onDestroy();
    }

    /**
     * Runs on the io thread inside loadAll and on the main thread in onDestroy. Resetting
     * protectedCount stops a reload from counting the same locked apps twice.
     */
    private void clearData() {
        if (this.lockRecords != null)
            this.lockRecords.clear();
        if (this.appInfos != null)
            this.appInfos.clear();
        if (this.homePackages != null)
            this.homePackages.clear();
        this.protectedCount = 0;
    }

    /**
     * 异步方式加载
     */
    private void loadAppsAsync() {
        // Emits a single item, so loadAll runs once on an io thread. onCompleted then runs on the
        // main thread to fill the list. onError is empty, so after a failure the list stays
        // unfilled and the loading indicator is left as it was.
        Observable.just("startload").subscribeOn(Schedulers.io())
                .map(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return loadAll((String) o);
                    }

                    // The order matters. lockRecords and homePackages must be filled before
                    // loadLauncherApps, which reads the first for lock state and the second for
                    // exclusions. clearData runs first so a reload starts empty.
                    public Object loadAll(String s) {
                        clearData();
                        loadLockRecords();
                        loadHomePackages();
                        loadLauncherApps();
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                        // 数据加载完成
                        refreshList(true);
                        // The indicator is hidden only when CheckController reports isChecked();
                        // initViews created it with setChecked(false).
                        if (loadingDialog != null && loadingDialog.isChecked()) {
                            loadingDialog.hide();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }

    /**
     * The resource must be an AnimationDrawable, or the cast throws ClassCastException.
     */
    private void startGiftAnimation(ImageView giftView, int rid) {
        giftView.setVisibility(View.VISIBLE);
        AnimationDrawable ad = (AnimationDrawable) getResources().getDrawable(
                rid);
        giftView.setBackgroundDrawable(ad);
        ad.start();
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setOnClickListener(this);
        takeMediaButton = (ImageView) findViewById(R.id.toolbar_take_media);
        takeMediaButton.setOnClickListener(this);
        giftButton = (ImageView) findViewById(R.id.toolbar_take_gift);
        giftButton.setOnClickListener(this);
        startGiftAnimation(giftButton, R.drawable.anim_giftbox);
        giftBoxView = (ImageView)findViewById(R.id.giftbox_layout);
        rootView = findViewById(R.id.applock_root_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        appList = (RecyclerView) findViewById(R.id.applock_list);
        appList.setLayoutManager(layoutManager);
        appAdapter = new AppLockReListAdapter(this);
        appList.setAdapter(appAdapter);
        appList.setItemAnimator(new SlideAlphaInRightAnimator(new DecelerateInterpolator()));
        ScrollEffects.setUp(appList, 0);


        this.protectionButton = (Button) this.findViewById(R.id.open_protection);
        this.protectionButton.setOnClickListener(this);

        loadingDialog = new CheckController(this);
        loadingDialog.setChecked(false);
        loadingDialog.show();
        // Adds the labels in the order 0, 1, 3, 15, so list index i matches case i in
        // lockTimeListener and createLockTimeDialog.
        this.lockTimeOptions.clear();
        this.lockTimeOptions
                .add(this.getResources().getString(R.string.applock_time_set1));
        this.lockTimeOptions.add(this.getResources().getString(
                R.string.applock_time_set2,
                1));
        this.lockTimeOptions.add(this.getResources().getString(
                R.string.applock_time_set2,
                3));
        this.lockTimeOptions.add(this.getResources().getString(
                R.string.applock_time_set2,
                15));
    }

    /**
     * 更新列表数据
     * 
     * @param withAnim 是否需要动画效果
     */
    private void refreshList(boolean withAnim) {
        if (appInfos != null && !appInfos.isEmpty()) {
            if (withAnim) {
                int oldCount = appAdapter.getItemCount();
                int newCount = appInfos.size();
                appAdapter.setItems(appInfos);
                notifyRangeChanged(oldCount, newCount);
            } else {
                appAdapter.setItems(new ArrayList<AppInfo>());
                appAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Example: going from 0 to 40 items notifies 40 insertions at 0. Going from 40 to 35 only
     * notifies a change over items 0 to 34, with no removal. A new count of 0 sends nothing.
     */
    private void notifyRangeChanged(int oldCount, int newCount) {
        if (newCount > 0) {
            if (oldCount < newCount) {
                appAdapter.notifyItemRangeInserted(0, newCount - oldCount);
            } else {
                appAdapter.notifyItemRangeChanged(0, newCount);
            }
        }
    }

    /**
     * Reads every lock row into lockRecords. If two rows share an appname, the later row wins. _id
     * is read with getInt and widened to long.
     */
    private void loadLockRecords() {
        Cursor cursor = resolver.query(AppLockContract.CONTENT_URI, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                long id = cursor.getInt(cursor.getColumnIndex("_id"));
                String appname = cursor.getString(cursor.getColumnIndex("appname"));
                int state = cursor.getInt(cursor.getColumnIndex("state"));
                int priority = cursor.getInt(cursor.getColumnIndex("priority"));
                this.lockRecords.put(appname, new LockRecord(id, state, priority));
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Collects every package that resolves the home intent, so launchers are not offered for
     * locking.
     */
    private void loadHomePackages() {
        PackageManager manager = context.getPackageManager();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> informationList = manager.queryIntentActivities(homeIntent, 0);
        if (informationList != null && !informationList.isEmpty())
            for (ResolveInfo info : informationList)
                this.homePackages.add(info.activityInfo.packageName);
    }

    /**
     * Builds one AppInfo per launcher activity, so a package with two launcher activities appears
     * twice and is counted twice in protectedCount. The app itself, packages in excludedPackages,
     * home packages and any package starting with "com.alsatec.plugin" are skipped. The list is
     * sorted with AppComparator at the end.
     */
    private void loadLauncherApps() {
        PackageManager manager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appInfoList = manager.queryIntentActivities(mainIntent, 0);
        if (appInfoList == null || appInfoList.isEmpty())
            return;
        for (ResolveInfo element : appInfoList) {
            String packageName = element.activityInfo.packageName;
            if (packageName == null || excludedPackages.contains(packageName)
                    || homePackages.contains(packageName)
                    || packageName.startsWith("com.alsatec.plugin")
                    || packageName.equals(context.getPackageName()))
                continue;

            AppInfo info = new AppInfo();
            info.setPackageName(packageName);
            info.setLabel(element.loadLabel(manager).toString());
            info.setIcon(element.loadIcon(manager));

            // An app with no provider row gets id -1, state 0 (unlocked) and priority 0.
            long id = -1l;
            int state = 0;
            int priority = 0;
            if (lockRecords.containsKey(packageName)) {
                state = lockRecords.get(packageName).getState();
                id = lockRecords.get(packageName).getId();
                priority = lockRecords.get(packageName).getPriority();
            }

            info.setLocked(state > 0);
            info.setId(id);
            info.setPriority(priority);
            if (state > 0) {
                protectedCount += 1;
            }
            appInfos.add(info);
        }
        Collections.sort(appInfos, new AppComparator());
    }

    /**
     * Updates the state of the row whose appname matches, or inserts a new row with appname and
     * state. It returns that row's id either way, and never writes priority.
     */
    private long saveLockState(String packageName, int state) {
        String where = "appname=?";
        Cursor cursor = resolver.query(AppLockContract.CONTENT_URI, null, where,
                new String[]{packageName}, null);
        long result = 0l;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            long id = cursor.getInt(cursor.getColumnIndex("_id"));
            ContentValues values = new ContentValues();
            values.put("state", state);
            Uri updateUri = ContentUris.withAppendedId(AppLockContract.CONTENT_URI, id);
            resolver.update(updateUri, values, null, null);
            result = id;
        } else {
            ContentValues values = new ContentValues();
            values.put("state", state);
            values.put("appname", packageName);
            Uri uri = resolver.insert(AppLockContract.CONTENT_URI, values);
            result = ContentUris.parseId(uri);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Must run on the main thread, where uiHandler delivers it. protectedCount moves by one in the
     * requested direction, without checking the previous state. The entry at the given position is
     * already updated before the loop, so isListChanged becomes true only when another entry has
     * the same package, such as an app with two launcher activities; only then is the whole list
     * redrawn.
     */
    private void applyLockChange(LockRequest request) {
        if (request != null) {
            AppInfo appInfo = appInfos.get(request.getPosition());
            appInfo.setLocked(request.isLocked());
            long id = saveLockState(appInfo.getPackageName(), request.isLocked() ? 1 : 0);
            lockRecords.put(appInfo.getPackageName(),
                    new LockRecord(id, request.isLocked() ? 1 : 0));
            if (request.isLocked()) {
                protectedCount += 1;
            } else {
                protectedCount -= 1;
            }
            if (appAdapter != null) {
                boolean isListChanged = false;
                for (int index = 0; index < appInfos.size(); index++) {
                    if (appInfos.get(index).getPackageName()
                            .equals(appInfo.getPackageName())) {
                        if (appInfos.get(index).isLocked() != appInfo.isLocked()) {
                            appInfos.get(index).setLocked(appInfo.isLocked());
                            isListChanged = true;
                        }
                    }
                }
                if (isListChanged) {
                    appAdapter.setItems(appInfos);
                    appAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removing any pending message 2 first means that of several quick toggles posted before the
     * looper runs, only the last one is applied.
     */
    public void requestLockChange(final int position, final boolean isLocked) {
        uiHandler.removeMessages(2);
        Message msg = uiHandler.obtainMessage(2);
        LockRequest request = new LockRequest(position, isLocked);
        msg.obj = request;
        uiHandler.sendMessage(msg);
    }

    /**
     * Maps lockTime back to its option index, the reverse of lockTimeListener. Example: 15 selects
     * option 3, and any unknown value selects option 0.
     */
    private Dialog createLockTimeDialog() {
        int checkedItem = 0;
        switch (lockTime) {
            case 0:
                checkedItem = 0;
                break;

            case 1:
                checkedItem = 1;
                break;

            case 3:
                checkedItem = 2;
                break;

            case 15:
                checkedItem = 3;
                break;

            default:
                checkedItem = 0;
        }
        final String[] options = new String[lockTimeOptions.size()];
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.menu_set_lock_time)
                .setSingleChoiceItems(lockTimeOptions.toArray(options), checkedItem,
                        lockTimeListener)
                .create();
        return dialog;
    }

    /**
     * A lockTime of 0 only shows a toast. Any other value shows it in a toast and starts the lock
     * service with "latertime" set to that value.
     */
    private void startLaterLockService() {
        if (lockTime == 0) {
            Toast.makeText(context,
                    this.getResources().getString(R.string.lock_time_toast1),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, this.getResources().getString(
                    R.string.lock_time_toast2, lockTime), Toast.LENGTH_SHORT)
                    .show();
            Log.d("AppLockActivity", "AppLockActivity startLaterLockService");
            Intent laterLockIntent = new Intent();
            laterLockIntent
                    .setAction("com.alsatec.privatesystem.APP_LOCK_BOOT_SERVICE");
            laterLockIntent.setPackage(context.getPackageName());
            laterLockIntent.putExtra("latertime", lockTime);
            laterLockIntent.putExtra("packagename", "applock");
            laterLockIntent.putExtra("isfromboot", false);
            startService(laterLockIntent);
        }
    }

    /**
     * Does nothing while the lock is off. setPackage limits the action to a service inside this
     * app.
     */
    private void startLockService() {
        if (this.lockEnabled) {
            Intent intent = new Intent();
            intent.setAction("com.alsatec.privatesystem.APP_LOCK_BOOT_SERVICE");
            intent.setPackage(context.getPackageName());
            intent.putExtra("packagename", "applock");
            intent.putExtra("isfromboot", false);
            context.startService(intent);
        }
    }

}
