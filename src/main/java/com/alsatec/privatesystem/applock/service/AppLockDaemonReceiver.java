package com.alsatec.privatesystem.applock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every broadcast is accepted and dropped, since onReceive has no body.
 */
public class AppLockDaemonReceiver extends BroadcastReceiver {
    public AppLockDaemonReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
