/*
 * One edit screen serves three class fields. initData picks the field by which extra is present,
 * trying classname, then classcode, and otherwise year, and it records the server key and result
 * code for that field. Save trims the text, refuses an empty value, and posts the key and value
 * through MyClassManager.modifyClass. On success it broadcasts "classupdate" and returns the
 * trimmed value.
 */
package com.syrarel.umooctea.myclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.util.ToastUtil;

/**
 * Edits the class name, code or year, whichever extra ("classname", "classcode", "classyear")
 * came with the start; "classid" names the class. The new value is saved on the server, then
 * returned in "input" with result code RESULT_UPDATE_CLASSNAME, _CLASSCODE or _CLASSYEAR.
 */
public class ModifyInfoActivity extends BaseActivity {

	private ImageButton back_view;
	private TextView title, save;
	private EditText input;
	/**
	 * key is the server field name, which differs from the extra name for two fields: "classcode"
	 * maps to "code" and "classyear" maps to "year".
	 */
	private String key, classID;
	private int resultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_info);
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		save = (TextView) findViewById(R.id.tv_confirm);
		input = (EditText) findViewById(R.id.modify_edit);
		back_view.setOnClickListener(this);
		save.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		back_view.setImageResource(R.drawable.public_title_backview);
		save.setText("保存");
		save.setVisibility(View.VISIBLE);
		Intent intent = getIntent();
		classID = intent.getStringExtra("classid");
		if (intent.hasExtra("classname")) {
			key = "classname";
			resultCode = ClassDetailsActivity.RESULT_UPDATE_CLASSNAME;
			title.setText("班级名称");
			input.setText(intent.getStringExtra("classname"));
		} else if (intent.hasExtra("classcode")) {
			key = "code";
			resultCode = ClassDetailsActivity.RESULT_UPDATE_CLASSCODE;
			title.setText("班级代码");
			input.setText(intent.getStringExtra("classcode"));
		} else {
			key = "year";
			resultCode = ClassDetailsActivity.RESULT_UPDATE_CLASSYEAR;
			title.setText("年级");
			input.setText(intent.getStringExtra("classyear"));
		}
		// Puts the cursor after the existing text, so typing continues it.
		input.setSelection(input.getText().length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.tv_confirm:
			// Trimmed before the check, so input of only spaces counts as empty and is never sent.
			final String value = input.getText().toString().trim();
			if (value.length() == 0) {
				ToastUtil.showToast(this, "内容不能为空");
				return;
			}
			new MyClassManager(this).modifyClass(mUser.getUserID(), classID, key, value,
					new MyClassManager.MyClassUpdateInfoCallBack() {
						@Override
						public void onUpdateClassInfoSuccessed() {
							ToastUtil.showToast(ModifyInfoActivity.this, "修改成功");
							sendBroadcast(new Intent("classupdate"));
							// resultCode was fixed in initData and tells the caller which field
							// the returned value belongs to.
							setResult(resultCode, new Intent().putExtra("input", value));
							finish();
						}

						@Override
						public void onUpdateClassInfoFailed(String errMsg) {
							ToastUtil.showToast(ModifyInfoActivity.this,
									errMsg == null || errMsg.equals("") ? "修改失败!" : errMsg);
						}
					});
			break;
		}
	}
}
