/*
 * A frame holding a centred spinner and a pull-to-refresh area with an empty-state text, of which
 * it shows only one at a time. It starts in the loading state. Callers switch states with
 * showPagerView, set the message with setEmpText and attach their own refresh listener to the
 * layout returned by getNullRefresh.
 */
package com.syrarel.umooctea.group.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Placeholder page shown instead of a list: state 1 is a loading spinner, state 2 an empty text
 * that can be pulled down to refresh (getNullRefresh).
 */
public class LoadingPage extends FrameLayout {

	public static final int STATE_LOADING = 1;
	public static final int STATE_EMPTY = 2;

	private ProgressBar mLoadingView;
	private SwipeRefreshLayout mNullRefresh;
	private TextView mEmptyTextView;

	public LoadingPage(Context context) {
		// Code-built pages take the same path as pages inflated from XML, with no attributes.
		this(context, null);
	}

	public LoadingPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLoadingView = new ProgressBar(context);
		addView(mLoadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));

		mEmptyTextView = new TextView(context);
		mEmptyTextView.setGravity(Gravity.CENTER);
		// The text sits in a ScrollView so the pull gesture has a scrollable child, as
		// SwipeRefreshLayout expects; setFillViewport stretches it, so the text stays centred.
		ScrollView scrollView = new ScrollView(context);
		scrollView.setFillViewport(true);
		scrollView.addView(mEmptyTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mNullRefresh = new SwipeRefreshLayout(context);
		mNullRefresh.addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mNullRefresh, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Shows the spinner from the start, so a page is never blank before its first state
		// change.
		showPagerView(STATE_LOADING);
	}

	public void showPagerView(int state) {
		// A state other than 1 or 2 hides both children.
		mLoadingView.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		mNullRefresh.setVisibility(state == STATE_EMPTY ? View.VISIBLE : View.GONE);
	}

	public void setEmpText(String text) {
		mEmptyTextView.setText(text);
	}

	/**
	 * The live layout is returned, so callers set its listener and end its refreshing themselves.
	 */
	public SwipeRefreshLayout getNullRefresh() {
		return mNullRefresh;
	}
}
