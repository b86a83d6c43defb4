package com.syrarel.umooctea.view.question;

import android.content.Context;

/**
 * Like SingleSelection, but each tap toggles its row, so several options can be picked.
 */
public class MultiSelect extends SingleSelection {

	public MultiSelect(Context context) {
		super(context);
	}

	@Override
	protected boolean isMultiple() {
		return true;
	}
}
