/*
 * Fills the screen with a plain WebView with JavaScript on and loads the given page. Back steps
 * through the page history before it leaves the screen.
 */
package com.syrarel.umooctea.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "weburl" extra; "clear" empties the WebView cache first.
 */
public class BrowswerActivity extends BaseActivity {
	private WebView mWebView;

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
		// Setting a WebViewClient keeps followed links inside this WebView instead of handing them
		// to an outside browser.
		mWebView.setWebViewClient(new WebViewClient());
		if (getIntent().getBooleanExtra("clear", false)) {
			mWebView.clearCache(true);
		}
		mWebView.loadUrl(getIntent().getStringExtra("weburl"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the activity only once the WebView has no earlier page. Returning true marks
		// the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
