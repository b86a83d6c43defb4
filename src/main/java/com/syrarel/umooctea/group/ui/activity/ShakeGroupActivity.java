/*
 * Loads the names of the passed class's students, then on each strong shake deals them at random
 * into the number of groups typed in and lists the groups. initData fetches the names through
 * ResultLoader. The accelerometer listener is active only between onResume and onPause.
 * onSensorChanged filters and spaces out shakes before calling makeGroups, which reads the group
 * count and rebuilds the list.
 */
package com.syrarel.umooctea.group.ui.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.myclass.ResultLoader;
import com.syrarel.umooctea.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shaking the phone splits the students of the class in extra "myClass" at random into the
 * number of groups typed in, and lists the groups.
 */
public class ShakeGroupActivity extends BaseActivity implements SensorEventListener {

	private ImageButton back_view;
	private TextView title, hint;
	private EditText groupCount;
	private ListView listView;
	private Classes mClass;
	/**
	 * Null until the load succeeds; makeGroups does nothing while it is null or empty, so shakes
	 * before loading are ignored.
	 */
	private List<String> mStudents;
	private SensorManager mSensorManager;
	/**
	 * Time in milliseconds of the last accepted shake; it starts at 0, so the first strong shake
	 * passes the one-second check.
	 */
	private long mLastShake;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_group_activity);
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		hint = (TextView) findViewById(R.id.shake_hint);
		groupCount = (EditText) findViewById(R.id.shake_group_count);
		listView = (ListView) findViewById(R.id.shake_group_listview);
		back_view.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		back_view.setImageResource(R.drawable.public_title_backview);
		title.setText("摇一摇分组");
		// The intent must carry a Classes under "myClass", because the request path below reads
		// its id.
		mClass = (Classes) getIntent().getSerializableExtra("myClass");
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		ResultLoader.get(this, "/class/students?classID=" + mClass.getClassID(),
				new ResultLoader.ResultCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						mStudents = new ArrayList<String>();
						JSONArray students = result.optJSONArray("students");
						// A missing "students" array leaves the list empty, which shows the
						// no-students hint.
						for (int i = 0; students != null && i < students.length(); i++) {
							// Only names are kept, so two students with the same name stay as two
							// separate entries.
							mStudents.add(students.optJSONObject(i).optString("name"));
						}
						hint.setText(mStudents.isEmpty() ? "当前班级还没有学生" : "摇一摇手机，随机分组");
					}

					@Override
					public void onFail(String message) {
						hint.setText("加载学生失败");
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the sensor off while the screen is
		// not in front.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Length of the acceleration vector minus gravity (9.81), so a phone at rest gives about
		// 0; passing the threshold of 12 needs a total of about 21.8 m/s².
		double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		// Shakes less than a second after the last accepted one are ignored, so one movement does
		// not regroup several times.
		if (force > 12 && System.currentTimeMillis() - mLastShake > 1000) {
			mLastShake = System.currentTimeMillis();
			makeGroups();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void makeGroups() {
		if (mStudents == null || mStudents.isEmpty()) {
			return;
		}
		int count;
		try {
			// Blank or non-numeric input counts as 0, which the range check below rejects.
			count = Integer.parseInt(groupCount.getText().toString().trim());
		} catch (NumberFormatException e) {
			count = 0;
		}
		// More groups than students would leave some groups empty, so the count must lie between 1
		// and the number of students.
		if (count < 1 || count > mStudents.size()) {
			ToastUtil.showToast(this, "组数应在1到" + mStudents.size() + "之间");
			return;
		}
		// Shuffles a copy, so mStudents keeps its loaded order for the next shake.
		List<String> students = new ArrayList<String>(mStudents);
		Collections.shuffle(students);
		List<String> groups = new ArrayList<String>();
		for (int g = 0; g < count; g++) {
			StringBuilder members = new StringBuilder();
			// Deals round-robin: group g takes positions g, g+count and so on, so 7 students in 3
			// groups give sizes 3, 2 and 2.
			for (int i = g; i < students.size(); i += count) {
				// The separator is added before every name except the first.
				members.append(members.length() == 0 ? "" : "、").append(students.get(i));
			}
			groups.add("第" + (g + 1) + "组: " + members);
		}
		// A new adapter each time replaces the previous grouping.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				groups));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ib_leftview) {
			finish();
		}
	}
}
