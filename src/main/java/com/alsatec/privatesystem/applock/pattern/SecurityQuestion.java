package com.alsatec.privatesystem.applock.pattern;

/**
 * A security question: a preset one or one the user wrote.
 */
public class SecurityQuestion {
    private final long id;
    private final String content;

    public SecurityQuestion(long id, String content) {
        this.id = id;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
