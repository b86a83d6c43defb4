/*
 * Shows a user's profile and, when opened for the signed-in user, lets the name, sex, email and
 * phone be edited and submitted. onCreate binds the views in findView, then initData takes one of
 * two paths: the signed-in user's own data read from mUser, or a contact's data fetched through
 * UserManager. Both paths end in setUserInfo, which copies the buffered fields into the views.
 * Tapping a row opens showDialog or showSexChoiceDialog, which check the input and write only to
 * the on-screen TextViews and mSex. updatePersonInfo then reads those views back, checks them
 * again and sends a map to the account manager.
 */
package com.syrarel.umooctea.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.table.UserInfo;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.contact.model.ContactUser;
import com.syrarel.umooctea.manager.AccountManager;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.message.utils.CommonUtils;
import com.syrarel.umooctea.message.utils.UserUtils;
import com.syrarel.umooctea.util.ToastUtil;
import com.syrarel.user.manager.UserManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class PersonalActivity extends BaseActivity {
	private ImageButton back;
	private TextView tv_mid, confirm;
	private View rview;
	private TextView sex, phone, email, userName, realName;
	private LinearLayout ll_stuname, ll_sex, ll_email, ll_phone;
	private ImageView rep1, rep2, rep4, icon;
	private View stuid_topline;
	/**
	 * Holds whichever dialog was built last; both dialog builders replace it, and their listeners
	 * dismiss through this field.
	 */
	private Dialog mDialog;
	private EditText input_text;
	private UserInfo userInfo;
	/**
	 * Values buffered from the chosen source so setUserInfo can fill the views in one place;
	 * userName1 and userID1 are also sent unchanged on update.
	 */
	private String userName1, realName1, email1, studentID1, telphone1,
			userID1;
	private int sex1;
	private int role1;
	private ContactUser mContact;
	/**
	 * The sex code that is submitted; setUserInfo seeds it from sex1, and the sex dialog
	 * overwrites it with 1 or 0.
	 */
	private int mSex;
	private boolean unfold = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_per_info);
		findView();
		initData();
	}

	@Override
	public void findView() {
		RelativeLayout top_lay = (RelativeLayout) this
				.findViewById(R.id.top_title);
		back = (ImageButton) findViewById(R.id.ib_leftview);
		tv_mid = (TextView) findViewById(R.id.tv_midtext);
		confirm = (TextView) findViewById(R.id.tv_confirm);
		confirm.setBackgroundColor(getResources().getColor(R.color.blank));
		confirm.setTextColor(getResources().getColor(R.color.white_bg));

		rview = findViewById(R.id.ib_rightview);
		top_lay.setBackgroundColor(Color.parseColor("#00000000"));
		stuid_topline = findViewById(R.id.stu_id_topline);
		rep1 = (ImageView) findViewById(R.id.rep1);
		rep2 = (ImageView) findViewById(R.id.rep2);
		rep4 = (ImageView) findViewById(R.id.rep4);
		if (top_lay == null) {
			ToastUtil.showToast(PersonalActivity.this, "标题为null");
		}
		back.setImageResource(R.drawable.back_img);
		icon = (ImageView) findViewById(R.id.iv_inimage);
		userName = (TextView) findViewById(R.id.tv_name);

		realName = (TextView) findViewById(R.id.tv_realname1);

		sex = (TextView) findViewById(R.id.sex1);

		email = (TextView) findViewById(R.id.tv_email1);

		phone = (TextView) findViewById(R.id.tv_phonenum1);

		ll_stuname = (LinearLayout) findViewById(R.id.ll_stuname);
		ll_email = (LinearLayout) findViewById(R.id.ll_email);
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
		ll_sex = (LinearLayout) findViewById(R.id.ll_sex);

		back.setOnClickListener(this);
		confirm.setOnClickListener(this);
	}

	@Override
	public void initData() {
		tv_mid.setTextColor(getResources().getColor(R.color.white_bg));
		tv_mid.setText("个人资料");

		// The "user" extra must be present for either path; without it only a toast is shown and
		// every field stays blank.
		Serializable obj = getIntent().getSerializableExtra(
				"user");
		String me = getIntent().getStringExtra("who");
		if (obj != null) {
			// A "who" extra marks the own-profile path: values come from mUser, and only on this
			// path are the confirm button shown and the four rows made clickable.
			if (me != null) {
				userName1 = mUser.getLoginName();
				realName1 = mUser.getName();
				role1 = mUser.getRole();
				userID1 = mUser.getUserID();
				email1 = mUser.getEmail();
				studentID1 = mUser.getStudentID();
				telphone1 = mUser.getTelphone();
				sex1 = mUser.getSex();
				confirm.setText("确定");
				confirm.setVisibility(View.VISIBLE);
				ll_stuname.setOnClickListener(this);
				ll_email.setOnClickListener(this);
				ll_phone.setOnClickListener(this);
				ll_sex.setOnClickListener(this);
				rview.setVisibility(View.GONE);
				setUserInfo();

			} else {
				// Contact path: the edit arrows are hidden and no row listeners are attached, so
				// the profile is read-only here. The extra is cast to ContactUser, so the caller
				// must pass that type on this path.
				rep1.setVisibility(View.GONE);
				rep2.setVisibility(View.GONE);
				rep4.setVisibility(View.GONE);

				mContact = (ContactUser) getIntent().getSerializableExtra(
						"user");
				int userID = mContact.getUserID();
				UserManager userManager = new UserManager(PersonalActivity.this);
				userManager
						.requestUser(userID, new UserManager.Callback() {

							@Override
							public void onRequestUserSuccessed(UserInfo user) {
								// Names come from the passed contact and the rest from the fetched
								// record. setUserInfo runs only inside this callback, so the views
								// stay empty until the request succeeds.
								userName1 = mContact.getUserName();
								realName1 = mContact.getName();
								role1 = user.getRole();
								email1 = user.getEmail();
								studentID1 = user.getStudentID();
								telphone1 = user.getTelphone();
								sex1 = user.getSex();
								userID1 = mUser.getUserID();

								setUserInfo();

							}

							@Override
							public void onRequestUserFailed() {

							}

							@Override
							public void onRequestUsersSuccessed(
									List<UserInfo> users) {

							}

							@Override
							public void onRequestUsersFailed() {

							}

							@Override
							public void onDbException(DbException e) {

							}

						});

			}

		} else {
			Toast.makeText(getApplicationContext(), "没有获取到用户信息",
					Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Also resets mSex, so a later submit without opening the sex dialog sends the loaded value.
	 */
	private void setUserInfo() {
		userName.setText(userName1);
		realName.setText(realName1);
		email.setText(email1);
		phone.setText(telphone1);

		mSex = sex1;
		// The avatar is chosen from role and sex together.
		UserUtils.setUserAvatar(role1, sex1, icon);
		sex.setText(UserUtils.getSex(sex1));

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// The name row edits the realName view, not userName. The prompt string passed here is
		// also the key the dialog's confirm handler switches on.
		case R.id.ll_stuname:
			showDialog(realName, "请输入用户名");

			break;
		case R.id.ll_sex:
			showSexChoiceDialog(sex);

			break;
		case R.id.ll_email:
			showDialog(email, "请输入邮箱");
			break;
		case R.id.ll_phone:
			showDialog(phone, "请输入电话");
			break;

		case R.id.ib_leftview:
			finish();
			break;
		case R.id.tv_confirm:
			updatePersonInfo();
			break;

		default:
			break;
		}
	}

	/*
	 * 显示Dialog
	 */
	private void showDialog(final TextView textDialog, final String content) {
		// Builds a text-input dialog prefilled with the field's current trimmed text, with the
		// cursor placed at the end.
		mDialog = CommonUtils.getDialog(this, R.layout.endgroup_dialog);
		mDialog.setCanceledOnTouchOutside(false); // 设置点击外部不能取消dialog

		input_text = (EditText) mDialog.findViewById(R.id.input_text);
		TextView dialogTitle = (TextView) mDialog
				.findViewById(R.id.title_name);
		dialogTitle.setText(content);

		final String currentText = textDialog.getText().toString().trim();

		input_text.setText(currentText);
		input_text.setSelection(currentText.length()); // 光标移动到末端

		input_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					input_text
							.setBackgroundResource(R.drawable.input_bar_bg_active);
				} else {
					input_text
							.setBackgroundResource(R.drawable.input_bar_bg_normal);
				}
			}
		});

		mDialog.findViewById(R.id.cancel_text).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});

		mDialog.findViewById(R.id.confirm_text).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String message = input_text.getText().toString().trim();

						// Dispatches on the prompt text, so every string passed to showDialog must
						// match one of these labels exactly; any other prompt just closes the
						// dialog.
						switch (content) {
						case "请输入用户名":

							// Each break below falls through to the dismiss code, so invalid input
							// shows a toast, closes the dialog and leaves the field unchanged.
							if (TextUtils.isEmpty(message)
									|| message.contains(" ")) {
								ToastUtil.showToast(PersonalActivity.this,
										"姓名为空,或包含空格！");
								break;
							} else {
								textDialog.setText(message);
								break;
							}

						case "请输入邮箱":
							// Accepts letters, digits, underscore, hyphen and dot before the @.
							// After it comes either a bracketed three-number prefix or one or more
							// labels ending in a dot, and the address ends in 2 to 4 letters or 1
							// to 3 digits.
							Pattern pattern = Pattern
									.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
							if (TextUtils.isEmpty(message)) {
								ToastUtil.showToast(PersonalActivity.this,
										"邮箱为空,或包含空格！");
								break;
							} else if (!pattern.matcher(message).find()) {
								ToastUtil.showToast(PersonalActivity.this,
										"邮箱格式有误！请重新输入！");
								break;
							} else {
								textDialog.setText(message);
								break;
							}

						case "请输入电话":
							// Requires eleven digits: a listed three-digit prefix plus eight more.
							// So 13812345678 passes, while 14612345678 fails because 14 must be
							// followed by 5 or 7.
							Pattern pattern1 = Pattern
									.compile("^(13[0-9]|15[012356789]|17[6780]|18[0-9]|14[57])[0-9]{8}$");
							// 电话可以为空，为空时不修改
							if ("".equals(message)) {
								break;
							} else {
								if (!pattern1.matcher(message).find()) {
									ToastUtil.showToast(PersonalActivity.this,
											"手机格式有误！请重新输入！");
									break;
								} else {
									textDialog.setText(message);
									break;
								}
							}
						}

						// For every outcome, focus is cleared before the dialog is dismissed and
						// the keyboard is hidden afterwards.
						input_text.clearFocus();
						mDialog.dismiss();
						CommonUtils
								.hideSoftKeyboard(PersonalActivity.this);// 隐藏软键盘
					}
				});

		mDialog.show();
		CommonUtils.showSoftKeyboard(input_text);
	}

	private void updatePersonInfo() {

		// Reads the views rather than the buffered fields, so the values edited in the dialogs are
		// what gets sent.
		String newRealname = realName.getText().toString().trim();
		String newEmail = email.getText().toString().trim();
		String newTelphone = phone.getText().toString().trim();

		// The checks run in the order name, email, phone; the first failure shows its toast and
		// nothing is sent.
		if (TextUtils.isEmpty(newRealname) || newRealname.contains(" ")) {
			ToastUtil.showToast(PersonalActivity.this, "姓名为空,或包含空格！");
		} else {
			if (TextUtils.isEmpty(newEmail)) {
				ToastUtil.showToast(PersonalActivity.this, "邮箱为空,或包含空格！");

			} else {

				Pattern pattern = Pattern
						.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
				if (!pattern.matcher(newEmail).find()) {

					ToastUtil.showToast(PersonalActivity.this, "邮箱格式有误！请重新输入！");
				} else {
					Pattern pattern1 = Pattern
							.compile("^(13[0-9]|15[012356789]|17[6780]|18[0-9]|14[57])[0-9]{8}$");
					// An empty phone skips the pattern check and is submitted as an empty string;
					// both branches build the same map.
					if (!"".equals(newTelphone)) {
						if (!pattern1.matcher(newTelphone).find()) {
							ToastUtil.showToast(PersonalActivity.this,
									"电话号码格式有误！请重新输入！");
						} else {
							HashMap<String, String> arg = new HashMap<String, String>();

							// These are the keys passed to updateUserInfo; sex is sent as the
							// decimal text of mSex, for example "1".
							arg.put("userID", userID1);
							arg.put("userName", userName1);
							arg.put("name", newRealname);
							arg.put("email", newEmail);
							arg.put("sex", "" + mSex);
							arg.put("telephone", newTelphone);
							ManagerFactory.managerFactory().accountManager()
									.updateUserInfo(arg, new AccountManager.AccountUpdateCallback() {
										@Override
										public void onUpdatePwdSuccessed() {
										}
										@Override
										public void onUpdatePwdFailed(String error) {
										}
										@Override
										public void onUpdateInfoSuccessed() {
											// On success the activity closes; on failure the
											// manager's error text is shown and the screen stays
											// open for another try.
											ToastUtil.showToast(PersonalActivity.this,"个人资料修改成功!");
											finish();
										}
										@Override
										public void onUpdateInfoFailed(String error) {
											ToastUtil.showToast(PersonalActivity.this,error);
										}
									});
						}
					} else {
						HashMap<String, String> arg = new HashMap<String, String>();
						arg.put("userID", userID1);
						arg.put("userName", userName1);
						arg.put("name", newRealname);
						arg.put("email", newEmail);
						arg.put("sex", "" + mSex);
						arg.put("telephone", newTelphone);

						ManagerFactory.managerFactory().accountManager()
								.updateUserInfo(arg, new AccountManager.AccountUpdateCallback() {
									@Override
									public void onUpdatePwdSuccessed() {
									}
									@Override
									public void onUpdatePwdFailed(String error) {
									}
									@Override
									public void onUpdateInfoSuccessed() {
										ToastUtil.showToast(PersonalActivity.this,"个人资料修改成功!");
										finish();
									}
									@Override
									public void onUpdateInfoFailed(String error) {
										ToastUtil.showToast(PersonalActivity.this,error);
									}
								});

					}
				}

			}
		}
	}

	/*
	 * 展示性别选择dialog
	 */
	private void showSexChoiceDialog(final TextView textView) {
		// The current label decides which option starts out marked; any other text leaves both
		// options unmarked.
		String s = textView.getText().toString().trim();
		mDialog = CommonUtils.getDialog(this, R.layout.changesex_dialog);
		final ImageView male = (ImageView) mDialog
				.findViewById(R.id.cho_male_img);
		final ImageView female = (ImageView) mDialog
				.findViewById(R.id.cho_female_img);
		if (s.equals("男")) {
			male.setBackgroundResource(R.drawable.choose);

		} else if (s.equals("女")) {
			female.setBackgroundResource(R.drawable.choose);
		}
		mDialog.findViewById(R.id.cho_male_rela).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Choosing an option marks it, clears the other, updates the label and
						// mSex, and closes the dialog; nothing is sent until confirm is tapped.
						male.setBackgroundResource(R.drawable.choose);
						female.setBackgroundResource(0);
						textView.setText("男");
						mSex = 1;
						mDialog.dismiss();
					}
				});

		mDialog.findViewById(R.id.cho_female_rela).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						female.setBackgroundResource(R.drawable.choose);
						male.setBackgroundResource(0);
						textView.setText("女");
						mSex = 0;
						mDialog.dismiss();
					}
				});
		mDialog.show();
	}

}
