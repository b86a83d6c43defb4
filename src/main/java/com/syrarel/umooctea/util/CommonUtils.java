package com.syrarel.umooctea.util;

import android.app.Activity;
import android.app.Dialog;

import com.syrarel.umooctea.R;

public class CommonUtils {

	/** The confirm dialog last shown by getDialog; its buttons dismiss it through this field. */
	public static Dialog dialog;

	/**
	 * Shows a confirm dialog with forward_name (message), forward_confirm and forward_cancel.
	 */
	public static Dialog getDialog(Activity activity) {
		dialog = DialogUtil.getDialog(activity, R.layout.common_forward_dialog);
		return dialog;
	}
}
