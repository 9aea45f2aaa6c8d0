/*
 * Shows a pattern-lock screen that either checks a drawn pattern against stored settings or walks
 * the user through drawing and confirming a new one. The view is created first and the DataSource
 * is opened there. A posted message then loads the stored settings and picks NEW_PASSWORD or
 * NEED_PASSWORD. The enter_mode integer and the retrieve_password flag, both taken from the
 * arguments, decide which record is checked and where the flow goes when it ends. A
 * PatternViewController is built over the PatternView with this fragment passed as both its
 * arguments, and the PasswordCallback methods here update the hints and move the flow on. The host
 * Activity is cast to UnlockActivity, or to FingerHideActivity in mode 2, so the fragment only
 * works when attached to one of those.
 */
package com.alsatec.privatesystem.applock.pattern;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.service.AppLockBootService;
import com.alsatec.privatesystem.applock.service.UnlockModeManager;
import com.alsatec.privatesystem.applock.ui.AppLockActivity;
import com.alsatec.privatesystem.applock.ui.DigitalFragment;
import com.alsatec.privatesystem.applock.ui.FingerHideActivity;
import com.alsatec.privatesystem.applock.ui.SecurityFragment;
import com.alsatec.privatesystem.applock.ui.UnlockActivity;
import com.alsatec.tools_privacyspacy.utils.ActivityCollector;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;

