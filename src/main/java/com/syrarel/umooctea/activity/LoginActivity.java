/*
 * Shows a login form, checks that both fields are filled, and hands the name and password to the
 * AccountManager from ManagerFactory while a fading progress overlay covers the screen. The login
 * callback either shows an error dialog or posts to mLoginHandler, which opens MainActivity and
 * closes this screen. showProgressView and hideProgressView share the showZhezhaoceng flag with
 * onKeyDown, so Back first dismisses the overlay and only otherwise exits the app.
 * ProgressViewAnimationListener changes the overlay's visibility at the start of a fade-in and at
 * the end of a fade-out.
 */
package com.syrarel.umooctea.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.manager.AccountManager;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.message.utils.CommonUtils;
import com.syrarel.umooctea.util.ToastUtil;
import com.syrarel.umooctea.view.GenericHeaderView;

import java.util.Set;

public class LoginActivity extends BaseActivity
{

	private Button mLoginConfirmButton;
	private EditText mLoginNameEditText;
	private EditText mLoginPasswordEditText;

	private GenericHeaderView mGenericHeaderView;

	private ProgressBar mLoginProgressBar;

	private RelativeLayout mLoginProgressBarLayout;

	private boolean mInitilized;

	/**
	 * True between showProgressView and hideProgressView; onKeyDown reads it to decide whether
	 * Back hides the overlay or exits.
	 */
	private boolean showZhezhaoceng;
	/**
	 * Created with the activity, so it is bound to the main thread's looper; because
	 * dispatchMessage is overridden, any message, whatever its what value, opens MainActivity and
	 * finishes this activity.
	 */
	private Handler mLoginHandler = new Handler() {
		public void dispatchMessage(Message msg)
		{
			Intent intent = new Intent(LoginActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
		};
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loginactivity);

		mGenericHeaderView = (GenericHeaderView)this
				.findViewById(R.id.generic_header_view);

		mGenericHeaderView.setTitle(this.getResources().getString(
				R.string.login_activity_title));
		RelativeLayout back_layout = (RelativeLayout) findViewById(R.id.back_layout);
		// The back control in the header is hidden on this screen.
		back_layout.setVisibility(View.GONE);
		
		mLoginNameEditText = (EditText) findViewById(R.id.login_name_text_edit);
		
		
		mLoginPasswordEditText = (EditText) findViewById(R.id.login_password_text_edit);
		mLoginConfirmButton = (Button) findViewById(R.id.login_confirm_button);

		mLoginProgressBarLayout = (RelativeLayout) findViewById(R.id.login_progress_bar_layout);
		mLoginProgressBar = (ProgressBar) findViewById(R.id.login_progress_bar);

		
		CommonUtils.showSoftKeyboard(mLoginNameEditText);
		mLoginConfirmButton.setOnClickListener(new View.OnClickListener() {

			
			
			public void onClick(View v)
			{
				String loginName = mLoginNameEditText.getText().toString();
				String loginPassword = mLoginPasswordEditText
						.getText().toString();

				// The name is checked before the password, so with both empty only the toast
				// asking for a user name appears.
				if (loginName.equals("")) {
					ToastUtil.showToast(LoginActivity.this,
							"请输入用户名！");
				} else if (loginPassword.equals("")) {
					ToastUtil.showToast(LoginActivity.this,
							"请输入密码！");
				} else {
					// The keyboard is hidden and the overlay shown before the login call, so
					// progress is visible while the request runs.
					CommonUtils.hideSoftKeyboard(LoginActivity.this);
					showProgressView();
					final AccountManager accountManager = ManagerFactory
							.managerFactory().accountManager();
					accountManager.performLogin(loginName, loginPassword,
							new AccountManager.AccountManagerCallback() {

								public void onLoginFail(String message)
								{
									hideProgressView();

									// A null failure message is treated as a no-connection failure
									// and replaced by that string resource.
									if (message == null) {
										message = getResources()
												.getString(
														R.string.login_error_message_no_connection);
									}
									AlertDialog.Builder builder = new AlertDialog.Builder(
											LoginActivity.this);
									builder.setMessage(message);
									builder.setTitle(R.string.login_error_title);
									builder.setPositiveButton(
											R.string.dialog_ok,
											new DialogInterface.OnClickListener() {
																						
												
												public void onClick(
														DialogInterface dialog,
														int which)
												{
													hideProgressView();
													dialog.dismiss();
												}
											});
									builder.create().show();
								}

								public void onLoginSucceed()
								{
									// Navigation goes through the handler so it runs on the main
									// thread even if this callback arrives on another thread.
									mLoginHandler.sendEmptyMessage(0);
								}

								public void onTagsSuccessed(Set<String> mTags) {
									
								}

								public void onTagsFail(String error) {
									
								}

								public void onUserUpdateSucceed(String msg) {
									
								}

								public void onUserUpdateFail(String msg) {
									
								}
							});
				}
			}
		});
	}

