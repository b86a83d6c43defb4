/*
 * Launch screen that decides where the app goes next. onCreate runs a one-time database upgrade
 * when the stored schema version lags the app's, and onWindowFocusChanged then either opens the
 * tutorial on first run or posts message 0 to mCheckAccountHandler. That handler sends the user to
 * the login screen when no stored token exists. Otherwise it logs in again with the stored
 * credentials and then signs in to the chat service, and each path that does not go to login ends
 * by sending message 2. Message 2 waits out the minimum display time, counted from mStartTime, and
 * then opens the main screen.
 */
package com.syrarel.umooctea.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.manager.AccountManager;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Set;

public class SplashActivity extends BaseActivity {

	private RelativeLayout mSplashProgressBarLayout;
	private ProgressBar mSplashProgressBar;
	
	/**
	 * Set in onCreate and compared with mEndTime in the handler to keep the splash on screen for a
	 * minimum time.
	 */
	private long mStartTime;
	private long mEndTime;
	
	/**
	 * Written under the start-code preference when the tutorial is launched; onWindowFocusChanged
	 * skips the tutorial only when this value and the tutorial marker are both stored.
	 */
	public static final int STARTCODE=1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		// When this activity is started again on top of an existing task, it closes at once so the
		// current screen is kept instead of restarting the flow.
		if (!isTaskRoot()) {
			this.finish();
		} else {

			this.setContentView(R.layout.splashactivity);
			
			mStartTime = System.currentTimeMillis();
			
			// 数据库升级操作
			try {
				SharedPreferences pref = LEIApplication
						.getInstance()
						.getSharedPreferences("db_shared_preference",
								MODE_PRIVATE);
				int dbVersion = LEIApplication.DBVERSION;
				// A missing entry reads as 0, so a fresh install also takes the upgrade branch
				// below.
				int oldVersion = pref.getInt("DBVersion", 0);
				
				if (oldVersion == 0 || dbVersion > oldVersion) {

					UserInfo user = ManagerFactory.managerFactory()
							.accountManager().getUser();
					// updateApp runs only for a stored user with a valid ID, but the new version
					// is saved either way, so the upgrade is not retried on the next launch.
					if(user != null && StringUtil.valid(user.getUserID())){
						ManagerFactory.managerFactory().updateApp();
					}
					
					
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt("DBVersion", dbVersion);
					editor.commit();
				}
			} catch (Exception e) {
				// Failures are only printed, so a failed upgrade does not stop the splash from
				// continuing.
				e.printStackTrace();
			}

			// The views are looked up here rather than in findView, which is empty.
			mSplashProgressBarLayout = (RelativeLayout) findViewById(R.id.splash_progress_bar_layout);
			mSplashProgressBar = (ProgressBar) findViewById(R.id.splash_progress_bar);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean returnValue = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the whole task to the background instead of finishing, so the splash and
			// its pending handler messages are not destroyed.
			moveTaskToBack(true);
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus comes back here when the tutorial closes, so the check below runs again and, with
		// the markers now stored, goes on to the account check.
		if (hasFocus) {
			SharedPreferences preferences = getSharedPreferences(
					"BankAppSharedPreference",
					MODE_PRIVATE);
			String tutorialVersion = preferences
					.getString(
							"BankAppSharedPreferenceKeyTurorialVersion2.0.3",
							null);
			int _startCode = preferences.getInt("startcode", -1);
			if (tutorialVersion != null&&_startCode==STARTCODE) {
				// Removing first keeps repeated focus gains from queuing more than one account
				// check.
				mCheckAccountHandler.removeMessages(0);
				mCheckAccountHandler.sendEmptyMessageDelayed(0, 300);
			} else {
				
				// Both markers are stored before the tutorial opens, so it is shown only once.
				preferences.edit().putInt("startcode", STARTCODE).commit();
				preferences.edit().putString(
						"BankAppSharedPreferenceKeyTurorialVersion2.0.3", "1")
						.commit();
				preferences.edit().commit();
				Intent intent = new Intent(this, TutorialActivity.class);
				intent.putExtra("TutorialActivitySplashBool", true);
				startActivity(intent);
			}
		}
	}

