/*
 * Shows a page in a WebView with DOM storage and JavaScript on and a single-column layout. Links
 * keep loading inside the view. SSL errors are proceeded or cancelled according to a boolean flag
 * in the app's manifest meta-data, read by allowSslErrors.
 */
package com.alsatec.privatesystem.applock.ui;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsatec.privatesystem.R;

/**
 * A simple WebActivity to show web page
 */
public class WebActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("I'm", getClass().getSimpleName());
        setContentView(R.layout.activity_web);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (allowSslErrors()) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });
        webView.loadUrl("");
    }

    /**
     * Returns the OPEN_SSL meta-data boolean, or false when the key is absent. A missing meta-data
     * bundle throws inside the try, so the generic catch also yields false.
     */
    private boolean allowSslErrors() {
        boolean hasSslErrors = false;

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData.containsKey("OPEN_SSL")) {
                hasSslErrors = ai.metaData.getBoolean("OPEN_SSL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasSslErrors;
    }
}
