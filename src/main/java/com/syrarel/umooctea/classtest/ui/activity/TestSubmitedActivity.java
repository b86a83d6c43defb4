package com.syrarel.umooctea.classtest.ui.activity;

import com.syrarel.umooctea.myclass.ClassToolListActivity;

import org.json.JSONObject;

/**
 * The tests given to the class of extra "myClass" and how many students have handed them in.
 */
public class TestSubmitedActivity extends ClassToolListActivity {

	@Override
	protected String getTitleText() {
		return "随堂测试";
	}

	@Override
	protected String getPath() {
		return "/classtest/list?classID=" + mClass.getClassID();
	}

	@Override
	protected String getArrayKey() {
		return "tests";
	}

	@Override
	protected String[] getRow(JSONObject item) {
		return new String[] { item.optString("title"),
				"已提交 " + item.optInt("submitted") + "/" + item.optInt("total") };
	}
}