	/**
	 * Created on the main thread with its looper, so messages sent from login and chat callbacks,
	 * even on worker threads, are handled on the UI thread where goNext starts activities.
	 */
	private Handler mCheckAccountHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Message 2 means the account work is done; any other what value, here 0, starts the
			// account check.
			if (msg.what == 2) {
				mEndTime = System.currentTimeMillis();
				
				// This is the time since onCreate. The splash is held until mTimeOutTime has
				// passed. For example, if mTimeOutTime were 2000 and 500 ms had elapsed, message 2
				// would come again in 1500 ms.
				int time = (int) (mEndTime - mStartTime);
				
				if (time < mTimeOutTime) {
					sendEmptyMessageDelayed(2, mTimeOutTime - time);
					return;
				}
				// 转移至主界面
				goNext(MainActivity.class);

			} else {
				AccountManager accountManager = ManagerFactory
						.managerFactory().accountManager();

				// Without a stored user or a valid token there is nothing to log in with, so the
				// login screen opens.
				if (accountManager.getUser() == null
						|| !StringUtil.valid(accountManager.getUser()
								.getToken())) {
					
					goNext(LoginActivity.class);

				} else {
					String loginName = accountManager.getUser()
							.getLoginName();
					String loginPassword = accountManager.getUser()
							.getPassword();

					// Offline, the server login is skipped and the else branch sends message 2
					// directly.
					if (SplashActivity.this.isNetworkAvailable()) {

						accountManager.performLogin(loginName, loginPassword,
								new AccountManager.AccountManagerCallback() {

									@Override
									public void onLoginFail(String errorMessage) {
										 if (errorMessage == null) {
											 
											 goNext(LoginActivity.class);
												
										 } else {
											goNext(LoginActivity.class);
										 }

									}
									
									@Override
									public void onUserUpdateSucceed(String token) {
									}

									@Override
									public void onUserUpdateFail(String errorMessage) {
									}

									@Override
									public void onLoginSucceed() {
										// If the chat client is already signed in under this
										// user's ID, no chat login is needed; a session under a
										// different ID is logged out and replaced.
										if (EMChat.getInstance().isLoggedIn()) {
											if (EMChatManager.getInstance()
													.getCurrentUser()
													.equals(mUser.getUserID())) {

												mCheckAccountHandler
														.sendEmptyMessage(2);
											} else {
												EMChatManager.getInstance()
														.logout(null);
												// The chat login runs on a new thread, and its
												// callbacks only post to the handler instead of
												// touching views.
												new Thread() {
													@Override
													public void run() {
														String _loginName = mUser
																.getUserID();

														EMChatManager
																.getInstance()
																.login(_loginName,
																		"CHAT_PASSWORD",
																		new EMCallBack() {

																			@Override
																			public void onSuccess() {
																				// 成功登入
																				mCheckAccountHandler
																						.sendEmptyMessage(2);
																			}

																			@Override
																			public void onProgress(
																					int arg0,
																					String arg1) {
																			}

																			@Override
																			public void onError(
																					int arg0,
																					String arg1) {
																				// 登入失败出错提示或者对应操作
																				mCheckAccountHandler
																						.sendEmptyMessage(2);
																				// A chat login error still continues to the main
																				// screen; the error code and message are sent to the
																				// analytics service as an error report.
																				MobclickAgent
																						.reportError(
																								SplashActivity.this
																										.getBaseContext(),
																								new Exception(
																										"errorCode:"
																												+ arg0
																												+ "   msg:"
																												+ arg1));
																			}
																		});
													}
												}.start();

											}
										} else {
											// No chat session exists yet, so the same chat login
											// runs without a logout first.
											new Thread() {
												@Override
												public void run() {
													String _loginName = mUser
															.getUserID();

													EMChatManager
															.getInstance()
															.login(_loginName,
																	"CHAT_PASSWORD",
																	new EMCallBack() {

																		@Override
																		public void onSuccess() {
																			// 成功登入
																			mCheckAccountHandler
																					.sendEmptyMessage(2);
																		}

																		@Override
																		public void onProgress(
																				int arg0,
																				String arg1) {
																		}

																		@Override
																		public void onError(
																				int arg0,
																				String arg1) {
																			// 登入失败出错提示或者对应操作
																			
																			mCheckAccountHandler
																					.sendEmptyMessage(2);
																			MobclickAgent
																					.reportError(
																							SplashActivity.this
																									.getBaseContext(),
																							new Exception(
																									"errorCode:"
																											+ arg0
																											+ "   msg:"
																											+ arg1));
																		}
																	});
												}
											}.start();
										}

									}

									@Override
								 	public void onTagsSuccessed(Set<String> mTags) {
								 	}
								 	
									@Override
								 	public void onTagsFail(String errMsg) {
									}
								
								});

					} else {
						
						mCheckAccountHandler.sendEmptyMessage(2);
						
						
					}
				}
			}

		}

	};

	/**
	 * Returns true only when the connectivity service exists and reports an active network that is
	 * connected or still connecting.
	 */
	public boolean isNetworkAvailable() {
		boolean netState = false;
		ConnectivityManager connectManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectManager != null) {
			NetworkInfo activeNetwork = connectManager.getActiveNetworkInfo();
			if (activeNetwork != null) {
				netState = activeNetwork.isConnectedOrConnecting();
			}
		}
		return netState;
	}

	// 显示进度条
	private void showProgressView() {
		// Clearing first stops any fade already in progress before a new one starts.
		mSplashProgressBarLayout.clearAnimation();

		// Fades in only from INVISIBLE, so a visible or gone layout is left as it is.
		if (mSplashProgressBarLayout.getVisibility() == View.INVISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			animation
					.setAnimationListener(new ProgressViewAnimationListener(
							true));
			mSplashProgressBarLayout.startAnimation(animation);
		}
	}

	// 隐藏进度条
	private void hideProgressView() {
		mSplashProgressBarLayout.clearAnimation();

		// Fades out only while VISIBLE; the listener hides the views once the fade ends.
		if (mSplashProgressBarLayout.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			animation
					.setAnimationListener(new ProgressViewAnimationListener(
							false));

			mSplashProgressBarLayout.startAnimation(animation);
		}
	}

	// 进度条动画监听
	private class ProgressViewAnimationListener implements Animation.AnimationListener {

		/**
		 * True for the fade-in listener; only a fade-out listener (false) changes visibility when
		 * its animation ends.
		 */
		boolean mIsShow;

		ProgressViewAnimationListener(boolean isShow) {
			mIsShow = isShow;
		}

		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				// Hiding after the fade lets the fade-out play fully, and leaves the layout
				// INVISIBLE, the state showProgressView fades in from.
				mSplashProgressBar.setVisibility(View.INVISIBLE);
				mSplashProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
 	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	protected void findView() {

	}

	/**
	 * Starts the given screen and finishes the splash so Back from that screen does not return
	 * here; SINGLE_TOP avoids a second copy when the target is already at the top of the stack.
	 */
	private void goNext(Class clazz) {
		Intent intent = new Intent(this, clazz);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		this.startActivity(intent);
		this.finish();
	}

}
