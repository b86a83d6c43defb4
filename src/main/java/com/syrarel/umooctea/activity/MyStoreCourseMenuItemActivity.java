/*
 * Shows a menu for one course, taken from the "courseID" extra via getCourse, and opens the score,
 * glossary, bookmark or note screen from its entries. Each handler starts its screen and finishes
 * the menu, and a touch released over no handled view also closes it.
 */
package com.syrarel.umooctea.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.StoreCourse;

public class MyStoreCourseMenuItemActivity extends BaseActivity
{
	private StoreCourse mStoreCourse;

	private String img_url;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mystorecoursedetail_menu_item_layout);
		String courseID = this.getIntent().getStringExtra("courseID");
		img_url = this.getIntent().getStringExtra("img_url");
		mStoreCourse = getCourse(courseID);
		// Courses of type 4 get no glossary entry.
		if(mStoreCourse.getCourseType() == 4){
			findViewById(R.id.menu_glosarry).setVisibility(View.GONE);
		}
	}

	@Override
	protected void findView()
	{

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch that reaches the activity finishes it on release, so tapping outside the
		// entries dismisses the menu.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			this.finish();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Score gets only the "img_url" extra, not the course id; the other handlers pass "courseID".
	 */
	public void score(View v)
	{
		Intent i = new Intent(MyStoreCourseMenuItemActivity.this,
				ScoreActivity.class);
		i.putExtra("img_url", img_url);
		startActivity(i);
		finish();
	}

	public void glosarry(View v)
	{
		Intent intent = new Intent(MyStoreCourseMenuItemActivity.this,
				GlosarryActivity.class);
		intent.putExtra("courseID", mStoreCourse.getId());
		startActivity(intent);
		finish();
	}

	public void mark(View v)
	{
		Intent intent = new Intent(MyStoreCourseMenuItemActivity.this,
				MarkActivity.class);
		intent.putExtra("courseID", mStoreCourse.getId());
		startActivity(intent);
		finish();
	}

	public void note(View v)
	{
		Intent intent = new Intent(MyStoreCourseMenuItemActivity.this,
				NoteActivity.class);
		intent.putExtra("courseID", mStoreCourse.getId());
		startActivity(intent);
		finish();
	}

}
