package com.alsatec.privatesystem.applock.pattern;

import android.text.TextUtils;

/**
 * The single password record: the hashed password, the security question with its answer and
 * the record's flags. DataSource reads and stores the fields directly.
 */
public class PasswordSettings {
    int userId;
    String password;
    long questionId;
    String question;
    String answer;
    boolean enabled;
    int type;
    int securityState;

    public static PasswordSettings create() {
        return new PasswordSettings();
    }

    /**
     * True while the record holds no password, that is before one was ever set.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(password);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSecurityState(int securityState) {
        this.securityState = securityState;
    }
}
