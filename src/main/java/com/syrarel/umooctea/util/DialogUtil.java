/*
 * Shows a MyDialog built from an inflated layout with the shared dialog theme, and exposes the
 * activity's default display.
 */
package com.syrarel.umooctea.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.widget.MyDialog;

/**
 * 在项目中通用的dialog展示方法
 *
 */

public class DialogUtil {
    public static Dialog getDialog(Activity activity, int... layout) {
		// Only the first layout id is used. At least one must be passed, or indexing the empty
		// array throws.
		View view = View.inflate(activity, layout[0], null);  
		
		MyDialog dialog = new MyDialog(activity, R.style.myDialogTheme, view, 1);
		// The dialog is already shown when it is returned.
		dialog.show();  
		return dialog;
	}
    
	  public static Display getDisplay(Activity activity){
		
		 return activity.getWindowManager().getDefaultDisplay();
	
	 } 
}
