/*
 * initData first asks AttendanceUtil for a cached open roll call of the class and, when there is
 * one, forwards to Attendance1Activity at once. Otherwise the start button posts /attendance/start
 * with the user and class ids. On success it caches the returned roll call, broadcasts
 * MainActivity.ACTION_NEWACTTENDANCE and forwards the same way. Forwarding always finishes this
 * screen.
 */
package com.syrarel.umooctea.attendance.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.attendance.model.Attendance;
import com.syrarel.umooctea.attendance.util.AttendanceUtil;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.myclass.ResultLoader;
import com.syrarel.umooctea.util.ToastUtil;

import org.json.JSONObject;

/**
 * Starts a roll call in the class of extra "class" and goes on to it. A class with an open roll
 * call goes straight there.
 */
public class AttendanceActivity extends BaseActivity {

	private ImageButton back_view;
	private TextView title, info;
	private Button start;
	private Classes mClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendance_activity);
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		info = (TextView) findViewById(R.id.attendance_info);
		start = (Button) findViewById(R.id.attendance_button);
		// The sign-in list in the shared layout belongs to the open-roll-call screen, so it is
		// hidden here.
		findViewById(R.id.attendance_listview).setVisibility(View.GONE);
		back_view.setOnClickListener(this);
		start.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		back_view.setImageResource(R.drawable.public_title_backview);
		title.setText("考勤");
		mClass = (Classes) getIntent().getSerializableExtra("class");
		// A class 一班 with 30 students reads "一班  30 学生".
		info.setText(mClass.getClassname() + "  " + mClass.getStudents() + " 学生");
		start.setText("开始考勤");
		// A cached roll call was started and not ended, so this screen replaces itself with it
		// rather than starting a second one.
		Attendance attendance = AttendanceUtil.getAttendanceNotsendBroadcast(mClass.getClassID());
		if (attendance != null) {
			openAttendance(attendance);
		}
	}

	private void openAttendance(Attendance attendance) {
		Intent intent = new Intent(this, Attendance1Activity.class);
		intent.putExtra("class", mClass);
		intent.putExtra("attendance", attendance);
		startActivity(intent);
		// Finishing after startActivity keeps this screen off the back stack, so Back from the
		// roll call returns to whatever opened it.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.attendance_button:
			// Disabled until the request answers, so a second tap cannot start two roll calls.
			// Only the failure path enables it again, since success leaves the screen.
			start.setEnabled(false);
			ResultLoader.post(this, "/attendance/start",
					ResultLoader.body("userID", mUser.getUserID(), "classID", mClass.getClassID()),
					new ResultLoader.ResultCallback() {
						@Override
						public void onSuccess(JSONObject result) {
							// optInt and optLong give 0 when attendanceID or startTime is missing
							// from the reply. The roll call is cached under the class id before
							// forwarding.
							Attendance attendance = new Attendance(result.optInt("attendanceID"),
									mClass.getClassID(), result.optLong("startTime"));
							AttendanceUtil.saveAttendance(attendance);
							sendBroadcast(new Intent(MainActivity.ACTION_NEWACTTENDANCE));
							openAttendance(attendance);
						}

						@Override
						public void onFail(String message) {
							start.setEnabled(true);
							ToastUtil.showToast(AttendanceActivity.this,
									message == null || message.equals("") ? "发起考勤失败!" : message);
						}
					});
			break;
		}
	}
}
