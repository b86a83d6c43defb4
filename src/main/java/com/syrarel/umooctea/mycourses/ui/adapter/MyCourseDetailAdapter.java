/*
 * Feeds lessons to a list view as LessonListItemView rows, giving each row its lesson, the shared
 * progress map and the course read from the hosting MyCourseDetailActivity.
 */
package com.syrarel.umooctea.mycourses.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.mycourses.ui.LessonListItemView;
import com.syrarel.umooctea.mycourses.ui.activity.MyCourseDetailActivity;
import com.syrarel.umooctea.record.model.LearnProgress;
import com.syrarel.umooctea.vote.ui.adapter.YBaseAdapter;

import java.util.HashMap;
import java.util.List;

public class MyCourseDetailAdapter extends YBaseAdapter<Lesson> {

	private StoreCourse mStoreCourse;
	/**
	 * Assigned from outside and passed to every row unchanged, so it may still be null when rows
	 * are first drawn.
	 */
	public HashMap<Integer, LearnProgress> mLessonProgress;

	public MyCourseDetailAdapter(Context ctx, List<Lesson> list) {
		super(ctx, list);
		// The adapter's context must be a MyCourseDetailActivity, or this cast throws.
		mStoreCourse = ((MyCourseDetailActivity) mContext).storeCourse();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LessonListItemView lessonListItemView = null;
		if (convertView == null) {
			lessonListItemView = new LessonListItemView(mContext);
		} else {
			lessonListItemView = (LessonListItemView) convertView;
		}
		Lesson les = mList.get(position);
		// Each row receives the whole map rather than one entry, so the lookup for its lesson
		// happens inside the row.
		lessonListItemView.setLesson(les, mLessonProgress, mStoreCourse);
		return lessonListItemView;
	}

}
