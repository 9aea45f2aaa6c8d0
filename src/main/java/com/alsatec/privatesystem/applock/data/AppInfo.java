package com.alsatec.privatesystem.applock.data;

import android.graphics.drawable.Drawable;

/**
 * One launchable app in the lock list, with its stored lock row (id -1 when it has none).
 */
public class AppInfo {
    private String packageName;
    private String label;
    private Drawable icon;
    private boolean locked;
    private long id = -1;
    private int priority;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * The priority is the app's open count, which is what recommends locking it.
     */
    public int getRecommendLevel() {
        return priority;
    }
}
