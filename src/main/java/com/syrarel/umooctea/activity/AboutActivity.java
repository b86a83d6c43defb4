/*
 * Shows the About screen: a header titled 关于 whose back button closes it, the app's label read
 * through the package manager, and its version name. Both values come from LEIApplication's
 * package info.
 */
package com.syrarel.umooctea.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.view.GenericHeaderView;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findView();
	}

	@Override
	protected void findView() {
		GenericHeaderView headerView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		headerView.setTitle("关于");
		headerView.setBackButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// One PackageInfo supplies both texts; the version line is 版本 followed by a space and
		// versionName.
		PackageInfo info = LEIApplication.getInstance().getPackInfo();
		((TextView) findViewById(R.id.about_name_textview)).setText(info.applicationInfo
				.loadLabel(getPackageManager()));
		((TextView) findViewById(R.id.about_version_textview)).setText("版本 "
				+ info.versionName);
	}
}
