package com.alsatec.privatesystem.applock.pattern;

/**
 * What PatternViewController reports to the pattern screen.
 */
public interface PasswordCallback {

    void showPasswordTooShort();

    void onPasswordVerified();

    void showWrongPassword(int wrongNumber);

    void showCreateNewPassword();

    void onNewPasswordCreated(String pw);

    void onNewPasswordConfirmed();

    void showInputPasswordAgain();

    void showPasswordNotMatch();
}
