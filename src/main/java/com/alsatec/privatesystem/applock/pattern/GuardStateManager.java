/*
 * Exposes which stage of the password flow a lock screen is in, and the settings that entered
 * input is checked against.
 */
package com.alsatec.privatesystem.applock.pattern;

public interface GuardStateManager {

    boolean isNeedPassword();

    boolean isChangingPassword();

    boolean isNewPassword();

    PasswordSettings getPasswordSettings();

    enum GuardState {
        NEED_PASSWORD, CHANGING_PASSWORD, NEW_PASSWORD, SET_SECURITY_QUESTION, RETRIEVE_PASSWORD
    }
}
