package com.syrarel.umooctea.view.question;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A true/false question: the two rows "正确" and "错误", kept as "true" and "false".
 */
public class Judge extends SingleSelection {

	public Judge(Context context) {
		super(context);
	}

	@Override
	protected ArrayList<String> getOptionTexts() {
		return new ArrayList<String>(Arrays.asList("正确", "错误"));
	}

	@Override
	protected String getOptionValue(int index) {
		return index == 0 ? "true" : "false";
	}

	@Override
	protected String getAnswerName(int index) {
		return getOptionTexts().get(index);
	}
}
