package com.syrarel.umooctea.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A themed dialog whose content is the given view.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme, View view) {
		super(context, theme);
		setContentView(view);
	}

	/** type is the caller's dialog kind; every kind is shown the same way. */
	public MyDialog(Context context, int theme, View view, int type) {
		this(context, theme, view);
	}
}
