/*
 * Settings screen that shows the stored font size label and a Wi-Fi toggle, saves toggle changes
 * to shared preferences, and opens other screens from handlers that take a View. The font label is
 * reread in onResume, so a change made in the font size screen shows on return. The exit item logs
 * out through the manager factory, opens the login screen, and finishes any tracked main activity
 * and this one.
 */
package com.syrarel.umooctea.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.view.GenericHeaderView;

public class SettingActivity extends BaseActivity {
	private ToggleButton mWifiSwitch;
	/**
	 * The preference file that holds the Wi-Fi and font settings read and written here.
	 */
	private SharedPreferences mSharedPref;
	private TextView mFontSizeTextView;
	private GenericHeaderView mHeaderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity_layout);
		mSharedPref = LEIApplication.getInstance().getSharePref(
				"BankAppSharedPreference");
		findView();
		setFontSize();
		// Defaults to true when the setting was never stored.
		boolean usewifi = mSharedPref.getBoolean(
				"BankAppSharedPreferenceKeySettingWifi", true);

		// The listener is set in findView beforehand, so if this changes the toggle's state it
		// also writes the value back.
		mWifiSwitch.setChecked(usewifi);
		
		mHeaderView.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mHeaderView.setTitle(R.string.main_menu_setting_title);
		mHeaderView.setBackgroundColor(getResources().getColor(R.color.white_bg));
		
		
	}

	@Override
	public void findView() {
		mHeaderView=(GenericHeaderView) findViewById(R.id.generic_header_view);
		mFontSizeTextView = (TextView) findViewById(R.id.fontsize_textview);
		mWifiSwitch = (ToggleButton) findViewById(R.id.wifi_choose_togglebutton);
		mWifiSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							final boolean isChecked) {
						// The commit runs on a background thread so the disk write does not block
						// the UI; isChecked is final so the thread can read it.
						new Thread() {
							public void run() {
								mSharedPref
										.edit()
										.putBoolean(
												"BankAppSharedPreferenceKeySettingWifi",
												isChecked).commit();
							}
						}.start();

					}
				});

		findViewById(R.id.item_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ManagerFactory.managerFactory().performLogout();
				startActivity(new Intent(SettingActivity.this,
						LoginActivity.class));
				// Finishes each tracked activity whose local class name matches
				// MainActivity.simpleName, so Back from the login screen does not reach it.
				for (Activity activity : LEIApplication.ctxs) {
					if (MainActivity.simpleName.equals(activity
							.getLocalClassName())) {
						activity.finish();
					}
				}
				finish();
			}
		});
	}

	private void setFontSize() {
		// Stored values 0, 1 and 2 map to small, medium and large, defaulting to 1; any other
		// value leaves the label unchanged.
		int size = mSharedPref.getInt(
				"BankAppSharedPreferenceKeySettingFont", 1);
		switch (size) {
			case 0:
				mFontSizeTextView.setText("小");
				break;
			case 1:
				mFontSizeTextView.setText("中");
				break;
			case 2:
				mFontSizeTextView.setText("大");
				break;
		}
	}
	
	/**
	 * 课程成绩查询
	 */
	public void courseGrade(View v) {
		startActivity(new Intent(this, CourseListGradeActivity.class));
	}

	public void onAboutClick(View view) {
		startActivity(new Intent(SettingActivity.this, AboutActivity.class));
	}

	public void feedback(View v) {
		startActivity(new Intent(this, FeedbackActivity.class));
	}

	public void function(View v) {
		Intent i = new Intent(SettingActivity.this, BrowswerActivity.class);
		i.putExtra("weburl",
				"http://help.courseware.example/?p=2573 ");
		i.putExtra("clear", true);
		startActivity(i);
	}

	public void faq(View v) {
		Intent i = new Intent(SettingActivity.this, BrowswerActivity.class);
		i.putExtra("weburl", "http://help.courseware.example/?p=2569");
		i.putExtra("clear", true);
		startActivity(i);
	}

	public void onCall(View v) {
		// ACTION_CALL places the call directly instead of opening the dialer, which needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ getResources().getString(R.string.telphone)));
		startActivity(intent);
	}

	public void clearCourses(View v) {
		startActivity(new Intent(this, DownloadsClearActivity.class));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onChooseFontSize(View v) {
		startActivity(new Intent(this, FontSizeActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the font setting so the label reflects a change made in the font size screen.
		setFontSize();
	}

}
