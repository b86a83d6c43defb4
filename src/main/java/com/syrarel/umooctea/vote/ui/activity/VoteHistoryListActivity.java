package com.syrarel.umooctea.vote.ui.activity;

import com.syrarel.umooctea.myclass.ClassToolListActivity;
import com.syrarel.umooctea.util.TimeUtil;

import org.json.JSONObject;

import java.util.Date;

/**
 * The votes held in the class of extra "myClass", newest first as the server sends them.
 */
public class VoteHistoryListActivity extends ClassToolListActivity {

	@Override
	protected String getTitleText() {
		return "投票";
	}

	@Override
	protected String getPath() {
		return "/vote/list?classID=" + mClass.getClassID();
	}

	@Override
	protected String getArrayKey() {
		return "votes";
	}

	@Override
	protected String[] getRow(JSONObject item) {
		return new String[] { item.optString("title"),
				TimeUtil.loadTime(new Date(item.optLong("createDate"))) + "  "
						+ item.optInt("count") + "人已投票" };
	}
}
