/*
 * Shows one image whose URL arrives in the "img_url" intent extra, under a header with a fixed
 * title and a back button that finishes the activity. onCreate reads the extra before calling
 * findView, because findView uses img_url to decide whether to load the image.
 */
package com.syrarel.umooctea.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.view.GenericHeaderView;

/**
 * 程序名称：成绩计算方法
 * 功能说明：该类用于显示一张成绩计算方法
 */
public class ScoreActivity extends BaseActivity {

	private ImageView course_cover_imageview;
	private String img_url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_layout);
		GenericHeaderView headerView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		headerView.setTitle("成绩计算方法");
		img_url = getIntent().getStringExtra("img_url");
		
		headerView.setBackButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findView();
	}
	
	@Override
	protected void findView() {
		course_cover_imageview = (ImageView) findViewById(R.id.course_cover_imageview);
		// With no URL the ImageView keeps whatever the layout gives it; otherwise the shared
		// bitmap loader fills it.
		if(img_url!=null)
		LEIApplication.getBitmapUtils().display(course_cover_imageview, img_url);
	}
}
