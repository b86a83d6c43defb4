/*
 * onCreate binds the views and the fixed settings once. onResume reloads the class list from the
 * class manager each time the screen comes back, so changes made in the details screen show up.
 * mClasses keeps the same order as the adapter rows, so a tapped position picks its class directly
 * and hands it to ClassDetailsActivity through that activity's static field.
 */
package com.syrarel.umooctea.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.myclass.ClassAllApActivity;
import com.syrarel.umooctea.myclass.ClassDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班级管理: the way to the join/leave applications (with the waiting count from extra
 * "applySum") and the list of all the teacher's classes, archived ones included, each opening
 * its details.
 */
public class ClassManagerActivity extends BaseActivity {

	private ImageButton back_view;
	private TextView title, applyCount;
	private ListView listView;
	private List<Classes> mClasses = new ArrayList<Classes>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_manager_activity);
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		applyCount = (TextView) findViewById(R.id.manager_apply_count);
		listView = (ListView) findViewById(R.id.manager_class_listview);
		back_view.setOnClickListener(this);
		findViewById(R.id.manager_apply_rel).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		back_view.setImageResource(R.drawable.public_title_backview);
		title.setText("班级管理");
		// A missing extra reads as 0, and then the count badge is hidden.
		int applySum = getIntent().getIntExtra("applySum", 0);
		applyCount.setText("" + applySum);
		applyCount.setVisibility(applySum > 0 ? View.VISIBLE : View.GONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The class is passed through a static field, not an intent extra, so it must be
				// set before the activity starts.
				ClassDetailsActivity.mClass = mClasses.get(position);
				startActivity(new Intent(ClassManagerActivity.this, ClassDetailsActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is cleared before it is refilled so that each resume does not add duplicate
		// rows; a null from getClasses leaves it empty.
		mClasses.clear();
		List<Classes> classes = ManagerFactory.managerFactory().classManager().getClasses();
		if (classes != null) {
			mClasses.addAll(classes);
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Classes c : mClasses) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", c.getClassname());
			// A class with year 2016, 40 students and a non-zero life shows "2016  40 学生  已归档";
			// with life 0 the archive suffix is dropped.
			row.put("info", c.getYear() + "  " + c.getStudents() + " 学生"
					+ (c.getLife() == 0 ? "" : "  已归档"));
			rows.add(row);
		}
		// A new adapter is built on each resume. It maps "name" to the first text line and "info"
		// to the second.
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "info" }, new int[] { android.R.id.text1,
						android.R.id.text2 }));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.manager_apply_rel:
			startActivity(new Intent(this, ClassAllApActivity.class));
			break;
		}
	}
}
