/*
 * Stand-in for the Samsung fingerprint SDK's com.samsung.android.sdk.pass.Spass, answering
 * "not a Samsung device": initialize always throws SsdkUnsupportedException.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("not a Samsung device");
    }

    public boolean isFeatureEnabled(int type) {
        throw new IllegalStateException("Spass is not initialized");
    }

    public String getVersionName() {
        throw new IllegalStateException("Spass is not initialized");
    }
}
