package com.alsatec.tools_privacyspacy.supmm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alsatec.tools_privacyspacy.R;

/**
 * WebView Activity
 */
public class WebViewActivity extends Activity {
    private static String defaultUrl = String.valueOf(new char[]{});


    private WebView webView;
    private ProgressBar progressBar;
    private boolean openSsl;
    String currentUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示WEB界面标题
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); // 全屏，锁屏时显示并点亮屏幕

        progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);

        webView = new WebView(getApplicationContext());
        webView.getSettings().setDefaultTextEncodingName("UTF-8"); // 设置默认UTF-8编码
        webView.getSettings().setJavaScriptEnabled(true); // 设置支持Javascript
        webView.getSettings().setDomStorageEnabled(true); // 设置启用DomStorage本地存储功能
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                if (isOpenSsl()) {
                    handler.proceed();
                } else {
                    handler.cancel();    //取消显示网页
                }

            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if (progressBar.getProgress() == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        setContentView(webView);
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.flow_back));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(30, 30, 0, 30);
        addContentView(imageView, layoutParams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppInfoUtils.getDisplayHeight(getApplicationContext()) / 80);

        addContentView(progressBar, layoutParams);

        loadFromIntent();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    private boolean isOpenSsl() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData.containsKey("OPEN_SSL")) {
                openSsl = appInfo.metaData.getBoolean("OPEN_SSL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return openSsl;
    }

    private void loadFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            loadUrlFromIntent(intent);
        }
    }

    private void loadUrlFromIntent(Intent intent) {
        MMBean mmBean = (MMBean) intent.getSerializableExtra("mmdata");
        if (mmBean != null && !TextUtils.isEmpty(mmBean.url)) {
            currentUrl = mmBean.url;
        } else if (!TextUtils.isEmpty(intent.getStringExtra("url"))) {
            currentUrl = intent.getStringExtra("url");
        } else {
            currentUrl = defaultUrl;
        }
        webView.loadUrl(currentUrl);
        webView.reload();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadUrlFromIntent(intent);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 表示按返回键时的操作
            if (webView.canGoBack()) {
                webView.goBack(); // 后退
                return true; // 已处理
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }


}
