package com.alsatec.privatesystem.applock.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Starts FingerHideActivity for the locked package it was given, in a fresh task, clearing any
 * existing task, then closes itself.
 */
public class HideActivity extends Activity {
    private String mUnusedFirst = "";
    private String mUnusedSecond = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("I'm", this.getClass().getCanonicalName());
        Intent intent = new Intent(this, FingerHideActivity.class);
        intent.putExtra("packagename", getIntent().getStringExtra("packagename"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
