/*
 * Base for managers that hold a Context and release resources in onDestroy.
 */
package com.syrarel.umooctea.manager;

import android.content.Context;

public abstract class BaseManager {

	protected Context mContext;

	public BaseManager(Context context) {
		mContext = context;
	}

	public abstract void onDestroy();
}
