/*
 * Hosts the unlock screen in R.id.unlock_content. Enter modes 9 and 10 start with
 * SecurityFragment; otherwise the stored unlock mode picks the pattern or digit fragment. A
 * receiver closes the screen on the home key, the recent-apps key or screen-off. The back key goes
 * to a registered SecurityFragment or leaves the lock screens. Fragments reach back through
 * replaceFragment, setBackHandler and the app icon and label getters.
 */
package com.alsatec.privatesystem.applock.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.pattern.DataSource;
import com.alsatec.privatesystem.applock.pattern.PatternFragment;
import com.alsatec.privatesystem.applock.service.UnlockModeManager;
import com.alsatec.privatesystem.gift.BackgroundHelper;
import com.alsatec.privatesystem.gift.LockStore;
import com.alsatec.tools_privacyspacy.BaseActivity;
import com.alsatec.tools_privacyspacy.utils.ActivityCollector;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;

public class UnlockActivity extends BaseActivity {

    /**
     * Read from the launching intent and refreshed by onNewIntent; 9 and 10 open SecurityFragment,
     * 3 sends back to the home screen.
     */
    private int enterMode = 0;

    private boolean retrievePassword;
    private IntentFilter intentFilter;
    /**
     * Set by SecurityFragment when it creates its view; onBackPressed checks it before falling
     * back to closing the lock screens.
     */
    private BackHandler backHandler;
    private int unlockMode = 0;
    private String appLabel;
    private Drawable appIcon;