	public void findView() {

	}

	/**
	 * Returns true only when a ConnectivityManager exists and its active network reports connected
	 * or connecting; a missing service or no active network gives false.
	 */
	public boolean isNetworkAvailable()
	{
		boolean result = false;
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectMgr != null) {
			NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
			if (networkInfo != null) {
				result = networkInfo.isConnectedOrConnecting();
			}
		}

		return result;
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed here by returning true, so only other keys reach
		// super.onKeyDown.
		boolean returnValue = true;
		// While the overlay is up, Back only hides it and the keyboard, leaving the activity open.
		if (showZhezhaoceng && keyCode == KeyEvent.KEYCODE_BACK) {
			hideProgressView();
			CommonUtils.hideSoftKeyboard(LoginActivity.this);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With no overlay, Back hides the keyboard and calls LEIApplication.exitApp instead of
			// the default handling.
			CommonUtils.hideSoftKeyboard(LoginActivity.this);
			LEIApplication.exitApp();
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	private void showProgressView()
	{
		showZhezhaoceng=true;
		// A running fade is cleared first; the fade-in starts only when the layout is INVISIBLE,
		// so a second call while it is shown does nothing.
		mLoginProgressBarLayout.clearAnimation();
		if (mLoginProgressBarLayout.getVisibility() == View.INVISIBLE) {
			Animation showAnimation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			showAnimation
					.setAnimationListener(new ProgressViewAnimationListener(
							true));
			mLoginProgressBarLayout.startAnimation(showAnimation);
		}
	}

	private void hideProgressView()
	{
		showZhezhaoceng=false;
		mLoginProgressBarLayout.clearAnimation();
		// Only a VISIBLE overlay fades out; the listener makes it INVISIBLE once the fade has
		// ended.
		if (mLoginProgressBarLayout.getVisibility() == View.VISIBLE) {
			Animation hideAnimation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			hideAnimation
					.setAnimationListener(new ProgressViewAnimationListener(
							false));
			mLoginProgressBarLayout.startAnimation(hideAnimation);
		}
	}

	/**
	 * mIsShow chooses when visibility changes: a fade-in makes the bar and layout VISIBLE as it
	 * starts so the fade can be seen, and a fade-out hides them only when it ends, so the whole
	 * fade plays.
	 */
	private class ProgressViewAnimationListener implements
			Animation.AnimationListener
	{
		boolean mIsShow;

		ProgressViewAnimationListener(boolean isShow)
		{
			mIsShow = isShow;
		}

		
		public void onAnimationEnd(Animation animation)
		{
			if (!mIsShow) {
				mLoginProgressBar.setVisibility(View.INVISIBLE);
				mLoginProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		
		public void onAnimationRepeat(Animation animation)
		{

		}

		
		public void onAnimationStart(Animation animation)
		{
			if (mIsShow) {
				mLoginProgressBar.setVisibility(View.VISIBLE);
				mLoginProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	
	protected void onDestroy()
	{
		super.onDestroy();
	}

}
