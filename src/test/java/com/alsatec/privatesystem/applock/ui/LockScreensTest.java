package com.alsatec.privatesystem.applock.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.data.AppLockContract;
import com.alsatec.privatesystem.applock.pattern.DataSource;
import com.alsatec.privatesystem.applock.pattern.KeyboardHelper;
import com.alsatec.privatesystem.applock.pattern.PasswordSettings;
import com.alsatec.privatesystem.applock.service.UnlockModeManager;
import com.alsatec.privatesystem.setting.setting.SettingPassWord;
import com.alsatec.tools_privacyspacy.utils.ActivityCollector;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock screens and the password, through UnlockActivity (the launcher) and SettingPassWord.
 * A secret is written as digits: typed as a PIN, or drawn as the pattern through those dots (0-8,
 * row by row), so one stored hash opens both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
    private static final String SECRET = "1234";
    private static final String NEW_SECRET = "0367";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        resetStatics();
    }

    /** The cached singletons outlive a test (Robolectric reuses its class loader). */
    @After
    public void resetStatics() throws Exception {
        for (Class<?> type : new Class<?>[]{UnlockModeManager.class, DataSource.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            if (type == DataSource.class && field.get(null) != null) {
                ((DataSource) field.get(null)).close();
            }
            field.set(null, null);
        }
        ForegroundAppHelper.enabled = false;
        ActivityCollector.activities.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private Activity launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private Activity unlock(int enterMode) throws Exception {
        return start(new Intent(app, UnlockActivity.class).putExtra("enter_mode", enterMode));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Types the secret on the PIN pad or draws it on the pattern view. */
    private void input(Activity activity, boolean pin, String secret) {
        View view = activity.findViewById(R.id.patternView);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= secret.length(); i++) {
            int digit = secret.charAt(Math.min(i, secret.length() - 1)) - '0';
            if (pin && i < secret.length()) {
                activity.findViewById(app.getResources().getIdentifier("num_" + digit, "id", app.getPackageName())).performClick();
            } else if (!pin) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == secret.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.getWidth() / 3f * (digit % 3 + .5f),
                        view.getHeight() / 3f * (digit / 3 + .5f), 0));
            }
        }
        idle();
    }

    /** Sets a new secret: entered twice (with the PIN screen's Next / Confirm). */
    private void setNew(Activity activity, boolean pin, String secret) {
        for (int i = 0; i < 2; i++) {
            input(activity, pin, secret);
            if (pin) {
                click(activity, R.id.lockCheck);
            }
        }
    }

    private static void answer(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.edittext_answer)).setText(text);
        click(activity, R.id.btn_submit_answer);
    }

    private static void pickQuestion(Activity activity, int position) {
        activity.findViewById(R.id.question_spinner).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        popup.performItemClick(position < 0 ? popup.getListView().getCount() - 1 : position);
        idle();
    }

    /** Waits for the custom question stored on a background thread and what follows it. */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private PasswordSettings stored() {
        return DataSource.getInstance(app).loadPasswordSettings();
    }

    private String preset(int index) {
        return app.getResources().getStringArray(R.array.security_questions)[index];
    }

    /** A password set earlier (SECRET, with preset question 0 answered "Rex" if asked). */
    private void saved(int unlockMode, boolean question) {
        PasswordSettings settings = PasswordSettings.create();
        settings.setPassword(KeyboardHelper.hash(SECRET));
        if (question) {
            settings.setQuestion(preset(0));
            settings.setAnswer("Rex");
            ForegroundAppHelper.setHasAppQuestion(app, true);
        }
        DataSource.getInstance(app).savePasswordSettings(settings);
        UnlockModeManager.getInstance().setUnlockMode(app, unlockMode);
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private void assertToast(int res) {
        assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertListOpened(Activity activity) {
        assertEquals(AppLockActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    private void fingerprintHardware() {
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
    }

    @Test
    public void firstLaunchWithPattern() throws Exception {
        Activity activity = launch();
        setNew(activity, false, SECRET);
        answer(activity, "");
        assertToast(R.string.cannot_submit_question);
        answer(activity, "Rex");
        assertListOpened(activity);
        PasswordSettings settings = stored();
        assertEquals(KeyboardHelper.hash(SECRET), settings.getPassword());
        assertEquals(preset(0), settings.getQuestion());
        assertEquals("Rex", settings.getAnswer());
        assertTrue(ForegroundAppHelper.hasAppQuestion(app));
    }

    /** The password set at first launch counts as set: settings, Enable protection, forgot password. */
    @Test
    public void firstLaunchPasswordIsKnownToTheOtherScreens() throws Exception {
        Activity activity = launch();
        setNew(activity, false, SECRET);
        answer(activity, "Dune");
        Intent list = shadowOf(activity).getNextStartedActivity();
        SettingPassWord settings = Robolectric.buildActivity(SettingPassWord.class).setup().get();
        assertEquals(app.getString(R.string.setting_modify_password), text(settings, R.id.password));
        assertTrue(settings.findViewById(R.id.question).isEnabled());

        // Enable protection with one launchable app locked and usage access given.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, launcher);
        ContentValues row = new ContentValues();
        row.put("appname", mail.getPackageName());
        row.put("state", 1);
        app.getContentResolver().insert(AppLockContract.CONTENT_URI, row);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(mail.getPackageName()).build());
        Activity lockList = start(list);
        RecyclerView apps = (RecyclerView) lockList.findViewById(R.id.applock_list);
        for (int i = 0; i < 300 && apps.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        click(lockList, R.id.open_protection);
        assertNull(next(lockList));
        assertTrue(app.getSharedPreferences("AppLockPrefs", 0).getBoolean("enable_app_lock", false));
        assertTrue(lockList.isFinishing());

        activity = launch();
        click(activity, R.id.btn_forget_password);
        answer(activity, "Dune");
        setNew(activity, false, NEW_SECRET);
        assertListOpened(activity);
        assertEquals(KeyboardHelper.hash(NEW_SECRET), stored().getPassword());
    }

    @Test
    public void firstLaunchWithPinChecksBothEntries() throws Exception {
        fingerprintHardware();
        Activity activity = launch();
        click(activity, R.id.lockCheck);
        assertToast(R.string.applock_digit_empt_word);
        input(activity, true, "123");
        click(activity, R.id.lockCheck);
        assertToast(R.string.toast_digital_pw_short);
        input(activity, true, "4");
        click(activity, R.id.lockCheck);
        assertEquals(app.getString(R.string.applock_digit_confirm), text(activity, R.id.lockCheck));
        input(activity, true, "1235");
        click(activity, R.id.lockCheck);
        assertToast(R.string.applock_digit_not_match);
        assertEquals(app.getString(R.string.applock_digit_next), text(activity, R.id.lockCheck));
        setNew(activity, true, SECRET);
        pickQuestion(activity, 1);
        answer(activity, "Paris");
        assertListOpened(activity);
        assertEquals(KeyboardHelper.hash(SECRET), stored().getPassword());
        assertEquals(preset(1), stored().getQuestion());
        assertEquals(2, UnlockModeManager.getInstance().getUnlockMode(app));
    }

    @Test
    public void savedPasswordUnlocksTheApp() throws Exception {
        saved(1, false);
        Activity activity = launch();
        input(activity, false, NEW_SECRET);
        assertTrue(activity.findViewById(R.id.txt_lock_hint2).isShown());
        assertEquals(app.getString(R.string.wrong_password), text(activity, R.id.txt_lock_hint2));
        assertNull(next(activity));
        input(activity, false, SECRET);
        assertListOpened(activity);

        UnlockModeManager.getInstance().setUnlockMode(app, 2);
        activity = launch();
        input(activity, true, NEW_SECRET);
        assertToast(R.string.applock_digit_error);
        assertEquals("", text(activity, R.id.pin_dots));
        input(activity, true, SECRET);
        assertListOpened(activity);

        activity = launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchingBetweenPinAndPatternWhileSetting() throws Exception {
        fingerprintHardware();
        Activity activity = launch();
        click(activity, R.id.lock_modes);
        assertNull(activity.findViewById(R.id.num_1));
        click(activity, R.id.lock_modes);
        assertNull(activity.findViewById(R.id.patternView));
        click(activity, R.id.lock_modes);
        setNew(activity, false, SECRET);
        answer(activity, "Rex");
        assertListOpened(activity);

        activity = launch();
        assertNotNull(activity.findViewById(R.id.patternView));
        input(activity, false, SECRET);
        assertListOpened(activity);
    }

    @Test
    public void forgotPasswordAsksTheQuestionThenSetsANewOne() throws Exception {
        for (boolean pin : new boolean[]{false, true}) {
            saved(pin ? 2 : 1, true);
            Activity activity = launch();
            click(activity, R.id.btn_forget_password);
            answer(activity, "Max");
            assertToast(R.string.answer_not_correct);
            answer(activity, "Rex");
            setNew(activity, pin, NEW_SECRET);
            assertListOpened(activity);
            assertEquals(KeyboardHelper.hash(NEW_SECRET), stored().getPassword());
            assertEquals("Rex", stored().getAnswer());
        }
    }

    @Test
    public void passwordSettingsRows() throws Exception {
        ActivityController<SettingPassWord> controller = Robolectric.buildActivity(SettingPassWord.class).setup();
        SettingPassWord settings = controller.get();
        assertEquals(app.getString(R.string.setting_set_password), text(settings, R.id.password));
        assertFalse(settings.findViewById(R.id.question).isEnabled());
        click(settings, R.id.password);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(7, intent.getIntExtra("enter_mode", 0));
        Activity activity = start(intent);
        setNew(activity, false, SECRET);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(KeyboardHelper.hash(SECRET), stored().getPassword());

        controller.pause().resume();
        assertEquals(app.getString(R.string.setting_modify_password), text(settings, R.id.password));
        assertTrue(settings.findViewById(R.id.question).isEnabled());
        click(settings, R.id.question);
        intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(9, intent.getIntExtra("enter_mode", 0));
        activity = start(intent);
        answer(activity, "Rex");
        assertTrue(activity.isFinishing());
        assertEquals(preset(0), stored().getQuestion());
        assertEquals(KeyboardHelper.hash(SECRET), stored().getPassword());

        controller.pause().resume();
        assertEquals(app.getString(R.string.setting_modify_question), text(settings, R.id.question));
        click(settings, R.id.question);
        assertEquals(10, shadowOf(settings).getNextStartedActivity().getIntExtra("enter_mode", 0));
        click(settings, R.id.password);
        assertEquals(8, shadowOf(settings).getNextStartedActivity().getIntExtra("enter_mode", 0));

        app.getSharedPreferences("AppLockPrefs", 0).edit().putBoolean("enable_app_lock", true).commit();
        settings = Robolectric.buildActivity(SettingPassWord.class).setup().get();
        assertFalse(settings.findViewById(R.id.passwordlayout).isShown());
        assertFalse(settings.findViewById(R.id.questionlayout).isShown());
        click(settings, R.id.fingerswitch);
        assertTrue(ForegroundAppHelper.isPasswordFingerLock(app));
        click(settings, R.id.fingerswitch);
        assertFalse(ForegroundAppHelper.isPasswordFingerLock(app));
    }

    @Test
    public void enterModesSixToTen() throws Exception {
        for (boolean pin : new boolean[]{false, true}) {
            UnlockModeManager.getInstance().setUnlockMode(app, pin ? 2 : 1);
            Activity activity = unlock(6);
            setNew(activity, pin, SECRET);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
            assertTrue(ForegroundAppHelper.getNeedLockUi(app));
            assertEquals(KeyboardHelper.hash(SECRET), stored().getPassword());

            activity = unlock(8);
            setNew(activity, pin, NEW_SECRET);
            assertTrue(activity.isFinishing());
            assertEquals(KeyboardHelper.hash(NEW_SECRET), stored().getPassword());
        }

        Activity activity = unlock(7);
        setNew(activity, true, SECRET);
        click(activity, R.id.btn_omit_answer);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(KeyboardHelper.hash(SECRET), stored().getPassword());
        assertNull(stored().getQuestion());

        activity = unlock(9);
        click(activity, R.id.btn_omit_answer);
        assertTrue(activity.isFinishing());
        assertFalse(ForegroundAppHelper.hasAppQuestion(app));

        activity = unlock(10);
        pickQuestion(activity, -1);
        answer(activity, "Blue");
        assertToast(R.string.cannot_submit_question);
        ((EditText) activity.findViewById(R.id.edittext_question_input)).setText("My colour?");
        answer(activity, "Blue");
        awaitFinish(activity);
        assertTrue(activity.isFinishing());
        assertEquals("My colour?", stored().getQuestion());
        assertEquals("Blue", stored().getAnswer());
        assertTrue(ForegroundAppHelper.hasAppQuestion(app));

        // A running UnlockActivity given a new intent builds the screen of the new mode.
        ActivityController<UnlockActivity> running = Robolectric.buildActivity(UnlockActivity.class).setup();
        running.newIntent(new Intent(app, UnlockActivity.class).putExtra("enter_mode", 8));
        idle();
        setNew(running.get(), true, NEW_SECRET);
        assertTrue(running.get().isFinishing());
        assertEquals(KeyboardHelper.hash(NEW_SECRET), stored().getPassword());
    }

    @Test
    public void selfLockAsksForThePasswordOnReturn() throws Exception {
        for (boolean pin : new boolean[]{false, true}) {
            saved(pin ? 2 : 1, false);
            // A lock screen was left unsolved.
            ForegroundAppHelper.enabled = true;
            ActivityController<SettingPassWord> controller = Robolectric.buildActivity(SettingPassWord.class).setup();
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(3, intent.getIntExtra("enter_mode", 0));
            Activity activity = start(intent);
            assertFalse(ForegroundAppHelper.enabled);
            activity.onBackPressed();
            assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

            controller.pause().resume();
            activity = start(shadowOf(controller.get()).getNextStartedActivity());
            input(activity, pin, SECRET);
            assertTrue(activity.isFinishing());
            assertNull(next(activity));
        }
    }
}
