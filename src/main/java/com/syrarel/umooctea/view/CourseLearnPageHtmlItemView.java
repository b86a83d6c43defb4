/*
 * Renders a lesson item's HTML inside a WebView. It takes the markup from the item, puts a block
 * of CSS in front of it that keeps content and images within the screen width, wraps it in a
 * container div, and loads it with the app's asset folder as the base URL. Link taps for URLs
 * without "tel:" are handed to an outside app through an Intent.
 */
package com.syrarel.umooctea.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syrarel.umooctea.entity.LessonHtmlItem;

public class CourseLearnPageHtmlItemView extends CourseLearnPageItemView {

	public CourseLearnPageHtmlItemView(Context context) {
		super(context);
	}

	@Override
	@SuppressLint("JavascriptInterface")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onSectionItemLayout() {
		
		LessonHtmlItem lessonHtmlItem = (LessonHtmlItem) getLessonSectionItem();
		
		// The value from this getter is used as HTML markup: it is inserted into the document
		// below and is not fetched as an address.
		String htmlData = lessonHtmlItem.getHtmlUrl();
		
		StringBuffer styleTmp = new StringBuffer();
		styleTmp.append("<style>");
		// The #stylewidth selectors match the id of the wrapper div added below. The img rule caps
		// every image at the view's width, so wide images scale down instead of overflowing
		// sideways.
		styleTmp.append("#stylewidth .accordion{width:100%;padding-left: 0px;padding-right: 0px;} img{max-width: 100%;height: auto;border: 0;vertical-align: top;}");
		styleTmp.append(".content{height:auto !important;overflow:visible !important;text-align: justify;}");
		styleTmp.append("#stylewidth .accordion div .content {margin-right: 10px;margin-left: 10px;}");
		styleTmp.append("#stylewidth .accordion .tab{height: auto;}");
		styleTmp.append("</style>");

		// The style block sits inside the wrapper ahead of the lesson markup, so its rules are
		// already parsed when the content that follows is styled.
		htmlData = "<div style='width:100%; overflow-x:hidden' id='stylewidth'>" + styleTmp.toString() + htmlData + "<div>";
		
		WebView htmlWebView = new WebView(mContext);
		// LOAD_NO_CACHE makes the WebView load its resources from the network and not from the
		// cache.
		htmlWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		htmlWebView.getSettings().setJavaScriptEnabled(true); 
		// The lesson's scripts get no access to the device's files; the assets stay readable.
		htmlWebView.getSettings().setAllowFileAccess(false);
		// SINGLE_COLUMN asks the WebView to fit content to the view width. This works together
		// with the CSS width caps above to avoid horizontal scrolling.
		htmlWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		htmlWebView.setVerticalScrollBarEnabled(false);
		htmlWebView.setVerticalScrollbarOverlay(false);
		htmlWebView.setHorizontalScrollBarEnabled(false);
		htmlWebView.setHorizontalScrollbarOverlay(false);
		
		// The comparison is strict, so the over-scroll setting applies from API 10 upward and is
		// skipped on API 9 itself.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			htmlWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		
		htmlWebView.setWebChromeClient(new WebChromeClient());
		htmlWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Any URL without "tel:" is handed to an outside viewer through ACTION_VIEW and not
				// loaded here; "tel:" links are not sent out here.
				if (url.indexOf("tel:") < 0) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					mContext.startActivity(intent);
					// Returning true tells the WebView that the navigation was handled, so the
					// lesson content stays in place.
					return true;
				}

				// The default WebViewClient returns false, so the WebView handles URLs that
				// contain "tel:" itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		htmlWebView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		htmlWebView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "utf-8", null);
		addView(htmlWebView);
	}
}
