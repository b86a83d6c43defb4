/*
 * Shows the transcript text of one lesson section under its lesson and section titles, in a
 * highlighting text view styled from StyleUtil's learn-page settings. The course comes from
 * getCourse with the "courseID" extra, and two position extras pick the lesson and the section,
 * while the transcript text arrives in its own extra. When the text view reports a highlighted
 * glossary term, the course's glossary list is searched for an entry with exactly that name, and
 * its content is shown in a panel that slides up; touching the panel slides it away. Show and hide
 * both check the panel's current visibility first, so repeated calls have no visible effect.
 */
package com.syrarel.umooctea.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Glossary;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StyleUtil;
import com.syrarel.umooctea.view.HightlightTextView;

import java.util.ArrayList;

public class CourseLearnTranscriptActivity extends BaseActivity {

	/**
	 * Set once in onCreate; the glossary callback reads this course's glossary list later,
	 * whenever a term is highlighted.
	 */
	private StoreCourse mStoreCourse;
	
	private TextView mHeadTextView; // 课时名
	private TextView mTitleTextView; // 小节名
	private HightlightTextView mTranscriptDetailTextView; // 文本内容
	
	private TextView mGlossaryTextView; // 课程词汇view
	private RelativeLayout mGlossaryViewLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courselearntranscriptactivity);
		
		Intent intent = getIntent();
		// Both position extras default to -1 when absent, and get(-1) on the lesson or section
		// list throws, so callers must pass both.
		int lessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", -1);
		int lessonSectionIndex = intent.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
		
		String courseID = getIntent().getStringExtra("courseID");
		mStoreCourse = this.getCourse(courseID);
		
		Lesson lesson = mStoreCourse.getCourse().getLessons().get(lessonPosition);
		ArrayList<LessonSection> lessonSections = lesson.getSections();
		LessonSection lessonSection = lessonSections.get(lessonSectionIndex);
		
		// The displayed text is taken straight from the intent, not from the lesson section model.
		String transcript = intent.getStringExtra("CourseLearnTranscriptActivityContentString");
		
		mHeadTextView = (TextView)this.findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView)this.findViewById(R.id.course_title_textview);
		mHeadTextView.setText(lesson.getTitle());
		mTitleTextView.setText(lessonSection.getTitle());
		
		mTranscriptDetailTextView = (HightlightTextView)this.findViewById(R.id.course_learn_transcript_detail_textview);

		mTranscriptDetailTextView.setUnderlineColor(Color.rgb(243, 223, 153));
		// With a multiplier of 0 each line's height is just the added amount, twice the converted
		// text size; if dip2Pixel returns 32 for the size, lines sit 64 px apart.
		mTranscriptDetailTextView.setLineSpacing(2 * MetrisUtil.dip2Pixel(this, StyleUtil.getLearnPageTextSize()), 0);
		mTranscriptDetailTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mTranscriptDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		mTranscriptDetailTextView.setText(transcript);
		mTranscriptDetailTextView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {
			
			@Override
			public void onGlossaryHighlighted(HightlightTextView hightlightTextView, String string) {
				ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
				// Linear search where the first glossary whose non-null name equals the
				// highlighted string wins; if none matches, nothing is shown.
				for (Glossary glossary : glossaries) {
					if (glossary.getName() != null && glossary.getName().equals(string)) {
						showGlossaryView(true, glossary.getContent());
						break;
					}
				}
			}
		});
		
		mGlossaryViewLayout = (RelativeLayout) this.findViewById(R.id.course_learn_glossary_view_layout);
		// Returning true makes the panel consume every touch so nothing beneath it reacts; only
		// ACTION_DOWN starts hiding.
		mGlossaryViewLayout.setOnTouchListener(new View.OnTouchListener() {

	    	@Override
	    	public boolean onTouch(View view, MotionEvent motionEvent) {
	    		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
	    			hideGlossaryView(true);
	    		} 
	    		
	    		return true;
	    	}
	    });

		// Text view inside the panel that showGlossaryView fills with the glossary content.
		mGlossaryTextView = (TextView) this.findViewById(R.id.course_learn_glossary_title_textview);
		
	}
	
	@Override
	protected void findView() {
		
	}
	
	/**
	 * The text is always replaced, so highlighting another term while the panel is open swaps its
	 * content without replaying the slide-up animation.
	 */
	private void showGlossaryView(boolean animated, String glossary) {
		mGlossaryTextView.setText(glossary);
		if (mGlossaryViewLayout.getVisibility() != View.VISIBLE) {
			
			if (animated) {
				// The panel is made visible before the animation starts so that the slide-in is
				// drawn.
				mGlossaryViewLayout.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
	            mGlossaryViewLayout.startAnimation(fadeInAnimation);
			} else {
				mGlossaryViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Acts only while the panel is VISIBLE; on the animated path GONE is set only when the
	 * slide-down ends, so until then the panel still counts as visible and keeps taking touches.
	 */
	private void hideGlossaryView(boolean animated) {
		if (mGlossaryViewLayout.getVisibility() == View.VISIBLE) {
			
			if (animated) {
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
		        Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
		        	public void onAnimationEnd(Animation animation) {
		        		mGlossaryViewLayout.setVisibility(View.GONE);
		        	}
		        	
		        	public void onAnimationRepeat(Animation animation) {
		            }

		            public void onAnimationStart(Animation animation) {
		            }
		        };
		        fadeOutAnimation.setAnimationListener(fadeOutListener);
				mGlossaryViewLayout.startAnimation(fadeOutAnimation);
			} else {
				mGlossaryViewLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isGlossaryViewShown() {
		// Treats the panel as shown while it is visible or while an animation is still attached to
		// it, which covers the slide-down before it turns GONE.
		return mGlossaryViewLayout.getVisibility() == View.VISIBLE || (mGlossaryViewLayout.getAnimation() != null);
	}
}
