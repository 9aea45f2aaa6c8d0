package com.alsatec.privatesystem.applock.pattern;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PatternViewControllerTest {
    private GuardStateManager.GuardState state = GuardStateManager.GuardState.NEED_PASSWORD;
    private final PasswordSettings saved = PasswordSettings.create();
    private final List<String> calls = new ArrayList<String>();

    private void draw(PatternView view, int... cells) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100 * (cell % 3) + 50, 100 * (cell / 3) + 50, 0));
        }
    }

    @Test
    public void shortWrongAndMismatchedPatterns() {
        saved.setPassword(KeyboardHelper.hash("0125"));
        PatternView view = new PatternView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 300, 300);
        PasswordCallback callback = (PasswordCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PasswordCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                        return null;
                    }
                });
        new PatternViewController(view, new GuardStateManager() {
            public boolean isNeedPassword() {
                return state == GuardState.NEED_PASSWORD;
            }

            public boolean isChangingPassword() {
                return state == GuardState.CHANGING_PASSWORD;
            }

            public boolean isNewPassword() {
                return state == GuardState.NEW_PASSWORD;
            }

            public PasswordSettings getPasswordSettings() {
                return saved;
            }
        }, callback);

        draw(view, 0, 1, 2);
        draw(view, 0, 1, 2, 4);
        draw(view, 0, 1, 2, 4);
        draw(view, 0, 1, 2, 5);
        state = GuardStateManager.GuardState.NEW_PASSWORD;
        draw(view, 0, 1, 2, 5);
        draw(view, 0, 1, 2, 4);
        draw(view, 0, 1, 2, 4);
        draw(view, 0, 1, 2, 4);
        assertEquals(Arrays.asList("showPasswordTooShort", "showWrongPassword[1]", "showWrongPassword[2]",
                "onPasswordVerified", "showInputPasswordAgain", "showPasswordNotMatch", "showInputPasswordAgain",
                "onNewPasswordCreated[0124]", "onNewPasswordConfirmed"), calls);
    }
}