    static {
        // Lets vector drawable resources be used outside AppCompat's own widgets.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // Only the home and recent-apps reasons close the screen; other system-dialog
                // closes, or a missing reason, are ignored.
                if (reason != null
                        && (reason.equals("homekey") || reason.equals("recentapps"))) {
                    finish();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                finish();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null intent leaves enterMode at 0 and retrievePassword false.
        Intent intent = getIntent();
        if (intent != null) {
            enterMode = intent.getIntExtra("enter_mode", 0);
            retrievePassword = intent.getBooleanExtra("retrieve_password", false);

            String packageName = intent.getStringExtra("");
            String action = intent.getStringExtra("");

            if (!TextUtils.isEmpty(packageName)
                    && !TextUtils.isEmpty(action)
                    && !packageName.equals(getPackageName())) {
                if (action.equals("")) {
                    LockStore.upsertAppState(getApplicationContext(), packageName, 1);
                } else if (action.equals("")) {
                    LockStore.upsertAppState(getApplicationContext(), packageName, 0);
                }
            }
        }

        Window window = getWindow();
        // Must run before setContentView, or the window rejects the feature request.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and newer, content is laid out behind transparent status and navigation
            // bars; KitKat only gets a translucent status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_unlock);
        isUnlockScreen = true;
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // Registered here and unregistered in onDestroy, so the screen closes on the home key or
        // screen-off while it exists.
        registerReceiver(closeReceiver, intentFilter);

        // The security fragment takes the place of the unlock fragment only in enter modes 9 and
        // 10.
        if (!startSecurityIfNeeded()) {
            startUnlockFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls in line with the new extras.
        setIntent(intent);
        enterMode = intent.getIntExtra("enter_mode", 0);
        retrievePassword = intent.getBooleanExtra("retrieve_password", false);
        // A new intent always shows the unlock fragment, even for enter modes 9 and 10.
        startUnlockFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onBackPressed, which sets ForegroundAppHelper.enabled to true in enter mode 3
        // before going home.
        resetSelfLockFlag();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        View view = findViewById(R.id.unlock_layout);
        if (view != null) view.setBackgroundDrawable(null);

        // Closes the shared DataSource that SecurityFragment opens in states 2, 9 and 10.
        if (DataSource.getInstance(this) != null) {
            DataSource.getInstance(this).close();
        }

        // intentFilter is only assigned just before registerReceiver, so a non-null value means
        // the receiver was registered.
        if (intentFilter != null && closeReceiver != null) {
            unregisterReceiver(closeReceiver);
        }
    }

    public void startUnlockFragment() {
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        unlockMode = UnlockModeManager.getInstance().getUnlockMode(this);
        Log.d("BaseUnlockActivity", "startFragment mUnlockMode:" + unlockMode);
        FragmentManager fm;
        // Mode 1 is the pattern screen, modes 2 to 7 the digit screen; any other mode returns
        // without changing content or background.
        switch (unlockMode) {
            case 1:
                fragment = PatternFragment.newInstance();
                bundle.putInt("enter_mode", enterMode);
                bundle.putBoolean("retrieve_password", retrievePassword);
                fragment.setArguments(bundle);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                fragment = DigitalFragment.newInstance();
                bundle.putInt("enter_mode", enterMode);
                bundle.putBoolean("retrieve_password", retrievePassword);
                fragment.setArguments(bundle);
                break;
            default:
                return;
        }
        fm = getSupportFragmentManager();
        // Replaced without a back stack entry, so the back key cannot return to earlier content.
        fm.beginTransaction().replace(R.id.unlock_content, fragment, "UnlockFrag")
                .commit();
        applyBackground();
    }

    private boolean startSecurityIfNeeded() {
        boolean flag = false;
        Log.d("BaseUnlockActivity", "checkStartSecurityFragmet: mEnterMode=" + enterMode);
        if (enterMode == 9 || enterMode == 10) {
            SecurityFragment fragment = SecurityFragment.newInstance();
            Bundle bundle = new Bundle();
            // The enter mode doubles as the security state, so SecurityFragment runs in its state
            // 9 or 10.
            bundle.putInt("security_state", enterMode);
            bundle.putInt("enter_mode", enterMode);
            fragment.setArguments(bundle);
            replaceFragment(fragment, "SecurityFragment");
            flag = true;
            applyBackground();
        }
        return flag;
    }

    private void applyBackground() {
        View view = findViewById(R.id.unlock_layout);
        loadAppInfo();
        BackgroundHelper.applyBackground(this, view, appIcon);
    }

    private void loadAppInfo() {
        PackageManager pm = this.getPackageManager();
        try {
            // Loads this app's own icon and label; a lookup failure leaves both unchanged.
            ApplicationInfo info = pm.getApplicationInfo(getPackageName(), 0);
            appIcon = info.loadIcon(pm);
            appLabel = (String) info.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("BaseUnlockActivity", "initUI Exception:" + e.toString());
            e.printStackTrace();
        }
    }


    public void replaceFragment(Fragment fragment, String fragTag) {
        FragmentManager fm = getSupportFragmentManager();
        // The back stack entry is what lets SecurityFragment.popBack and its omit button return to
        // the previous fragment.
        fm.beginTransaction().replace(R.id.unlock_content, fragment, fragTag)
                .addToBackStack(null).commit();
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppLabel() {
        return appLabel;
    }

    @Override
    public void onBackPressed() {
        Log.d("BaseUnlockActivity", "onBackPressed: mEnterMode:" + enterMode);
        if (backHandler != null && (backHandler instanceof SecurityFragment)) {
            FragmentManager sf = getSupportFragmentManager();
            Log.d("BaseUnlockActivity", "onBackPressed: fm=" + sf);
            // In enter modes 9 and 10 the activity is finished, and the back stack is still
            // popped.
            if (enterMode == 9 || enterMode == 10) {
                finish();
            }
            if (sf != null) {
                backHandler.popBack(sf);
            } else {
                finish();
            }
        } else {
            // Enter mode 3 sends the user to the home screen; every other mode closes all lock
            // activities through ActivityCollector.
            if (enterMode == 3) {
                ForegroundAppHelper.enabled = true;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } else {
                ActivityCollector.finishLockActivities();
            }
        }
    }

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    public interface BackHandler {
        void popBack(FragmentManager fm);
    }

    private void resetSelfLockFlag() {
        Log.d("BaseUnlockActivity", "resetLockSelfState: needLockSelf to false ");
        // Cleared on every resume; only onBackPressed in enter mode 3 sets it back to true.
        ForegroundAppHelper.enabled = false;
    }
}
