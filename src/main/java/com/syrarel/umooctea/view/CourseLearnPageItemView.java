/*
 * Serves as the base for every item block of a lesson page: a LinearLayout that holds one section
 * item and builds its own child views when that item is set. Subclasses implement
 * onSectionItemLayout and read the item back through getLessonSectionItem. The course, section and
 * lesson fields are plain holders that are set from outside.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.model.view.LessonSectionItem;

public abstract class CourseLearnPageItemView extends LinearLayout{

	public interface CourseLearnPageItemViewCallback {
		public void onClickGlossary(CourseLearnPageItemView courseLearnPageItemView, String text);
	}
	
	protected LessonSectionItem mLessonSectionItem;
	protected Context mContext;
	protected CourseLearnPageItemViewCallback mCourseLearnPageItemViewCallback;
	protected LessonSection mLessonSection;
	// 加入储存课程的实体
	protected StoreCourse mStoreCourse;
	protected Lesson mLesson;
	
	public void setCourseLearnPageItemViewCallback(CourseLearnPageItemViewCallback callback) {
		mCourseLearnPageItemViewCallback = callback;
	}
	
	public CourseLearnPageItemView(Context context) {
		super(context);
		// The context is kept for subclasses, which create their child views with it.
		mContext = context;
	}

	public CourseLearnPageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Layout runs synchronously inside this setter, so subclasses that cast and read the item need
	 * it to be non-null. Each call adds its children again and does not clear the ones added
	 * earlier.
	 */
	public void setLessonSectionItem(LessonSectionItem lessonSectionItem) {
		mLessonSectionItem = lessonSectionItem;
		
		//不同的类子类对应不同的布局
		onSectionItemLayout();
	}

	protected abstract void onSectionItemLayout();

	public LessonSectionItem getLessonSectionItem() {
		return mLessonSectionItem;
	}

	public StoreCourse getmStoreCourse() {
		return mStoreCourse;
	}

	public void setmStoreCourse(StoreCourse storeCourse) {
		mStoreCourse = storeCourse;
	}
	
	public LessonSection getmLessonSection() {
		return mLessonSection;
	}
	
	public void setmLessonSection(LessonSection lessonSection) {
		mLessonSection = lessonSection;
	}
	
	public Lesson getLesson() {
		return mLesson;
	}

	public void setLesson(Lesson lesson) {
		mLesson = lesson;
	}

}