public class PatternFragment extends Fragment implements View.OnClickListener, GuardStateManager, PasswordCallback,
        UnlockActivity.BackHandler {

    private PatternView patternView;
    private ImageView appIconView;
    private TextView titleText;
    private TextView hintText;
    private TextView hintText2;


    private DataSource dataSource;
    /**
     * In the flows that re-set a password, savedSettings holds the stored record and
     * passwordSettings stays empty so that a new pattern is requested; in the other flows the
     * roles are reversed, as chosen in loadUserState.
     */
    private PasswordSettings savedSettings = PasswordSettings.create();
    private PasswordSettings passwordSettings = PasswordSettings.create();

    private boolean hasSecurityQuestion;
    /**
     * Copied from the enter_mode argument, or 0 when there are no arguments; the code branches on
     * the values 1, 2, 3, 6, 7 and 8.
     */
    private int mode;
    private String packageName = null;
    private boolean retrievePassword = false;
    /**
     * Hashed new pattern held between the first drawing and its confirmation; it is later written
     * by updatePassword or saveNewPasswordAndFinish, or handed to SecurityFragment.
     */
    private String password;

    private Context context;
    private View rootView;
    /**
     * Null until loadUserState or showCreateNewPassword runs, so all three state queries return
     * false before the stored settings are loaded.
     */
    private GuardState guardState;

    private Vibrator vibrator;
    private TranslateAnimation shakeAnimation;

    private Button forgetPasswordButton;
    private ImageView lockModesButton;

    /**
     * Reused across calls, so a later message changes the text of the existing toast instead of
     * creating another one.
     */
    private Toast toast;

    /**
     * openDataSource runs before bindViews, so routing the load through this handler's queue means
     * loadUserState only touches the hint and button views after they are bound.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent once the data source has been opened
                case 1:
                    loadUserState();
                    break;
            }
        }
    };

    public static PatternFragment newInstance() {
        return new PatternFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them the fragment uses mode 0, with no package name and
        // no retrieval.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mode = bundle.getInt("enter_mode", 0);
            packageName = bundle.getString("packagename");
            retrievePassword = bundle.getBoolean("retrieve_password", false);
        } else {
            mode = 0;
        }

        context = getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A rootView kept from an earlier onCreateView is first detached from its old parent, then
        // replaced by a freshly inflated layout.
        if (rootView != null) {
            ViewGroup viewGroup = (ViewGroup) rootView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(rootView);
            }
        }
        rootView = inflater.inflate(R.layout.fragment_pattern, container, false);

        context = getActivity();

        // The order matters: the load is queued here, and bindViews must finish before message 1
        // is handled, because loadUserState writes to the bound views.
        openDataSource();
        bindViews(rootView);

        // Read on each view creation; showNeedPassword uses it to decide whether the
        // forgot-password button appears.
        hasSecurityQuestion = ForegroundAppHelper.hasAppQuestion(context);

        Log.d("PatternFragment", "mCurrMode=" + mode + " mHasSetQuestion:" + hasSecurityQuestion);
        initVibratorAndAnimation();

        return rootView;
    }

    private void bindViews(View rootView) {
        titleText = (TextView) rootView.findViewById(R.id.lockTitle);
        appIconView = (ImageView) rootView.findViewById(R.id.appIcon);

        // Modes 1 and 8 and retrieval set the modify-password title, but setupTitleAndIcon below
        // then sets titleText to the app label in every mode.
        if (mode == 1 || retrievePassword || mode == 8) {
            titleText.setText(R.string.setting_modify_password);
        }
        setupTitleAndIcon();

        patternView = (PatternView) rootView.findViewById(R.id.patternView);

        hintText = (TextView) rootView.findViewById(R.id.txt_lock_hint);
        hintText2 = (TextView) rootView.findViewById(R.id.txt_lock_hint2);

        forgetPasswordButton = (Button) rootView.findViewById(R.id.btn_forget_password);
        forgetPasswordButton.setOnClickListener(this);

        // Links the PatternView to this fragment, which is passed as both of the controller's
        // arguments.
        new PatternViewController(patternView, this, this);
        lockModesButton = (ImageView) rootView.findViewById(R.id.lock_modes);
        lockModesButton.setOnClickListener(this);

        // Registers this fragment with an UnlockActivity host for back presses; popBack does
        // nothing.
        if (context instanceof UnlockActivity) {
            ((UnlockActivity) context).setBackHandler(this);
        }
    }

    /**
     * Takes the label and icon from the host: FingerHideActivity in mode 2, UnlockActivity
     * otherwise, and the cast fails with any other host. When the label equals this app's own
     * name, a fixed drawable replaces the supplied icon.
     */
    private void setupTitleAndIcon() {
        String label;
        Drawable icon;
        if (mode == 2) {
            FingerHideActivity fingerHideActivity = (FingerHideActivity) context;
            label = fingerHideActivity.getAppLabel();
            icon = fingerHideActivity.getAppIcon();
        } else {
            UnlockActivity unlockActivity = (UnlockActivity) context;
            label = unlockActivity.getAppLabel();
            icon = unlockActivity.getAppIcon();
        }
        if (context.getString(R.string.app_name).equals(label)) {
            appIconView.setImageResource(R.drawable.ic_locker007);
        } else {
            appIconView.setImageDrawable(icon);
        }
        titleText.setText(label);
    }

    private void initVibratorAndAnimation() {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Shifts the view 6 pixels along x; CycleInterpolator(3) makes three back-and-forth swings
        // within the 200 ms duration.
        shakeAnimation = new TranslateAnimation(0, 6, 0, 0);
        shakeAnimation.setDuration(200);
        shakeAnimation.setInterpolator(new CycleInterpolator(3));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isNeedPassword() {
        return (guardState == GuardState.NEED_PASSWORD);
    }

    @Override
    public boolean isChangingPassword() {
        return (guardState == GuardState.CHANGING_PASSWORD);
    }

    @Override
    public boolean isNewPassword() {
        return (guardState == GuardState.NEW_PASSWORD);
    }

    /**
     * Returns the settings that a drawn pattern is checked against; they are empty in the re-set
     * flows, which forces a new pattern to be created.
     */
    @Override
    public PasswordSettings getPasswordSettings() {
        return passwordSettings;
    }

    @Override
    public void showPasswordTooShort() {
        showToast(getString(R.string.toast_pw_short));
    }

    /**
     * Mode 2 notifies AppLockBootService and closes the host; modes 3 and 7 only close the host;
     * every other mode opens AppLockActivity and finishes all the lock screens.
     */
    @Override
    public void onPasswordVerified() {
        Log.d("PatternFragment", "activity successPassWord mCurrMode:" + mode);
        if (mode == 2) {
            startUnlockVerifyService();
        } else if (mode == 3) {
            ((Activity) context).finish();
        } else if (mode == 7) {
            ((Activity) context).finish();
        } else {
            launchAppLock();
        }
    }

    /**
     * Starts AppLockActivity first, then finishes the host and the other lock activities tracked
     * by ActivityCollector.
     */
    private void launchAppLock() {
        Intent startMain = new Intent(context, AppLockActivity.class);
        startActivity(startMain);
        ((Activity) context).finish();
        ActivityCollector.finishLockActivities();
    }

    /**
     * Any exception from open goes to showDatabaseError, which shows a toast and closes the host;
     * on success, message 1 queues loadUserState.
     */
    private void openDataSource() {
        Log.d("PatternFragment", "openDataSource");
        dataSource = DataSource.getInstance(context);
        try {
            dataSource.open();
            handler.sendEmptyMessage(1);
        } catch (Exception e) {
            showDatabaseError();
        }
    }

    @Override
    public void popBack(FragmentManager fragmentManager) {
    }

    /**
     * Hashes the input with KeyboardHelper.hash. When passwordSettings is empty, as in every
     * creation flow, the hash is only held in password until confirmation; otherwise it is written
     * straight to the data source.
     */
    private void savePassword(String inputPw) {
        String passwordInMD5 = KeyboardHelper.hash(inputPw);
        Log.d("PatternFragment", "password hashed");
        if (passwordSettings.isEmpty()) {
            password = passwordInMD5;
        } else {
            dataSource.savePassword(passwordInMD5);
        }
    }

    /**
     * Modes 1, 6, 7 and 8, and retrieval, keep the stored record in savedSettings and leave
     * passwordSettings empty, so the user must create a pattern. Other modes check against the
     * stored record. For example, mode 0 with nothing stored still gets empty settings and lands
     * in NEW_PASSWORD.
     */
    private void loadUserState() {
        Log.d("PatternFragment", "getUserFromDatabaseAndSetState mCurrMode:" + mode + " mIsForgetPwd:" + retrievePassword);
        if (mode == 1 || retrievePassword || mode == 6 || mode == 7 || mode == 8) {
            savedSettings = dataSource.loadPasswordSettings();
            passwordSettings = PasswordSettings.create();
        } else {
            savedSettings = PasswordSettings.create();
            passwordSettings = dataSource.loadPasswordSettings();
        }

        if (passwordSettings.isEmpty()) {
            showCreateNewPassword();
            guardState = GuardState.NEW_PASSWORD;
        } else {
            showNeedPassword();
        }
    }

    /**
     * Replaces the normal hint with a red, shaking error line and vibrates once for 300 ms with no
     * initial delay; the -1 means the vibration pattern does not repeat.
     */
    @Override
    public void showWrongPassword(int wrongNumber) {
        Log.d("PatternFragment", "activity showPasswordIsWrong");
        hintText2.setText(R.string.wrong_password);
        hintText2.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        hintText2.startAnimation(shakeAnimation);
        hintText2.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        vibrator.vibrate(new long[]{0, 300}, -1);
    }

    public void onPatternReset() {

    }

    /**
     * Shows the lock-modes switch and hides forgot-password while a new pattern is being drawn.
     */
    @Override
    public void showCreateNewPassword() {
        Log.d("PatternFragment", "activity showCreateNewPassword");
        hintText.setText(context.getString(R.string.set_new_password));
        hintText.setTextColor(context.getResources().getColor(android.R.color.white));
        lockModesButton.setVisibility(View.VISIBLE);
        forgetPasswordButton.setVisibility(View.GONE);
        guardState = GuardState.NEW_PASSWORD;
    }

    /**
     * In modes 0, 1, 6, 7 and 8, or during retrieval, the unlock mode is set to 1 as soon as the
     * first drawing is accepted, before it is confirmed.
     */
    @Override
    public void onNewPasswordCreated(String pw) {
        Log.d("PatternFragment", "activity newPasswordCreated");
        String tip = getString(R.string.set_new_password_success);
        showToast(tip);
        savePassword(pw);
        if (mode == 0 || mode == 1 || retrievePassword || mode == 6 || mode == 7 || mode == 8) {
            UnlockModeManager.getInstance().setUnlockMode(context, 1);
        }
    }

    /**
     * Three exits. Modes 1 and 8, or retrieval, update the stored record and close the lock
     * screens, reopening AppLockActivity for retrieval unless the mode is 3. Modes 6 and 7 save
     * fresh settings. Any other mode, such as 0, passes the hash and the mode to SecurityFragment
     * with security_state 1.
     */
    @Override
    public void onNewPasswordConfirmed() {
        if (mode == 1 || retrievePassword || mode == 8) {
            // savedSettings was loaded in loadUserState for exactly these modes, so the update
            // targets the existing record with the held hash.
            dataSource.updatePassword(savedSettings, password);
            if (retrievePassword && mode != 3) {
                Intent changeFront2Top = new Intent(context, AppLockActivity.class);
                startActivity(changeFront2Top);
            }
            ActivityCollector.finishLockActivities();
            ((Activity) context).finish();
        } else {
            if (mode == 6 || mode == 7) {
                saveNewPasswordAndFinish();
            } else {
                guardState = GuardState.SET_SECURITY_QUESTION;
                SecurityFragment securityFragment = SecurityFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("security_state", 1);
                bundle.putString("security_password", password);
                bundle.putInt("enter_mode", mode);
                securityFragment.setArguments(bundle);
                ((UnlockActivity) context).replaceFragment(securityFragment, "SecurityFragment");
            }
        }
    }

    /**
     * Writes the held hash with security state 0 and enabled set to false, sets the lock-UI flag,
     * and returns RESULT_OK to whichever caller started the host for a result.
     */
    private void saveNewPasswordAndFinish() {
        passwordSettings.setSecurityState(0);
        passwordSettings.setPassword(password);
        passwordSettings.setEnabled(false);
        dataSource.savePasswordSettings(passwordSettings);
        ForegroundAppHelper.setNeedLockUi(context, true);
        ((Activity) context).setResult(Activity.RESULT_OK);
        ((Activity) context).finish();
    }

    @Override
    public void showInputPasswordAgain() {
        Log.d("PatternFragment", "activity showInputPasswordAgain");
        hintText.setTextColor(getResources().getColor(android.R.color.white));
        String firstPw = getString(R.string.input_password_again);
        hintText.setText(firstPw);
    }

    @Override
    public void showPasswordNotMatch() {
        Log.d("PatternFragment", "showPasswordNotMatchInTwoTimes");
        // Stays silent while verifying, where showWrongPassword gives the feedback, so it only
        // reacts during the create-and-confirm steps.
        if (guardState != GuardState.NEED_PASSWORD) {
            hintText.setText(R.string.password_not_match);
            hintText.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            hintText.startAnimation(shakeAnimation);
            vibrator.vibrate(new long[]{0, 300}, -1);
        }
    }

    /**
     * Forgot-password is made visible only outside mode 2 and only when a security question
     * exists; otherwise it keeps its current visibility.
     */
    private void showNeedPassword() {
        Log.d("PatternFragment", "activity showNeedPassword mCurrMode:" + mode);
        hintText.setVisibility(View.GONE);
        if (mode == 2) {
            forgetPasswordButton.setVisibility(View.GONE);
        } else {
            if (hasSecurityQuestion) {
                forgetPasswordButton.setVisibility(View.VISIBLE);
            }
        }
        guardState = GuardState.NEED_PASSWORD;
    }

    /**
     * lock_modes swaps in DigitalFragment carrying the mode and the retrieval flag;
     * forget-password opens SecurityFragment in state 2 with the mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lock_modes:
                DigitalFragment digitalFragment = DigitalFragment.newInstance();
                Bundle args = new Bundle();
                args.putInt("enter_mode", mode);
                args.putBoolean("retrieve_password", retrievePassword);
                digitalFragment.setArguments(args);
                ((UnlockActivity) context).replaceFragment(digitalFragment, "DigitalFragment");
                break;
            case R.id.btn_change_password:
                showCreateNewPassword();
                break;
            case R.id.btn_forget_password:
                SecurityFragment securityFragment = SecurityFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putInt("security_state", 2);
                bundle.putInt("enter_mode", mode);
                securityFragment.setArguments(bundle);
                ((UnlockActivity) context).replaceFragment(securityFragment, "SecurityFragment");
                break;
            default:
                break;
        }
    }

    private void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(),
                    text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    /**
     * Posted to the handler so that the toast and finish run after the current call returns,
     * rather than while onCreateView is still building the view.
     */
    private void showDatabaseError() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), R.string.private_database_error_toast, Toast.LENGTH_SHORT).show();
                ((Activity) context).finish();
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PatternFragment", "onResume: ");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("PatternFragment", "onPause: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("PatternFragment", "onStop: ");
    }

    /**
     * Sends ACTION_UNLOCK_VERIFY_UPDATE with unlock_feedback 2 to AppLockBootService, then closes
     * the host.
     */
    private void startUnlockVerifyService() {
        Intent unlockServiceIntent = new Intent(context, AppLockBootService.class);
        unlockServiceIntent.setAction("ACTION_UNLOCK_VERIFY_UPDATE");
        unlockServiceIntent.putExtra("unlock_feedback", 2);
        context.startService(unlockServiceIntent);
        ((Activity) context).finish();
    }

}
