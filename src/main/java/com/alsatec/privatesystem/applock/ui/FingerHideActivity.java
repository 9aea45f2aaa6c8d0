/*
 * Shows the lock screen for the app named in the "packagename" extra. It loads that app's icon and
 * label, builds the background from the icon, and puts a PatternFragment or a DigitalFragment into
 * unlock_content depending on the stored unlock mode, always with enter_mode 2. The fragments read
 * the icon and label back through getAppIcon and getAppLabel. A receiver registered for the
 * activity's lifetime closes the screen on an exit broadcast or a home key press, and passes a
 * wrong-password broadcast on to the current fragment. Back reports feedback 99 to
 * AppLockBootService and then sends the user to the home screen.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.pattern.PatternFragment;
import com.alsatec.privatesystem.applock.service.AppLockBootService;
import com.alsatec.privatesystem.applock.service.UnlockModeManager;
import com.alsatec.privatesystem.gift.BackgroundHelper;
import com.alsatec.tools_privacyspacy.BaseActivity;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;

public class FingerHideActivity extends BaseActivity {
    /**
     * Unlock mode read in onCreate: 1 selects the pattern screen, 2 to 7 the PIN screen, and any
     * other value shows no fragment.
     */
    private int mUnlockMode;
    private Context mActivity;
    private LockReceiver mReceiver;
    private String mPackageName;

    private Drawable mAppIcon;
    private String mAppLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // A window feature has to be requested before setContentView below, or the framework
        // throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // 设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clears the translucent flags and lays content under the system bars, so the
            // transparent status bar lets the background show through.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_finger_hide);

        mActivity = this;
        if (getIntent() != null) {
            mPackageName = getIntent().getStringExtra("packagename");
        }
        Log.d("AppLockBootServiceHide", "onCreate: mAppPkg:" + mPackageName);

        // Runs before the fragment is added, so the icon and label are set when DigitalFragment's
        // loadAppInfo reads them.
        initUi();
        mIsLockScreen = true;
        mUnlockMode = UnlockModeManager.getInstance().getUnlockMode(this);
        mReceiver = new LockReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_EXIT_APP_UNLOCK");
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction("password_incorrect");
        // Not exported where Android allows it, so another app can't close the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }

        // The fragment is only added when the activity is not already finishing or destroyed.
        if (!isFinishing() && !isDestroyed()) {
            showUnlockFragment(mUnlockMode);
        }
    }

    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            // Unregisters the receiver registered in onCreate.
            unregisterReceiver(mReceiver);
        }
        // Removes the background drawable that initUi applied, so the layout no longer holds it.
        findViewById(R.id.unlock_layout).setBackgroundDrawable(null);
        super.onDestroy();
    }

    private void showUnlockFragment(int mode) {
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        switch (mode) {
            case 1:
                fragment = PatternFragment.newInstance();
                bundle.putInt("enter_mode", 2);
                bundle.putString("packagename", mPackageName);
                fragment.setArguments(bundle);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                fragment = DigitalFragment.newInstance();
                bundle.putInt("enter_mode", 2);
                bundle.putString("packagename", mPackageName);
                fragment.setArguments(bundle);
                break;
            default:
                // An unknown mode returns before any transaction, so the container stays empty.
                return;
        }

        // commitAllowingStateLoss lets the commit go through even after state has been saved, but
        // then the change can be lost if the activity is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.unlock_content, fragment, "UnlockFrag").commitAllowingStateLoss();
    }

    private void initUi() {
        View rootView = this.findViewById(R.id.unlock_layout);
        PackageManager pManager = getPackageManager();
        try {
            // If the package is not found, the method logs and returns early, leaving the icon and
            // label null and applying no background.
            ApplicationInfo applicationInfo = pManager.getApplicationInfo(mPackageName, 0);
            mAppIcon = applicationInfo.loadIcon(pManager);
            mAppLabel = (String) applicationInfo.loadLabel(pManager);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppLockBootServiceHide", "initUI Exception:" + e.toString());
            return;
        }
        BackgroundHelper.applyBackground(this, rootView, mAppIcon);
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public String getAppLabel() {
        return mAppLabel;
    }

    class LockReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("AppLockBootServiceHide", "LockReceiver onReceive action:" + action);
            if (action.equals("ACTION_EXIT_APP_UNLOCK")) {
                finish();
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // A close-system-dialogs broadcast finishes the screen only when its reason is
                // "homekey".
                if (reason != null && reason.equals("homekey")) {
                    finish();
                }
            } else if (action.equals("password_incorrect")){
                try{
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.unlock_content);
                    Log.d("AppLockBootServiceHide", "onReceive: fragment instanceof PatternFragment=" + (fragment instanceof PatternFragment));
                    // Only the fragment currently in unlock_content is told: a pattern screen is
                    // reset, and a PIN screen gets onPasswordIncorrect.
                    if (fragment instanceof PatternFragment) {
                        ((PatternFragment) fragment).onPatternReset();
                    }else if (fragment instanceof DigitalFragment){
                        ((DigitalFragment) fragment).onPasswordIncorrect();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, and the service report and the home launch follow
        // it.
        super.onBackPressed();
        Intent serviceIntent = new Intent(mActivity, AppLockBootService.class);
        serviceIntent.setAction("ACTION_UNLOCK_VERIFY_UPDATE");
        // Feedback 99 tells the service that the screen was left with back, as opposed to the 2
        // sent after a correct PIN.
        serviceIntent.putExtra("unlock_feedback", 99);
        mActivity.startService(serviceIntent);

        ForegroundAppHelper.enabled = true;

        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        // FLAG_ACTIVITY_NEW_TASK is set on the home intent, which is started through the stored
        // activity context.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        mActivity.startActivity(homeIntent);
    }
}
