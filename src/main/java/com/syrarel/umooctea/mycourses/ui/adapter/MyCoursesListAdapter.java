/*
 * Supplies course rows to the my-courses list. Each row is a new or recycled CourseListHolder
 * bound to its course and then given the learning progress found in one of two maps on the hosting
 * MyCoursesActivity. setRefresh swaps in a new course list and redraws.
 */
package com.syrarel.umooctea.mycourses.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.mycourses.ui.activity.MyCoursesActivity;
import com.syrarel.umooctea.record.model.LearnProgress;
import com.syrarel.umooctea.vote.ui.adapter.YBaseAdapter;

import java.util.List;

public class MyCoursesListAdapter extends YBaseAdapter<StoreCourse> {

	
	public CourseCallback mCallback;
	
	private MyCoursesActivity mActivity;
	
	private Object obj = new Object();
	

	public MyCoursesListAdapter(Context ctx, List<StoreCourse> courses,
			AbsListView listView) {
		super(ctx, courses);
		// The context must be a MyCoursesActivity, since getView reads its record maps.
		mActivity = (MyCoursesActivity) ctx;
	}

	public void setRefresh(List<StoreCourse> cList) {
		mList = cList;
		this.notifyDataSetChanged();
	}

	public List<CourseListHolder> getDisplayedHolders() {
		return null;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		CourseListHolder courseListItem = null;
		if (convertView == null) {
			courseListItem = new CourseListHolder(mContext);
		} else {
			courseListItem = (CourseListHolder) convertView;
		}

		StoreCourse storeCourse = mList.get(position);
		// The course is bound first because setLearnProgress reads its page size.
		courseListItem.setStoreCourse(storeCourse, position);

		LearnProgress learnProgress = null;
		
		// After trimming, the id must be a decimal integer string: " 42 " gives 42, while anything
		// else throws NumberFormatException.
		int courseID = Integer.valueOf(storeCourse.getId().trim());
		// Type 1 looks in mStudyRecordMap and type 4 in mUStudyRecordMap; other types, a null map
		// or a missing entry leave null, which the row shows as zero progress.
		if (storeCourse.getCourseType() == 1) {
			if (mActivity.mStudyRecordMap != null) {
				if (mActivity.mStudyRecordMap.containsKey(courseID)) {
					learnProgress = mActivity.mStudyRecordMap.get(courseID);
				}
			}
			
		} else if (storeCourse.getCourseType() == 4) {
			if (mActivity.mUStudyRecordMap != null) {

				if (mActivity.mUStudyRecordMap.containsKey(courseID)) {
					learnProgress = mActivity.mUStudyRecordMap.get(courseID);
				}

			}

		}

		courseListItem.setLearnProgress(learnProgress);

		return courseListItem;
	}

	private void refreshHolder(StoreCourse info) {
		
	}

	public interface CourseCallback {
		public void courseClick(StoreCourse course);
	}

}
