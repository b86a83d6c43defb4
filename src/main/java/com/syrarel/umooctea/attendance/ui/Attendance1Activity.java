/*
 * onCreate runs findView, which wires the back, 刷新 and end controls, and then initData. initData
 * reads the class and roll-call extras, sets the texts and calls loadDetail. loadDetail fetches
 * the sign-in detail and rebuilds the summary line and list. Ending posts to /attendance/end. On
 * success it clears the class's cached roll call through AttendanceUtil, broadcasts
 * MainActivity.ACTION_NEWACTTENDANCE and closes. It shares its layout with AttendanceActivity.
 */
package com.syrarel.umooctea.attendance.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.attendance.model.Attendance;
import com.syrarel.umooctea.attendance.util.AttendanceUtil;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.myclass.ResultLoader;
import com.syrarel.umooctea.util.TimeUtil;
import com.syrarel.umooctea.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The open roll call of extra "attendance" in the class of extra "class": who has signed in so
 * far (reloaded with 刷新), and ending it, which sends the result and closes it.
 */
public class Attendance1Activity extends BaseActivity {

	private ImageButton back_view;
	private TextView title, refresh, info;
	private ListView listView;
	private Button end;
	private Classes mClass;
	private Attendance mAttendance;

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
		// The header's right-hand text view tv_confirm serves as the 刷新 button here; initData
		// makes it visible.
		refresh = (TextView) findViewById(R.id.tv_confirm);
		info = (TextView) findViewById(R.id.attendance_info);
		listView = (ListView) findViewById(R.id.attendance_listview);
		end = (Button) findViewById(R.id.attendance_button);
		back_view.setOnClickListener(this);
		refresh.setOnClickListener(this);
		end.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		back_view.setImageResource(R.drawable.public_title_backview);
		// Both extras are required. The class supplies the title and the key of the cached roll
		// call; the attendance supplies its id and start time.
		mClass = (Classes) getIntent().getSerializableExtra("class");
		mAttendance = (Attendance) getIntent().getSerializableExtra("attendance");
		title.setText(mClass.getClassname());
		refresh.setText("刷新");
		refresh.setVisibility(View.VISIBLE);
		end.setText("结束考勤");
		loadDetail();
	}

	/**
	 * Each call, from initData or 刷新, fetches the whole detail again and replaces the list
	 * adapter, so the list shows only the latest reply.
	 */
	private void loadDetail() {
		ResultLoader.get(this, "/attendance/detail?attendanceID=" + mAttendance.getAttendanceID(),
				new ResultLoader.ResultCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						List<String> rows = new ArrayList<String>();
						int signed = 0;
						JSONArray students = result.optJSONArray("students");
						// A missing "students" array gives an empty list and a 0/0 count. A
						// student counts as signed only when status is exactly 1; any other value
						// shows as 未签到.
						for (int i = 0; students != null && i < students.length(); i++) {
							JSONObject student = students.optJSONObject(i);
							boolean in = student.optInt("status") == 1;
							if (in) {
								signed++;
							}
							rows.add(student.optString("name") + (in ? "    已签到" : "    未签到"));
						}
						// Three students with statuses 1, 0, 1 give three rows and "已签到 2/3" after
						// the formatted start time. The total is the number of rows.
						info.setText(String.format("%s 开始  已签到 %d/%d",
								TimeUtil.loadTime(new Date(mAttendance.getStartTime())), signed,
								rows.size()));
						listView.setAdapter(new ArrayAdapter<String>(Attendance1Activity.this,
								android.R.layout.simple_list_item_1, rows));
					}

					@Override
					public void onFail(String message) {
						// On failure, the previous list and counts stay on screen.
						ToastUtil.showToast(Attendance1Activity.this, "加载失败");
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.tv_confirm:
			loadDetail();
			break;
		case R.id.attendance_button:
			ResultLoader.post(this, "/attendance/end",
					ResultLoader.body("userID", mUser.getUserID(), "attendanceID",
							mAttendance.getAttendanceID()), new ResultLoader.ResultCallback() {
						@Override
						public void onSuccess(JSONObject result) {
							// Clearing the cached roll call first means a later AttendanceActivity
							// for this class shows the start button instead of forwarding here.
							AttendanceUtil.removeAttendance(mClass.getClassID());
							sendBroadcast(new Intent(MainActivity.ACTION_NEWACTTENDANCE));
							ToastUtil.showToast(Attendance1Activity.this, "考勤已结束");
							finish();
						}

						@Override
						public void onFail(String message) {
							// The server's message is shown when it has one; null or empty falls
							// back to a fixed text. The cached roll call stays in place, so ending
							// can be tried again.
							ToastUtil.showToast(Attendance1Activity.this,
									message == null || message.equals("") ? "结束考勤失败!" : message);
						}
					});
			break;
		}
	}
}
