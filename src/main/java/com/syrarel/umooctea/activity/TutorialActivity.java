/*
 * Swipeable image tutorial that the splash screen opens on first launch. onCreate builds one image
 * page per drawable into views. findView then binds a ViewPager to that list through MyPageAdapter
 * and links a circle indicator, whose page listener shows the start button only on the last page.
 * Tapping that button or pressing Back finishes the activity, which returns to whatever started
 * it.
 */
package com.syrarel.umooctea.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.message.utils.CommonUtils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class TutorialActivity extends BaseActivity {

	private ViewPager mViewPager;
	private PageIndicator mIndicator;
	private ArrayList<View> views = new ArrayList<View>();
	private int[] mImageDrawables;
	private ImageView mStartButton;
	/**
	 * True when started by the splash screen, which sets this extra; other callers get false.
	 */
	private boolean mFromSplash;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.tutorialactivity);

		mFromSplash = this.getIntent().getBooleanExtra(
				"TutorialActivitySplashBool", false);

		// The same pages show wherever the tutorial is opened from.
		mImageDrawables = new int[] { R.drawable.tutorial_1,
				R.drawable.tutorial_2, R.drawable.tutorial_3 };
		// Each page is a full-screen ImageView stretched with FIT_XY, built once and kept in views
		// for the adapter to reuse.
		for (int i = 0; i < mImageDrawables.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageResource(mImageDrawables[i]);
			views.add(imageView);
		}
		
		CommonUtils.notificationBarView(this,R.color.pressed_bg);
		
		findView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean returnValue = false;

		// Back closes the tutorial and consumes the key; all other keys keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	@Override
	protected void findView() {
		mStartButton = (ImageView) findViewById(R.id.tutorial_start_button);
		// Hidden until the last page is selected; with three pages that is index 2.
		mStartButton.setVisibility(View.GONE);

		mStartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TutorialActivity.this.finish();
			}

		});

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new MyPageAdapter());
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		// Registered on the indicator, which forwards the pager's page events to this listener.
		mIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageSelected(int index) {
						// views.size() - 1 is the last index; leaving it makes the button
						// INVISIBLE, which keeps its layout space, unlike the initial GONE.
						if (index == views.size() - 1) {
							mStartButton.setVisibility(View.VISIBLE);
						} else {
							mStartButton.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

				});

	}

	class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count equals the number of prebuilt views, three here.
			return views != null ? views.size() : 0;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity.
			return views.get(position);
		}

		/**
		 * Only detaches the view from the pager; it stays in views and instantiateItem adds it
		 * again later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}
}
