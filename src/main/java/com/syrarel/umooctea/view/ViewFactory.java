package com.syrarel.umooctea.view;

import android.app.AlertDialog;
import android.content.Context;

public class ViewFactory {

	/**
	 * A dialog builder in the given theme with title and message; iconId -1 means no icon.
	 */
	public static AlertDialog.Builder createDialogBuilder(Context context, int theme, String title, String message, int iconId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
		builder.setTitle(title);
		builder.setMessage(message);
		if (iconId != -1) {
			builder.setIcon(iconId);
		}
		return builder;
	}
}
