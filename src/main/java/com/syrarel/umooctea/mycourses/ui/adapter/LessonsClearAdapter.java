/*
 * Feeds a list of lessons to a list view, one LessonClearListItemView per row, each bound to its
 * lesson and to the course taken from the hosting LessonsClearActivity.
 */
package com.syrarel.umooctea.mycourses.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.mycourses.ui.LessonClearListItemView;
import com.syrarel.umooctea.mycourses.ui.activity.LessonsClearActivity;
import com.syrarel.umooctea.vote.ui.adapter.YBaseAdapter;

import java.util.List;

public class LessonsClearAdapter extends YBaseAdapter<Lesson> {

	private StoreCourse mStoreCourse;

	public LessonsClearAdapter(Context ctx, List<Lesson> list) {
		super(ctx, list);
		// The adapter's context must be a LessonsClearActivity, or this cast throws; the course is
		// read only once, here.
		mStoreCourse = ((LessonsClearActivity) mContext).storeCourse();
	}

	public void dataSetChanged(List<Lesson> list) {
		// Replaces the list reference outright, then asks the list view to redraw.
		mList = list;
		this.notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LessonClearListItemView lessonListItemView = null;
		// A recycled row is reused and rebound rather than rebuilt.
		if (convertView == null) {
			lessonListItemView = new LessonClearListItemView(mContext);
		} else {
			lessonListItemView = (LessonClearListItemView) convertView;
		}
		Lesson les = mList.get(position);
		lessonListItemView.setLesson(les, mStoreCourse, mContext);
		return lessonListItemView;
	}

}
