/*
 * Runs a numeric PIN screen that either checks an existing PIN or sets a new one, depending on the
 * "enter_mode" and "retrieve_password" arguments. onCreateView opens the DataSource and posts
 * message 1 to mHandler, which later calls loadPasswordState. That method chooses which settings
 * object receives the stored settings and sets the state to NEED_PASSWORD when a saved PIN exists,
 * or to NEW_PASSWORD otherwise. In NEED_PASSWORD the PinPad's completion callback compares the
 * hashed entry with the saved one. In NEW_PASSWORD and VERIFY_PASSWORD the check button drives an
 * enter-then-confirm flow. A confirmed PIN then opens the security question screen, saves a new
 * settings record, or updates the loaded one, depending on the mode.
 */
package com.alsatec.privatesystem.applock.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.pattern.DataSource;
import com.alsatec.privatesystem.applock.pattern.KeyboardHelper;
import com.alsatec.privatesystem.applock.pattern.PasswordSettings;
import com.alsatec.privatesystem.applock.pattern.PatternFragment;
import com.alsatec.privatesystem.applock.service.AppLockBootService;
import com.alsatec.privatesystem.applock.service.UnlockModeManager;
import com.alsatec.privatesystem.gift.PinPad;
import com.alsatec.tools_privacyspacy.utils.ActivityCollector;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;

public class DigitalFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, UnlockActivity.BackHandler {
    /**
     * Of these states, only NEED_PASSWORD, NEW_PASSWORD and VERIFY_PASSWORD are ever assigned by
     * this class.
     */
    enum DigitalState {
        NEED_PASSWORD, NEW_PASSWORD, VERIFY_PASSWORD, MODIFY_PASSWORD, SET_SECURITY_QUESTION, RETRIEVE_PASSWORD,
    }

    private Button mForgetButton;
    private Context mContext;
    private ImageView mModeView;
    private TextView mCheckView;
    private TextView mTitleView;
    private int mPasswordLength;
    /**
     * Hash of the first entry in the new-PIN flow, kept until the confirm step and cleared when
     * the confirmation does not match.
     */
    private String mFirstPassword;
    private PinPad mKeypad;
    private TextView mDeleteView;
    private boolean mShowForget;
    /**
     * Stays null until the handler runs loadPasswordState; until then neither verifyInput nor
     * onKeypadInput acts on a full-length PIN.
     */
    private DigitalState mState;
    private ImageView mAppIcon;
    private int mEnterMode;
    private View mRootView;
    private Vibrator mVibrator;
    private ImageView mModeButton;
    private String mPackageName = null;
    private DataSource mPasswordManager;
    /**
     * In plain unlock modes this stays empty; in the modify and retrieve modes loadPasswordState
     * fills it with the stored settings, which unlockSuccess then updates.
     */
    private PasswordSettings mLockPassword = PasswordSettings.create();
    /**
     * Holds the stored settings that an entry is compared against in plain unlock modes; in the
     * other modes it is the empty record that saveNewPasswordAndFinish fills.
     */
    private PasswordSettings mSavedPassword = PasswordSettings.create();
    private boolean mRetrievePassword = false;

    public static DigitalFragment newInstance() {
        return new DigitalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key falls back to mode 0, the same mode used when there are no arguments
            // at all.
            mEnterMode = bundle.getInt("enter_mode", 0);
            mPackageName = bundle.getString("packagename");
            mRetrievePassword = bundle.getBoolean("retrieve_password", false);
        } else {
            mEnterMode = 0;
        }

