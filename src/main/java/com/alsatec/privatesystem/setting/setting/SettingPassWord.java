/*
 * Settings screen for the app-lock password, its security question and a fingerprint switch.
 * onCreate reads the lock status once and binds the views. onResume reloads whether a password and
 * a question exist and redraws the rows, so changes made in UnlockActivity show up on return. In
 * private mode only the fingerprint row is shown; otherwise the password and question rows are
 * shown. Tapping a row starts UnlockActivity with an enter_mode chosen from the state cached at
 * the last resume, and the switch writes its value straight to ForegroundAppHelper.
 */
package com.alsatec.privatesystem.setting.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.ui.UnlockActivity;
import com.alsatec.privatesystem.gift.LockStatus;
import com.alsatec.tools_privacyspacy.BaseActivity;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;

public class SettingPassWord extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    // the title of this activity
    private TextView titleView;

    // the hierarchy view of layout
    private TextView passwordItem, questionItem, separator1, separator2, fingerText;
    private RelativeLayout passwordLayout, questionLayout,fingerLayout;
    private ImageView passwordArrow, questionArrow;
    private LinearLayout rootView;
    private Toolbar toolbar;
    private Switch fingerSwitch;
    // store the state of the variant;
    private boolean hasPassword, hasQuestion, usePrivateMode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("SettingPassWord", "onCreate: ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_password);
        // Read only here, so which rows are shown stays fixed for the life of this instance, even
        // though onResume redraws them.
        usePrivateMode = LockStatus.isLockActive(this);
        // Must follow setContentView, since every findViewById in initViews looks up the inflated
        // layout.
        initViews();
    }

    @Override
    protected void onResume() {
        Log.d("SettingPassWord", "onResume: ");
        super.onResume();
        // Runs on every return to the foreground, not only the first time, so labels and enabled
        // states follow changes made in the screens started from here.
        updateViewState();
    }

    private void initViews() {
        fingerLayout = (RelativeLayout) findViewById(R.id.fingerlayout);
        passwordLayout = (RelativeLayout) findViewById(R.id.passwordlayout);
        questionLayout = (RelativeLayout) findViewById(R.id.questionlayout);
        fingerSwitch = (Switch) findViewById(R.id.fingerswitch);
        passwordArrow = (ImageView) findViewById(R.id.itme_row1);
        questionArrow = (ImageView) findViewById(R.id.itme_row2);
        // The saved value is applied before the listener is attached, so restoring it does not
        // fire onCheckedChanged and write the same value back.
        fingerSwitch.setChecked(ForegroundAppHelper.isPasswordFingerLock(this));
        fingerSwitch.setOnCheckedChangeListener(this);
        fingerText = (TextView) findViewById(R.id.fingertext);
        rootView = (LinearLayout) findViewById(R.id.root_view);
        toolbar = (Toolbar) findViewById(R.id.top_bar);
        separator1 = (TextView) findViewById(R.id.seperator1);
        separator2 = (TextView) findViewById(R.id.seperator2);
        passwordItem = (TextView) findViewById(R.id.password);
        questionItem = (TextView) findViewById(R.id.question);
        passwordItem.setOnClickListener(this);
        questionItem.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.setting_password));
        // Tapping the toolbar title closes this screen.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void updateViewState() {
        // Both flags are cached in fields because openPasswordSetting and openQuestionSetting pick
        // their enter_mode from them.
        hasPassword = ForegroundAppHelper.getNeedLockUi(this);
        hasQuestion = ForegroundAppHelper.hasAppQuestion(SettingPassWord.this);
        Log.d("SettingPassWord", "setViewState: mHasSetPassword=" + hasPassword + ",mHasSetQuestion=" + hasQuestion);

        if (usePrivateMode) {
            passwordLayout.setVisibility(View.GONE);
            questionLayout.setVisibility(View.GONE);
            // separator2 is not touched in either branch and keeps the visibility set in the
            // layout.
            separator1.setVisibility(View.GONE);
            fingerLayout.setVisibility(View.VISIBLE);
            onPrivateModeView();
        } else {
            fingerLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.VISIBLE);
            questionLayout.setVisibility(View.VISIBLE);
            separator1.setVisibility(View.VISIBLE);
            updateTextState();
        }
    }

    /**
     * use private mode
     */
    private void onPrivateModeView() {


    }

    /**
     * The question row only works once a password exists. Without one it is disabled and its arrow
     * (questionArrow) is hidden.
     */
    private void updateTextState() {
        if (hasPassword) {
            passwordItem.setText(R.string.setting_modify_password);
            questionItem.setEnabled(true);
            questionArrow.setVisibility(View.VISIBLE);
        } else {
            passwordItem.setText(R.string.setting_set_password);
            // if don't have password, disable the modify question item
            questionItem.setEnabled(false);
            questionArrow.setVisibility(View.GONE);
        }
        // The question label is chosen apart from the password state. With no password but a saved
        // question, the row reads as modify question yet stays disabled.
        if (hasQuestion) {
            questionItem.setText(R.string.setting_modify_question);
        } else {
            questionItem.setText(R.string.setting_set_question);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two text rows are registered with this listener; any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.password:
                openPasswordSetting();
                break;
            case R.id.question:
                openQuestionSetting();
                break;
        }
    }


    private void openPasswordSetting() {
        Intent intent = new Intent(this, UnlockActivity.class);
        // The mode follows hasPassword as read at the last onResume, so it matches what the row
        // label shows.
        if (hasPassword) {
            // modify password
            intent.putExtra("enter_mode", 8);
        } else {
            // set password
            intent.putExtra("enter_mode", 7);
        }
        startActivity(intent);
    }

    private void openQuestionSetting() {
        Intent intent = new Intent(this, UnlockActivity.class);
        // Same pattern for the question row, keyed on hasQuestion.
        if (hasQuestion) {
            // modify question
            intent.putExtra("enter_mode", 10);
        } else {
            // set question
            intent.putExtra("enter_mode", 9);
        }
        startActivity(intent);
    }

    //when the switch change, call this method
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saves on every toggle. The initial setChecked in initViews does not reach here because
        // the listener is attached after it.
        ForegroundAppHelper.setPasswordFingerLock(this, isChecked);
    }
}
