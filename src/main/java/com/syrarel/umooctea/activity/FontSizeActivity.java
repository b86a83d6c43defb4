/*
 * Lets the user pick one of three font sizes, stored as 0, 1 or 2 under a single key in the app's
 * shared preferences, with 1 used when nothing was saved. onCreate reads the stored size before
 * initView, so the matching choice is highlighted on entry. Each of small, normal and large resets
 * every choice, marks its own, commits the new value and finishes the activity.
 */
package com.syrarel.umooctea.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.view.GenericHeaderView;

public class FontSizeActivity extends BaseActivity
{

	private ImageView im_l;
	private ImageView im_m;
	private ImageView im_s;
	private TextView tv_l;
	private TextView tv_m;
	private TextView tv_s;
	
	// 0 = small, 1 = normal, 2 = large
	private int fontSize;
	private SharedPreferences mSharedPref;
	private GenericHeaderView mHeaderView;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fontsize);
		mSharedPref = LEIApplication.getInstance()
				.getSharePref("BankAppSharedPreference");
		// fontSize must be read before initView, whose switch marks the current choice. A stored
		// value outside 0 to 2 leaves nothing marked.
		fontSize = mSharedPref.getInt(
				"BankAppSharedPreferenceKeySettingFont", 1);
		// initView also assigns mHeaderView, so the header calls below must come after it.
		initView();
		mHeaderView.setBackButtonListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mHeaderView.setTitle(R.string.main_menu_setting_font_size);
		mHeaderView.setBackgroundColor(getResources().getColor(R.color.white_bg));
		
	}

	@Override
	protected void initView() {
		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		tv_l = (TextView)findViewById(R.id.tv_l);
		tv_m = (TextView)findViewById(R.id.tv_m);
		tv_s = (TextView)findViewById(R.id.tv_s);
		im_s = (ImageView)findViewById(R.id.im_s);
		im_l = (ImageView)findViewById(R.id.im_l);
		im_m = (ImageView)findViewById(R.id.im_m);
		switch (fontSize) {
		case 0:
			tv_s.setTextColor(getResources().getColor(R.color.text_main));
			im_s.setImageResource(R.drawable.icon_choose_p);
			break;
		case 1:
			tv_m.setTextColor(getResources().getColor(R.color.text_main));
			im_m.setImageResource(R.drawable.icon_choose_p);
			break;
		case 2:
			tv_l.setTextColor(getResources().getColor(R.color.text_main));
			im_l.setImageResource(R.drawable.icon_choose_p);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler, as do normal and large. The size is
	 * committed at once, then the activity closes.
	 */
	public void small(View view) {
		reset();
		fontSize = 0;
		tv_s.setTextColor(getResources().getColor(R.color.text_main));
		im_s.setImageResource(R.drawable.icon_choose_p);
		mSharedPref.edit().putInt( "BankAppSharedPreferenceKeySettingFont", fontSize).commit();
		FontSizeActivity.this.finish();
	}
	
	public void normal(View view) {
		reset();
		fontSize = 1;
		tv_m.setTextColor(getResources().getColor(R.color.text_main));
		im_m.setImageResource(R.drawable.icon_choose_p);
		mSharedPref.edit().putInt( "BankAppSharedPreferenceKeySettingFont", fontSize).commit();
		FontSizeActivity.this.finish();
	}

	public void large(View view) {
		reset();
		fontSize  = 2;
		tv_l.setTextColor(getResources().getColor(R.color.text_main));
		im_l.setImageResource(R.drawable.icon_choose_p);
		mSharedPref.edit().putInt( "BankAppSharedPreferenceKeySettingFont", fontSize).commit();
		FontSizeActivity.this.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Writes fontSize again on exit, so leaving without choosing stores the value that was
		// read at start.
		mSharedPref.edit().putInt( "BankAppSharedPreferenceKeySettingFont", fontSize).commit();
		super.onDestroy();
	}
	/**
	 * Puts every choice icon back to the unchosen image before a single choice is marked.
	 */
	public void reset(){
		tv_l.setTextColor(getResources().getColor(R.color.text_main));
		tv_s.setTextColor(getResources().getColor(R.color.text_main));
		tv_m.setTextColor(getResources().getColor(R.color.text_main));
		im_m.setImageResource(R.drawable.icon_choose_n);
		im_s.setImageResource(R.drawable.icon_choose_n);
		im_l.setImageResource(R.drawable.icon_choose_n);
	}

	@Override
	protected void findView() {
		
	}
	

}
