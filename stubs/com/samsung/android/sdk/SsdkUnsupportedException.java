/*
 * Stand-in for the Samsung device SDK's com.samsung.android.sdk.SsdkUnsupportedException:
 * the checked exception Spass.initialize throws when the device is not supported.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
