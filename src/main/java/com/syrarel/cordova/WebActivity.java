package com.syrarel.cordova;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrarel.cordova.listener.CourseListener;
import com.syrarel.umooctea.activity.BaseActivity;

import org.apache.cordova.PluginManager;

/**
 * Hosts the Cordova web pages (progress, homework) of the "weburl" extra; "clear" empties the
 * WebView cache first. The page calls plug-ins through _cordovaNative.exec(service, action,
 * argsJson, callbackId) and gets results through cordova.callbackFromNative.
 */
public class WebActivity extends BaseActivity {
    private WebView mWebView;
    private PluginManager mPluginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        findView();
    }

    @Override
    protected void findView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mPluginManager = new PluginManager(this, mWebView);
        mPluginManager.addService("CourseListener", new CourseListener());
        mWebView.addJavascriptInterface(this, "_cordovaNative");
        if (getIntent().getBooleanExtra("clear", false)) {
            mWebView.clearCache(true);
        }
        mWebView.loadUrl(getIntent().getStringExtra("weburl"));
    }

    @JavascriptInterface
    public void exec(String service, String action, String args, String callbackId) {
        mPluginManager.exec(service, action, args, callbackId);
    }
}
