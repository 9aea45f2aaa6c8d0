/*
 * Chooses and stores the unlock mode for the app lock. A lazily created singleton caches the mode
 * in memory and in the "AppLockPrefs" preferences under "unlock_mode", where 0 means not yet
 * known. The first read loads the stored value; if it is still 0, the mode is detected from the
 * hardware. On Android M and later, fingerprint hardware gives 6, and before M a working Samsung
 * Pass sensor gives 7; otherwise it falls back to 1, and the result is saved. setUnlockMode
 * overrides both the cache and the stored value.
 */
package com.alsatec.privatesystem.applock.service;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.ArrayList;

public class UnlockModeManager {

    /**
     * A non-zero value is returned from memory without reading preferences.
     */
    private int unlockMode = 0;
    private static UnlockModeManager instance = null;
    private boolean samsungSensorSupported = false;
    private boolean enabled = false;
    private boolean initialized = false;
    /**
     * This and samsungSensorSupported are set only by isSamsungSensorSupported.
     */
    private boolean fingerprintFeatureEnabled = false;
    private SpassFingerprint spassFingerprint;
    private ArrayList<Integer> modeList = null;

    private UnlockModeManager() {
        super();
    }

    public static UnlockModeManager getInstance() {
        if (instance == null) {
            instance = new UnlockModeManager();
        }
        return instance;
    }

    public int getUnlockMode(Context context) {
        if (unlockMode == 0) {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("AppLockPrefs",
                    Context.MODE_PRIVATE);
            // A missing key yields 0, which triggers detection below.
            unlockMode = preferences.getInt("unlock_mode", 0);
        }
        if (unlockMode == 0) {
            detectUnlockMode(context);
        }
        return unlockMode;
    }

    /**
     * commit writes synchronously before the cache is updated, so the next getUnlockMode returns
     * lockMode without touching preferences.
     */
    public void setUnlockMode(Context context, int lockMode) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("AppLockPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("unlock_mode", lockMode);
        edit.commit();
        unlockMode = lockMode;
    }

    private void detectUnlockMode(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            FingerprintManager mFingerprintManager= (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
            // Without the permission it returns before the fallback and the save, so unlockMode
            // stays 0, getUnlockMode returns 0, and detection runs again on the next call.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
               return;
            }
            // A device without fingerprint hardware may have no FingerprintManager at all.
            if(mFingerprintManager != null && mFingerprintManager.isHardwareDetected()){
                unlockMode = 6;
            }

        }else{
            // Before M there is no platform FingerprintManager, so only the Samsung SDK is probed.
            if(isSamsungSensorSupported(context)){
                unlockMode = 7;
            }
        }

        // Fall back to the default mode
        if (unlockMode == 0) {
            unlockMode = 1;
        }

        // Saving here lets later reads, even in a new process, load the detected mode instead of
        // probing again.
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("AppLockPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("unlock_mode", unlockMode);
        edit.commit();

    }

    /**
     * Returns true only when Spass.initialize succeeds and isFeatureEnabled(0) is true. Any of the
     * three caught exceptions leaves the result false.
     */
    private boolean isSamsungSensorSupported(Context context) {
        boolean isSupported = false;
        Spass mSpass = new Spass();
        Log.d("UnLockModeManagerTest", "[isSupport][isSamsungSensorSupport]");
        try {
            mSpass.initialize(context);
            isSupported = true;
        } catch(SsdkUnsupportedException e) {
            Log.d("UnLockModeManagerTest", "Exception: " + e);
        } catch(UnsupportedOperationException e) {
            Log.d("UnLockModeManagerTest", "Fingerprint Service is not supported in the device");
        } catch(SecurityException e) {
            Log.d("UnLockModeManagerTest", "Fingerprint Service - Samsung SecurityException");
        }

        if(isSupported) {
            // Only this flag decides the result; the one on the next line is merely recorded.
            samsungSensorSupported = mSpass.isFeatureEnabled(0);
            fingerprintFeatureEnabled = mSpass.isFeatureEnabled(1);
            if(samsungSensorSupported) {
                // Created only in the supported case; otherwise spassFingerprint keeps its
                // previous value.
                spassFingerprint = new SpassFingerprint(context);
                Log.d("UnLockModeManagerTest", "Fingerprint Service is supported in the device.");
                Log.d("UnLockModeManagerTest", "SDK version : " + mSpass.getVersionName());
            } else {
                Log.d("UnLockModeManagerTest", "Fingerprint Service is not supported in the device.");
                isSupported = false;
            }
        }
        Log.d("UnLockModeManagerTest", "[isSupport][isSamsungSensorSupport]"+isSupported);
        return isSupported;
    }

}
