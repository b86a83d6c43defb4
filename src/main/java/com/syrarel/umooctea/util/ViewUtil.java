package com.syrarel.umooctea.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {

	/**
	 * Inflates the layout; with a parent the view is attached to it and the parent is returned.
	 */
	public static View inflate(Context context, ViewGroup parent, int layout) {
		return LayoutInflater.from(context).inflate(layout, parent, parent != null);
	}
}
