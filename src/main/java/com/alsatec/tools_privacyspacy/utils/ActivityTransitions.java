package com.alsatec.tools_privacyspacy.utils;

import android.app.Activity;

public class ActivityTransitions {
    public static void skipTransitionIn(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    public static void skipTransitionOut(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }
}
