package com.syrarel.umooctea.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.message.utils.CommonUtils;
import com.syrarel.umooctea.util.UmengRecordUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's screens: registers itself in LEIApplication.ctxs while alive and keeps the
 * signed-in user (null before login) in mUser.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

	protected UserInfo mUser;

	/** The least time in ms a splash screen stays up. */
	protected int mTimeOutTime = 2000;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LEIApplication.ctxs.add(this);
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read so a screen shows the user as changed elsewhere (e.g. the edited profile).
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		LEIApplication.ctxs.remove(this);
		super.onDestroy();
	}

	protected abstract void findView();

	protected void initView() {
	}

	protected void initData() {
	}

	@Override
	public void onClick(View v) {
	}

	public void exitApp() {
		LEIApplication.exitApp();
	}

	/** The user's course with this id, or null. */
	public StoreCourse getCourse(String courseID) {
		return ManagerFactory.managerFactory().courseManager().getStoreCourse(courseID);
	}

	public boolean isNetworkAvailable() {
		return CommonUtils.isNetWorkConnected(this);
	}

	public void showMsg(String msg, int duration) {
		Toast.makeText(this, msg, duration).show();
	}

	public void showMsg(int resId, int duration) {
		Toast.makeText(this, resId, duration).show();
	}

	public void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("请稍候...");
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.show();
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/** Reports an analytics event. */
	public void Mobclick(String eventId) {
		UmengRecordUtil.getInstance().startRecord(eventId);
	}
}