        // The host activity; later casts assume it is a FingerHideActivity in mode 2 and an
        // UnlockActivity otherwise.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root view kept from an earlier onCreateView is detached from its old parent before a
        // fresh layout is inflated.
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }

        try {
            mRootView = inflater.inflate(R.layout.fragment_digital_locker007, container, false);
        } catch (InflateException e) {
        }

        // The open step posts message 1 instead of loading at once; the handler runs after this
        // method returns, so loadPasswordState finds the views that initViews sets up next.
        initPasswordManager();
        initViews(mRootView);

        // Read by setNeedPasswordState, which runs from the handler after this line, so the value
        // is already set when it is needed.
        mShowForget = ForegroundAppHelper.hasAppQuestion(mContext);

        return mRootView;
    }

    private void initViews(View rootView) {
        mTitleView = (TextView) rootView.findViewById(R.id.lockTitle);
        mAppIcon = (ImageView) rootView.findViewById(R.id.appIcon);

        if (mEnterMode == 1 || mRetrievePassword || mEnterMode == 8) {
            mTitleView.setText(R.string.setting_modify_password);
        }

        mCheckView = (TextView) rootView.findViewById(R.id.lockCheck);
        mCheckView.setOnClickListener(this);
        loadAppInfo();

        mDeleteView = (TextView) rootView.findViewById(R.id.num_delete);
        mDeleteView.setOnClickListener(this);
        mDeleteView.setOnLongClickListener(this);
        // The pad's completion hook is forwarded to onKeypadInput, which only acts in
        // NEED_PASSWORD.
        mKeypad = new PinPad(rootView) {
            @Override
            protected void onPinComplete() {
                onKeypadInput();
            }
        };

        final int[] KEYPAD_NUMERAL_IDS = {
                R.id.num_1,
                R.id.num_2,
                R.id.num_3,
                R.id.num_4,
                R.id.num_5,
                R.id.num_6,
                R.id.num_7,
                R.id.num_8,
                R.id.num_9,
                R.id.num_0};

        // Every digit button goes to onClick, which maps its id to a pressKey value.
        for (int i = 0; i < KEYPAD_NUMERAL_IDS.length; i++) {
            View button = rootView.findViewById(KEYPAD_NUMERAL_IDS[i]);
            button.setOnClickListener(this);
        }

        mModeButton = (ImageView) rootView.findViewById(R.id.lock_modes);
        mModeButton.setOnClickListener(this);

        mModeView = (ImageView) rootView.findViewById(R.id.lock_modes);
        mModeView.setOnClickListener(this);

        mForgetButton = (Button) rootView.findViewById(R.id.btn_forget_password);
        mForgetButton.setOnClickListener(this);

        // Used for the 300 ms buzz when the confirmation does not match.
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Registers this fragment as the activity's back handler; popBack here does nothing.
        if (mContext instanceof UnlockActivity) {
            ((UnlockActivity) mContext).setBackHandler(this);
        }
    }

    private void loadAppInfo() {
        String appName = null;
        Drawable appIcon = null;
        // Mode 2 is the mode FingerHideActivity passes; any other mode casts the host to
        // UnlockActivity.
        if (mEnterMode == 2) {
            FingerHideActivity activity = (FingerHideActivity) mContext;
            appName = activity.getAppLabel();
            appIcon = activity.getAppIcon();
        } else {
            UnlockActivity activity = (UnlockActivity) mContext;
            appName = activity.getAppLabel();
            appIcon = activity.getAppIcon();
        }

        // When the label equals this app's own name, the built-in app icon is shown instead of the
        // loaded drawable.
        if (mContext.getString(R.string.app_name).equals(appName)) {
            mAppIcon.setImageResource(R.drawable.ic_locker007);
        } else {
            mAppIcon.setImageDrawable(appIcon);
        }
        mTitleView.setText(appName);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.num_0:
                mKeypad.pressKey(0);
                break;
            case R.id.num_1:
                mKeypad.pressKey(1);
                break;
            case R.id.num_2:
                mKeypad.pressKey(2);
                break;
            case R.id.num_3:
                mKeypad.pressKey(3);
                break;
            case R.id.num_4:
                mKeypad.pressKey(4);
                break;
            case R.id.num_5:
                mKeypad.pressKey(5);
                break;
            case R.id.num_6:
                mKeypad.pressKey(6);
                break;
            case R.id.num_7:
                mKeypad.pressKey(7);
                break;
            case R.id.num_8:
                mKeypad.pressKey(8);
                break;
            case R.id.num_9:
                mKeypad.pressKey(9);
                break;
            case R.id.num_delete:
                // The delete button sends key code 10 to the pad.
                mKeypad.pressKey(10);
                break;

            case R.id.lockCheck:
                // The check button submits whatever has been entered so far, whether or not the
                // pad considers it complete.
                String input = mKeypad.getEntered();
                verifyInput(input);
                break;
            case R.id.lock_modes:
                // Switches to pattern entry and passes on the same mode and retrieve flag, so the
                // pattern screen runs the same flow.
                PatternFragment fragment = PatternFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("enter_mode", mEnterMode);
                bundle.putBoolean("retrieve_password", mRetrievePassword);
                fragment.setArguments(bundle);
                ((UnlockActivity) mContext).replaceFragment(fragment, "PatternFragment");
                break;
            case R.id.btn_forget_password: {
                SecurityFragment securityFragment = SecurityFragment.newInstance();
                Bundle args = new Bundle();
                // The forget flow opens the security screen with state 2; goSecurityQuestion uses
                // state 1.
                args.putInt("security_state", 2);
                args.putInt("enter_mode", mEnterMode);
                securityFragment.setArguments(args);
                ((UnlockActivity) mContext).replaceFragment(securityFragment, "SecurityFragment");
            }
            break;
            default:
                break;
        }
    }

    private void verifyInput(String input) {

        if (input.isEmpty()) {
            Toast.makeText(mContext, getString(R.string.applock_digit_empt_word), Toast.LENGTH_SHORT).show();
            return;
        }

        // At least 4 digits are needed, so "123" gets the too-short toast and "1234" continues; in
        // NEED_PASSWORD neither branch below matches, so the check button does nothing.
        if (input.length() > 3) {
            Log.d("DigitalFragment", "setNewPassword: mGuardState:" + mState);
            if (mState == DigitalFragment.DigitalState.NEW_PASSWORD) {
                // Only the hashed form is kept. The confirm step compares two hashes of entered
                // digits.
                mFirstPassword = KeyboardHelper.hash(input);
                setVerifyPasswordState();
            } else if (mState == DigitalState.VERIFY_PASSWORD) {
                String second = KeyboardHelper.hash(input);
                // mFirstPassword is set whenever the state is VERIFY_PASSWORD, because only the
                // NEW_PASSWORD branch switches to that state.
                if (mFirstPassword.equals(second)) {
                    // Modes 1 and 8 and the retrieve flow update the loaded settings through
                    // unlockSuccess; otherwise mode 0 opens the security question, 6 saves and
                    // finishes, 3 closes the host, and other modes do nothing.
                    if (!mRetrievePassword && mEnterMode != 1 && mEnterMode != 8) {
                        if (mEnterMode == 0 || mEnterMode == 7) {
                            goSecurityQuestion();
                        } else if (mEnterMode == 6 || mEnterMode == 7) {
                            saveNewPasswordAndFinish();
                        } else if (mEnterMode == 3) {
                            ((Activity) mContext).finish();
                        }
                    } else {
                        unlockSuccess();
                    }
                } else {
                    // A mismatch restarts the flow: the first hash is dropped, the pad is cleared
                    // and the state goes back to NEW_PASSWORD.
                    mFirstPassword = null;
                    mKeypad.clearAll();
                    Toast.makeText(mContext, getString(R.string.applock_digit_not_match), Toast.LENGTH_SHORT).show();
                    mVibrator.vibrate(300);
                    setNewPasswordState();
                }
            }
        } else {
            Toast.makeText(mContext, getString(R.string.toast_digital_pw_short), Toast.LENGTH_SHORT).show();
        }
    }

    private void unlockSuccess() {
        UnlockModeManager.getInstance().setUnlockMode(mContext, 2);
        // In the modes that reach this method, mLockPassword holds the stored settings, so their
        // password is overwritten with the confirmed hash.
        mPasswordManager.updatePassword(mLockPassword, mFirstPassword);
        // The retrieve flow goes on to the app list unless mode is 3; the host is finished in
        // every case.
        if (mRetrievePassword && (mEnterMode != 3)) {
            Intent intent = new Intent(mContext, AppLockActivity.class);
            startActivity(intent);
        }
        ((Activity) mContext).finish();
    }

    private void saveNewPasswordAndFinish() {
        // The new record is saved with type 0, the confirmed hash, and enabled set to false; the
        // host is then given RESULT_OK before it finishes.
        mSavedPassword.setType(0);
        mSavedPassword.setPassword(mFirstPassword);
        mSavedPassword.setEnabled(false);
        mPasswordManager.savePasswordSettings(mSavedPassword);
        UnlockModeManager.getInstance().setUnlockMode(mContext, 2);
        ForegroundAppHelper.setNeedLockUi(mContext, true);
        ((Activity) mContext).setResult(Activity.RESULT_OK);
        ((Activity) mContext).finish();
    }

    private void goSecurityQuestion() {
        SecurityFragment securityFragment = SecurityFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("security_state", 1);
        // The hashed PIN is passed to the security question screen in the arguments and is not
        // saved here.
        args.putString("security_password", mFirstPassword);
        args.putInt("enter_mode", mEnterMode);
        securityFragment.setArguments(args);
        ((UnlockActivity) mContext).replaceFragment(securityFragment, "SecurityFragment");
        UnlockModeManager.getInstance().setUnlockMode(mContext, 2);
    }

    @Override
    public boolean onLongClick(View v) {
        // Only a long press on delete is consumed; other views return false so their default
        // handling continues.
        boolean flag = false;
        switch (v.getId()) {
            case R.id.num_delete:
                mKeypad.clearAll();
                flag = true;
                break;
        }
        return flag;
    }

    /**
     * Called by the pad when a PIN is complete. Only NEED_PASSWORD acts here, comparing the
     * hashed entry with the saved one. A wrong PIN clears the pad.
     */
    private void onKeypadInput() {
        mPasswordLength = mKeypad.getEntered().length();
        // Other states ignore pad completion, because the check button handles them.
        if (mState == DigitalState.NEED_PASSWORD) {
            String password = mSavedPassword.getPassword();
            String guess = KeyboardHelper.hash(mKeypad.getEntered());
            if (guess.equals(password)) {
                // On a correct PIN, mode 2 reports to the service, mode 0 opens the app list and
                // mode 3 closes the host; other modes do nothing. A wrong PIN clears the pad in
                // every mode.
                if (mEnterMode == 2) {
                    startUnlockService();
                } else if (mEnterMode == 0) {
                    goAppLock();
                } else if (mEnterMode == 3) {
                    ((Activity) mContext).finish();
                }
            } else {
                mKeypad.clearAll();
                Toast.makeText(mContext, getString(R.string.applock_digit_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initPasswordManager() {
        mPasswordManager = DataSource.getInstance(mContext);
        // Any exception from open shows the database error and closes the host, and message 1 is
        // never posted.
        try {
            mPasswordManager.open();
            mHandler.sendEmptyMessage(1);
        } catch (Exception e) {
            showDatabaseError();
        }
    }

    private void loadPasswordState() {
        // Plain unlock modes compare against the stored settings. Modes 1, 6, 7 and 8 and the
        // retrieve flow start with an empty mSavedPassword, so they always enter NEW_PASSWORD.
        if (mEnterMode != 1 && !mRetrievePassword && (mEnterMode != 6) && (mEnterMode != 7) && (mEnterMode != 8)) {
            mLockPassword = PasswordSettings.create();
            mSavedPassword = mPasswordManager.loadPasswordSettings();
        } else {
            //MODIFY_PASSWORD
            mLockPassword = mPasswordManager.loadPasswordSettings();
            mSavedPassword = PasswordSettings.create();
        }

        // An empty saved record means there is no PIN to check, so setup starts instead.
        if (mSavedPassword.isEmpty()) {
            setNewPasswordState();
        } else {
            setNeedPasswordState();
        }
    }

    public void setNewPasswordState() {
        mCheckView.setText(R.string.applock_digit_next);
        // During setup the mode switch is shown and the forget button is hidden.
        mModeView.setVisibility(View.VISIBLE);
        mForgetButton.setVisibility(View.GONE);
        mState = DigitalState.NEW_PASSWORD;
    }

    public void setVerifyPasswordState() {
        // The pad is cleared so the confirmation starts from an empty entry.
        mKeypad.clearAll();
        mCheckView.setText(R.string.applock_digit_confirm);
        mState = DigitalState.VERIFY_PASSWORD;
    }

    private void setNeedPasswordState() {
        mState = DigitalState.NEED_PASSWORD;
        // In mode 2 the forget button is hidden; otherwise it is shown only when a security
        // question exists, and when none exists its visibility is left unchanged.
        if (mEnterMode == 2) {
            mForgetButton.setVisibility(View.GONE);
        } else if (mShowForget) {
            mForgetButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created without a looper argument, so it is tied to the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.w("DigitalFragment", "handleMessage: msg.what:" + msg.what);
            switch (msg.what) {
                case 1:
                    loadPasswordState();
                    break;
            }
        }
    };

    private void showDatabaseError() {
        // Posted through mHandler, so the toast and finish run on the handler's thread after the
        // current call returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, R.string.private_database_error_toast, Toast.LENGTH_SHORT).show();
                ((Activity) mContext).finish();
            }
        });
    }

    private void goAppLock() {
        Intent intent = new Intent(mContext, AppLockActivity.class);
        startActivity(intent);
        ((Activity) mContext).finish();
        // Also closes the other lock activities that ActivityCollector tracks.
        ActivityCollector.finishLockActivities();
    }

    private void startUnlockService() {
        Intent serviceIntent = new Intent(mContext, AppLockBootService.class);
        serviceIntent.setAction("ACTION_UNLOCK_VERIFY_UPDATE");
        // Reports feedback 2 on success; FingerHideActivity's back press reports 99.
        serviceIntent.putExtra("unlock_feedback", 2);
        mContext.startService(serviceIntent);
        ((Activity) mContext).finish();
    }

    /**
     * Called by FingerHideActivity when it receives the "password_incorrect" broadcast; it does
     * nothing.
     */
    public void onPasswordIncorrect() {
    }

    @Override
    public void popBack(FragmentManager fragmentManager) {
    }
}
