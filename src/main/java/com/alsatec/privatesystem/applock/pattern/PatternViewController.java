package com.alsatec.privatesystem.applock.pattern;

import java.util.List;

/**
 * Checks each pattern drawn on the PatternView against the screen's state: verifies it while a
 * password is needed, or takes it twice while a new one is being set.
 */
public class PatternViewController implements PatternView.OnPatternListener {
    private final PatternView patternView;
    private final GuardStateManager stateManager;
    private final PasswordCallback callback;
    private String firstPattern;
    private int wrongCount;

    public PatternViewController(PatternView patternView, GuardStateManager stateManager, PasswordCallback callback) {
        this.patternView = patternView;
        this.stateManager = stateManager;
        this.callback = callback;
        patternView.setOnPatternListener(this);
    }

    @Override
    public void onPatternDetected(List<Integer> cells) {
        StringBuilder builder = new StringBuilder();
        for (Integer cell : cells) {
            builder.append(cell);
        }
        String pattern = builder.toString();
        if (cells.size() < 4) {
            callback.showPasswordTooShort();
        } else if (stateManager.isNeedPassword()) {
            if (KeyboardHelper.hash(pattern).equals(stateManager.getPasswordSettings().getPassword())) {
                callback.onPasswordVerified();
            } else {
                wrongCount++;
                callback.showWrongPassword(wrongCount);
            }
        } else if (stateManager.isNewPassword() || stateManager.isChangingPassword()) {
            if (firstPattern == null) {
                firstPattern = pattern;
                callback.showInputPasswordAgain();
            } else if (firstPattern.equals(pattern)) {
                firstPattern = null;
                callback.onNewPasswordCreated(pattern);
                callback.onNewPasswordConfirmed();
            } else {
                firstPattern = null;
                callback.showPasswordNotMatch();
            }
        }
        patternView.clearPattern();
    }
}
