package com.alsatec.privatesystem.applock.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.data.AppLockContract;
import com.alsatec.privatesystem.applock.service.UnlockModeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app-lock list, used as a new user would, with launcher apps installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AppLockActivityTest {
    private Application app;
    private ActivityController<AppLockActivity> controller;
    private AppLockActivity activity;

    @Before
    public void installApps() {
        app = RuntimeEnvironment.getApplication();
        String[][] apps = {{"com.example.bank", "Bank"}, {"com.example.mail", "Mail"},
                {"com.example.camera", "Camera"}, {"com.example.notes", "Notes"}, {"com.example.zoo", "Zoo"},
                {"com.example.app", "app"}, {"com.android.settings", "Settings"},
                {"com.android.deskclock", "Clock"}, {"com.example.launcher", "Launcher"},
                {"com.alsatec.plugin.children", "Plugin"}};
        for (String[] a : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = a[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = a[0];
            info.applicationInfo.nonLocalizedLabel = a[1];
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName main = new ComponentName(a[0], a[0] + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            if (a[0].equals("com.example.launcher")) {
                filter.addCategory(Intent.CATEGORY_HOME);
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    private void addRow(String pkg, int state, int priority) {
        ContentValues values = new ContentValues();
        values.put("appname", pkg);
        values.put("state", state);
        values.put("priority", priority);
        app.getContentResolver().insert(AppLockContract.CONTENT_URI, values);
    }

    private int stateOf(String pkg) {
        Cursor c = app.getContentResolver().query(AppLockContract.CONTENT_URI, null, "appname=?", new String[]{pkg}, null);
        int state = c.moveToFirst() ? c.getInt(c.getColumnIndex("state")) : -1;
        c.close();
        return state;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("AppLockPrefs", Context.MODE_PRIVATE);
    }

    private void grantUsageAccess() {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.mail").setFirstTimeStamp(1000).setLastTimeStamp(2000).build());
    }

    /** Opens the list as UnlockActivity does and waits for the background load. */
    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(AppLockActivity.class,
                new Intent(app, AppLockActivity.class)).setup();
        activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.applock_list);
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.applock_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the toolbar menu and taps its item at the given index; returns the menu's size. */
    private int tapMenuItem(int index) throws Exception {
        click(R.id.toolbar_take_media);
        ListView menu = null;
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            ListView found = findList(wm.getRootView(name));
            if (found != null) {
                menu = found;
            }
        }
        int count = menu.getAdapter().getCount();
        menu.performItemClick(menu.getChildAt(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsLaunchableAppsFilteredAndSorted() throws Exception {
        addRow("com.example.mail", 1, 0);
        addRow("com.example.bank", 1, 2);
        addRow("com.example.camera", 0, 5);
        addRow("com.example.zoo", 0, 0);
        open();
        // Locked first (higher priority first among them), then open count, then case-sensitive label;
        // settings, deskclock, the home app, the plugin and the app itself are left out.
        List<String> labels = new ArrayList<String>();
        List<String> status = new ArrayList<String>();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.applock_list);
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            labels.add(text(row(i), R.id.title));
            status.add(text(row(i), R.id.subtitle));
        }
        assertEquals(Arrays.asList("Bank", "Mail", "Camera", "Notes", "Zoo", "app"), labels);
        String locked = activity.getString(R.string.app_lock_opened);
        String unopened = activity.getString(R.string.app_lock_unopen);
        assertEquals(Arrays.asList(locked, locked, activity.getString(R.string.app_lock_recommend_open),
                unopened, unopened, unopened), status);
    }

    @Test
    public void tappingRowsLocksAndUnlocksThem() throws Exception {
        addRow("com.example.mail", 1, 0);
        open();
        row(3).performClick(); // Notes, no row yet
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stateOf("com.example.notes"));
        assertEquals(activity.getString(R.string.app_lock_opened), text(row(3), R.id.subtitle));
        row(0).findViewById(R.id.app_lock_switch).performClick(); // Mail, locked
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stateOf("com.example.mail"));
        assertEquals(activity.getString(R.string.app_lock_unopen), text(row(0), R.id.subtitle));
    }

    @Test
    public void protectionButtonBranches() throws Exception {
        // No locked app: a toast only; closing with the lock off starts no service.
        open();
        click(R.id.open_protection);
        assertEquals(activity.getString(R.string.not_pro_click_msg), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStartedService());

        // No usage access: the usage-access dialog, and the web page.
        addRow("com.example.mail", 1, 0);
        open();
        click(R.id.open_protection);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_tips), shadowOf(dialog).getMessage());
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean("enable_app_lock", false));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Password flow: UnlockActivity in enter_mode 6, whose RESULT_OK turns the lock on.
        grantUsageAccess();
        UnlockModeManager.getInstance().setUnlockMode(app, 1);
        open();
        click(R.id.open_protection);
        org.robolectric.shadows.ShadowActivity.IntentForResult unlock = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UnlockActivity.class.getName(), unlock.intent.getComponent().getClassName());
        assertEquals(6, unlock.intent.getIntExtra("enter_mode", 0));
        assertFalse(prefs().getBoolean("enable_app_lock", false));
        shadowOf(activity).receiveResult(unlock.intent, Activity.RESULT_OK, null);
        assertTrue(prefs().getBoolean("enable_app_lock", false));

        // Fingerprint mode (2 or more): the lock goes on at once and the button hides.
        prefs().edit().clear().commit();
        UnlockModeManager.getInstance().setUnlockMode(app, 6);
        open();
        click(R.id.open_protection);
        assertTrue(prefs().getBoolean("enable_app_lock", false));
        assertEquals(View.GONE, activity.findViewById(R.id.open_protection).getVisibility());

        // Password already asked for (need_lock_ui): lock on, screen closes with RESULT_OK and the
        // closing screen starts the lock service.
        prefs().edit().clear().commit();
        app.getSharedPreferences("PrivateSystemPrefs", Context.MODE_PRIVATE).edit().putBoolean("need_lock_ui", true).commit();
        open();
        click(R.id.open_protection);
        assertTrue(prefs().getBoolean("enable_app_lock", false));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        while (shadowOf(app).getNextStartedService() != null) {
        }
        controller.pause().stop().destroy();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.alsatec.privatesystem.APP_LOCK_BOOT_SERVICE", service.getAction());
        assertEquals(app.getPackageName(), service.getPackage());
    }

    @Test
    public void lockTimeMenuAndPowerSaving() throws Exception {
        open();
        assertEquals(1, tapMenuItem(0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(3);
        assertEquals(15, prefs().getInt("lock_time", -1));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(15, service.getIntExtra("latertime", 0));
        assertEquals(activity.getString(R.string.lock_time_toast2, 15), ShadowToast.getTextOfLatestToast());
        tapMenuItem(0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(3, prefs().getInt("lock_time", -1));
        assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("latertime", 0));
        tapMenuItem(0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, prefs().getInt("lock_time", -1));
        assertNull(shadowOf(app).getNextStartedService());

        // Lock on and accessibility off: the menu also offers power saving.
        prefs().edit().putBoolean("enable_app_lock", true).commit();
        open();
        assertEquals(2, tapMenuItem(1));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.applock_power_saving_tips), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void giftBoxOpensWebPage() throws Exception {
        open();
        click(R.id.toolbar_take_gift);
        View box = activity.findViewById(R.id.giftbox_layout);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(View.GONE, box.getVisibility());
        Robolectric.buildActivity(WebActivity.class, web).setup();
    }
}
