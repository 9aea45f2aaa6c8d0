/*
 * Stand-in for the Samsung fingerprint SDK's com.samsung.android.sdk.pass.SpassFingerprint.
 * Only reached after Spass.initialize succeeds, which this stand-in ("not a Samsung device") never does.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public SpassFingerprint(Context context) {
        throw new IllegalStateException("Spass is not initialized");
    }
}
