/*
 * Loads one class's list from the server and shows it as two-line rows. Subclasses supply the
 * title, request path, the reply's array key and a row mapper. initData sends a GET through
 * ResultLoader, and on success turns each element of the array into a row of a SimpleAdapter. The
 * list's empty view shows a no-records text after a load or a failure text after a failed one.
 */
package com.syrarel.umooctea.myclass;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.entity.Classes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A read-only list of one class (extra "myClass") from the server: each element of the reply's
 * array becomes a two-line row.
 */
public abstract class ClassToolListActivity extends BaseActivity {

	private ImageButton back_view;
	private TextView title, empty;
	private ListView listView;
	protected Classes mClass;

	protected abstract String getTitleText();

	/** Request path with query, e.g. "/vote/list?classID=3". */
	protected abstract String getPath();

	protected abstract String getArrayKey();

	/** The two lines of one row. */
	protected abstract String[] getRow(JSONObject item);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_tool_list_activity);
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		empty = (TextView) findViewById(R.id.tool_empty_text);
		listView = (ListView) findViewById(R.id.tool_listview);
		back_view.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		back_view.setImageResource(R.drawable.public_title_backview);
		title.setText(getTitleText());
		// Must run before getPath below, because subclasses build the path from mClass; classID 3
		// gives "/classtest/list?classID=3".
		mClass = (Classes) getIntent().getSerializableExtra("myClass");
		listView.setEmptyView(empty);
		ResultLoader.get(this, getPath(), new ResultLoader.ResultCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				JSONArray items = result.optJSONArray(getArrayKey());
				// A missing array key leaves items null, so no rows are added and the empty view
				// shows.
				for (int i = 0; items != null && i < items.length(); i++) {
					// getRow must return at least two strings; only the first two are read.
					String[] lines = getRow(items.optJSONObject(i));
					Map<String, String> row = new HashMap<String, String>();
					row.put("line1", lines[0]);
					row.put("line2", lines[1]);
					rows.add(row);
				}
				// Set only once a load succeeds, so the no-records text appears just for a list
				// that really is empty.
				empty.setText("暂无记录");
				listView.setAdapter(new SimpleAdapter(ClassToolListActivity.this, rows,
						android.R.layout.simple_list_item_2, new String[] { "line1", "line2" },
						new int[] { android.R.id.text1, android.R.id.text2 }));
			}

			@Override
			public void onFail(String message) {
				empty.setText("加载失败");
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ib_leftview) {
			finish();
		}
	}
}
