package com.alsatec.tools_privacyspacy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alsatec.tools_privacyspacy.utils.ActivityCollector;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;

/**
 * Base of the app's screens. It keeps ActivityCollector's list, and locks the app itself: when a
 * lock screen was left unsolved (ForegroundAppHelper.enabled), coming back to one of these screens
 * first asks for the password (UnlockActivity, enter_mode 3). The lock screens set mIsLockScreen or
 * isUnlockScreen and are not locked again.
 */
public class BaseActivity extends AppCompatActivity {
    protected boolean mIsLockScreen;
    protected boolean isUnlockScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ForegroundAppHelper.enabled && !mIsLockScreen && !isUnlockScreen) {
            Intent intent = new Intent();
            intent.setClassName(this, "com.alsatec.privatesystem.applock.ui.UnlockActivity");
            intent.putExtra("enter_mode", 3);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }
}
