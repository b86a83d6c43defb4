/*
 * Builds one page of lesson content: a head line, a section title and a vertical body holding one
 * item view per section item whose type the switch recognizes. setLessonSection clears the body,
 * creates and configures those item views, and wires each item's own callback so its events reach
 * the single CourseLearnPageViewCallback set by the host, usually with this page or the item and
 * the item's section data attached. The course and lesson from setStoreCourse and the listener
 * from setOnTouchListener are copied into items only when setLessonSection runs, so those setters
 * should come first. After a changed layout, onLayout compares the laid-out height with the height
 * from setPageHeight and posts a message whose handler fills the gap, either through the
 * audio-response item or through a spacer at the end of the body.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.model.view.LessonImageItem;
import com.syrarel.umooctea.model.view.LessonLEIAudioItem;
import com.syrarel.umooctea.model.view.LessonLEIPlainImageItem;
import com.syrarel.umooctea.model.view.LessonLEIPracticeItem;
import com.syrarel.umooctea.model.view.LessonLEIRolePlayItem;
import com.syrarel.umooctea.model.view.LessonLEIVideoItem;
import com.syrarel.umooctea.model.view.LessonNoteTextItem;
import com.syrarel.umooctea.model.view.LessonOptionTestItem;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.model.view.LessonSectionItem;
import com.syrarel.umooctea.model.view.LessonStatementTestItem;
import com.syrarel.umooctea.model.view.LessonVideoItem;
import com.syrarel.umooctea.record.model.Question;
import com.syrarel.umooctea.util.StyleUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The deprecation suppression covers platform calls used here that are deprecated, such as the
 * no-argument Handler constructor in createViews.
 */
@SuppressWarnings("deprecation")
public class CourseLearnPageView extends LinearLayout {

	/**
	 * Used to inflate the layout, to create every item view and to reach the input method service.
	 */
	private Context mContext;
	/**
	 * Shows the lesson title given to setLessonSection; mTitleTextView below shows the section's
	 * own title.
	 */
	private TextView mHeadTextView;
	private TextView mTitleTextView;
	/**
	 * Set true by a role-play item or by the end of setLessonSection, and reset only in
	 * createViews, which only the constructors call, so one instance adds at most one hidden
	 * SurfaceView over its whole life.
	 */
	private boolean mSurfaceViewAdded;

	/**
	 * Child order after setLessonSection is the item views in section order, then the spacer, then
	 * the SurfaceView if one was added by that call.
	 */
	private LinearLayout mBodyLinearLayout;
	/**
	 * Spacer appended after the items; it starts at height 0 and is replaced on every
	 * setLessonSection call, so only the current section's spacer is ever resized.
	 */
	private View mPageBottomView;
	/**
	 * Constant true, so the check in onLayout reduces to a changed layout that has not yet been
	 * adjusted for this section.
	 */
	final private boolean mAutoAdjustPageBottomView = true;

	/**
	 * Target page height in pixels. With the default of 0, no adjustment happens because a
	 * laid-out height is never below 0.
	 */
	private int mPageHeight;
	/**
	 * Reset by setLessonSection and set by the first changed layout after it, so the gap is
	 * measured once per section.
	 */
	private boolean mPageHeightAdjusted;
	/**
	 * Carries the missing height in arg1 from onLayout to a later pass on the view's thread, so
	 * layout params change outside the running layout pass.
	 */
	private Handler mBottomHeightHandler;
	/**
	 * True from an audio-response item's touch start until its touch finish or either page-turn
	 * event; read through isHandleGesuture.
	 */
	private boolean mHandleGesuture;

	
	/**
	 * Kept so item views and the spacer created later by setLessonSection receive the same
	 * listener that was installed on this view.
	 */
	private OnTouchListener mOnTouchListener;
	/**
	 * Receives the forwarded item events. Several forwarding paths call it without a check, so it
	 * should be set before the page is shown.
	 */
	private CourseLearnPageViewCallback mCourseLearnPageViewCallback;
	/**
	 * The audio-response item of the current section, or null. When set, the height handler gives
	 * the extra page height to this item instead of to the spacer.
	 */
	private CourseLearnPageLEIAudioResponseItemView mCourseLearnPageAudioResponseItemView;
	/**
	 * Lesson looked up by setStoreCourse and handed to each item created afterwards; it stays null
	 * if setStoreCourse never received a course.
	 */
	private Lesson mLesson;
	/**
	 * For creation from code; both constructors funnel into createViews so every field is ready
	 * before any setter runs.
	 */
	public CourseLearnPageView( Context context ) {
		super( context );
		createViews(context);
	}

	/**
	 * For inflation from XML layouts.
	 */
	public CourseLearnPageView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		createViews(context);
	}
	
	/**
	 * Inflates the page layout into this view, caches its parts, and installs the body touch
	 * handling and the height handler. Runs once per instance, from a constructor.
	 */
	private void createViews( Context context ) {
		mContext = context;
		mSurfaceViewAdded = false;

		LayoutInflater inflater = (LayoutInflater)mContext
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Passing this as the root attaches the layout's children directly under this
		// LinearLayout.
		inflater.inflate( R.layout.courselearnpageview, this );
		
		mHeadTextView = (TextView)findViewById( R.id.course_head_textview );
		mTitleTextView = (TextView)findViewById( R.id.course_title_textview );
		mBodyLinearLayout = (LinearLayout)findViewById( R.id.course_body_layout );
		mBodyLinearLayout.setFocusableInTouchMode( true );
		mBodyLinearLayout.setFocusable( true );
		// A touch that reaches the body itself ends any note editing and hides the keyboard.
		// Returning true consumes every such touch.
		mBodyLinearLayout.setOnTouchListener( new OnTouchListener() {
			
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				// Note items are found by the tag set in setLessonSection; findViewWithTag returns
				// the first match, so with several note items only the first one is reached here
				// and in the note methods below.
				CourseLearnPageNoteItemView courseLearnPageNoteItemView = (CourseLearnPageNoteItemView)mBodyLinearLayout
					.findViewWithTag( "CourseLearnPageNoteItemView" );
				if (courseLearnPageNoteItemView != null )
				{
					if ( courseLearnPageNoteItemView.isNoteEditing() ) {
						courseLearnPageNoteItemView.stopNoteEdit();
						// The keyboard is hidden with the touched view's window token; the flags
						// value 0 applies no extra conditions.
						InputMethodManager imm = (InputMethodManager)mContext.
				            getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );	
					}	
				}
				return true;
			}
		});
		
		
		// arg1 is the pixel gap computed in onLayout. For example, a gap of 300 either goes to
		// adjustDirectionViewHeight on the audio-response item or becomes the spacer's height.
		mBottomHeightHandler = new Handler() {
			public void handleMessage( Message msg ) {
				super.handleMessage( msg );
				
				// Only one receiver is resized. When an audio-response item exists, the spacer
				// keeps its height of 0.
				if ( mCourseLearnPageAudioResponseItemView != null ) {
					mCourseLearnPageAudioResponseItemView.adjustDirectionViewHeight( msg.arg1 );
				} else {
					// Relies on the spacer built by setLessonSection, which is the only place
					// mPageBottomView is assigned.
					LinearLayout.LayoutParams pageBottomViewLayoutParam = (LinearLayout.LayoutParams)mPageBottomView
							.getLayoutParams();
					pageBottomViewLayoutParam.height = msg.arg1;
					// Reassigning the params makes the body lay out again with the new spacer
					// height.
					mPageBottomView.setLayoutParams( pageBottomViewLayoutParam );
				}
			}
		};
	}
	
	/**
	 * Read by onLayout only while the current section is unadjusted. A change after the first
	 * changed layout takes effect from the next setLessonSection call.
	 */
	public void setPageHeight( int pageHeight ) {
		mPageHeight = pageHeight;
	}
	
	/**
	 * Like stopNoteEdit and isNoteEditing below, this looks up the tagged note item at call time
	 * and does nothing (or reports false) when the page has no note item.
	 */
	public void startNoteEdit() {
		CourseLearnPageNoteItemView courseLearnPageNoteItemView = (CourseLearnPageNoteItemView)mBodyLinearLayout
				.findViewWithTag( "CourseLearnPageNoteItemView" );
		if ( courseLearnPageNoteItemView != null )
		{
			courseLearnPageNoteItemView.startNoteEdit();
		}
	}
	
	public void stopNoteEdit() {
		CourseLearnPageNoteItemView courseLearnPageNoteItemView = (CourseLearnPageNoteItemView)mBodyLinearLayout
				.findViewWithTag( "CourseLearnPageNoteItemView" );
		if ( courseLearnPageNoteItemView != null )
		{
			courseLearnPageNoteItemView.stopNoteEdit();
		}
	}
	
	public boolean isNoteEditing() {
		CourseLearnPageNoteItemView courseLearnPageNoteItemView = (CourseLearnPageNoteItemView)mBodyLinearLayout
				.findViewWithTag( "CourseLearnPageNoteItemView" );
		if ( courseLearnPageNoteItemView != null )
			return courseLearnPageNoteItemView.isNoteEditing();
		else
			return false;
	}
	
	/**
	 * Rebuilds the page for one section. Each item gets a view chosen by its type; unknown types
	 * are skipped. The view is then given the course, section, lesson and item, sized to full
	 * width with spacing below, added in order, and linked to the shared touch listener and the
	 * glossary callback. lessonSection must be non-null.
	 */
	public void setLessonSection( String lessonTitle, LessonSection lessonSection ) {
		// Dropping the old audio-response reference keeps the height handler from resizing an item
		// of a previous section.
		mBodyLinearLayout.removeAllViews();
		mCourseLearnPageAudioResponseItemView = null;
		
		mLessonTitle = lessonTitle;
		mLessonSection = lessonSection;
		
		// head and body
		mHeadTextView.setText( mLessonTitle );
		mTitleTextView.setText( mLessonSection.getTitle() );
		
		ArrayList<LessonSectionItem> lessonSectionItems = mLessonSection
				.getItems();
		
		// Re-arms onLayout so the new content is measured against mPageHeight once more.
		mPageHeightAdjusted = false;
		for ( LessonSectionItem lessonSectionItem : lessonSectionItems ) {
			
			CourseLearnPageItemView courseLearnPageItemView = null;
			
			// A type missing from these cases reaches default, leaves the view null and adds
			// nothing for that item.
			switch ( lessonSectionItem.getType() ) {
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_NOTE_TEXT:
					courseLearnPageItemView = new CourseLearnPageNoteItemView( mContext );
					// This tag is the only link the note methods and the body touch handler use to
					// find the note item.
					courseLearnPageItemView.setTag( "CourseLearnPageNoteItemView" );
					((CourseLearnPageNoteItemView)courseLearnPageItemView).setCourseLearnPageNoteItemViewCallback(
							new CourseLearnPageNoteItemView.CourseLearnPageNoteItemViewCallback() {

								@Override
								public void onCourseLearnPageNoteConfirmed(
										CourseLearnPageNoteItemView view ) {
									// Hands the host the note item's LessonNoteTextItem so it can
									// store the confirmed note.
									if ( mCourseLearnPageViewCallback != null ) {
										mCourseLearnPageViewCallback.onConfirmCourseNote( CourseLearnPageView.this, (LessonNoteTextItem)view
												.getLessonSectionItem() );
									}
								}

								public void onCourseLearnPageNoteDelete(
										CourseLearnPageNoteItemView view ) {
									// Deletion forwards the same LessonNoteTextItem to the host's
									// delete handler.
									mCourseLearnPageViewCallback.onDeleteCourseNote( CourseLearnPageView.this, (LessonNoteTextItem)view
											.getLessonSectionItem() );
								}
				
			});
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_PLAIN_TEXT:
					courseLearnPageItemView = new CourseLearnPagePlainTextItemView(
							mContext );
					break;
				// Clicks on a think item are handled locally and reach no host callback.
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_THINK_TEXT:
					courseLearnPageItemView = new CourseLearnPageThinkItemView(
							mContext );
					((CourseLearnPageThinkItemView)courseLearnPageItemView).setOnAnswerClickListener( 
							new OnClickListener() {
							
							@Override
							public void onClick( View view ) {
								CourseLearnPageThinkItemView courseLearnPageThinkItemView 
									= (CourseLearnPageThinkItemView)view;
								
								// Each click flips the answer: shown becomes hidden, hidden
								// becomes shown.
								if ( courseLearnPageThinkItemView.isAnswerDisplayed() ) {
									courseLearnPageThinkItemView.setAnswerDisplay( false );
								} else {
									courseLearnPageThinkItemView.setAnswerDisplay( true );
								}
							}
						} 
					);
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_EXAMPLE_TEXT:
					courseLearnPageItemView = new CourseLearnPageExampleItemView(
							mContext );
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_DIDYOUKNOW_TEXT:
					courseLearnPageItemView = new CourseLearnPageDidYouKnowItemView(
							mContext );
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_REMEMBER_TEXT:
					courseLearnPageItemView = new CourseLearnPageRememberItemView(
							mContext );
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_IMPORTANT_TEXT:
					courseLearnPageItemView = new CourseLearnPageImportantItemView(
							mContext );
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_IMAGE:
					courseLearnPageItemView = new CourseLearnPageImageItemView(
							mContext );
					((CourseLearnPageImageItemView)courseLearnPageItemView).setCourseLearnPageImageItemViewCallback(
							new CourseLearnPageImageItemView.CourseLearnPageImageItemViewCallback() {
								
								@Override
								public void onCourseLearnPageImageSelected(
										CourseLearnPageImageItemView view ) {
									if ( mCourseLearnPageViewCallback != null ) {
										LessonImageItem lessonImageItem = (LessonImageItem)view.getLessonSectionItem();
										// Only the image string is forwarded, with this page as
										// the source.
										mCourseLearnPageViewCallback.onSelectCourseImage( CourseLearnPageView.this,
												lessonImageItem.getImage() );
									}
								}
							}
					);
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_VIDEO:
					courseLearnPageItemView = new CourseLearnPageVideoItemView(
							mContext );
					// The click listener sits on the whole item view, so a tap anywhere on it
					// starts playback.
					courseLearnPageItemView.setOnClickListener( new OnClickListener() {
						
						@Override
						public void onClick( View view ) {
							if ( mCourseLearnPageViewCallback != null ) {
								CourseLearnPageVideoItemView courseLearnPageVideoItemView 
									= (CourseLearnPageVideoItemView)view;
								LessonVideoItem lessonVideoItem = (LessonVideoItem)courseLearnPageVideoItemView
										.getLessonSectionItem();
								// Plain video items always start at position 0; the LEI video and
								// role-play items below pass their own position.
								mCourseLearnPageViewCallback.onPlayCourseVideo(
										(CourseLearnPageItemView)view, lessonVideoItem.getVideo(), 0 );
							}
						}
					});
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_TEST_OPTION:
					courseLearnPageItemView = new CourseLearnPageTestOptionItemView( mContext );
					((CourseLearnPageTestOptionItemView)courseLearnPageItemView).setCourseLearnPageTestOptionItemViewCallback(
							new CourseLearnPageTestOptionItemView.CourseLearnPageTestOptionItemViewCallback() {
								
								@Override
								public void onCourseLearnPageTestSubmited(
										CourseLearnPageTestOptionItemView courseLearnPageTestOptionItemView ) {
									// Forwards the LessonOptionTestItem, cast from the item's
									// section data, once the item reports a submit.
									if ( mCourseLearnPageViewCallback != null ) {
										LessonOptionTestItem lessonOptionTestItem = (LessonOptionTestItem)courseLearnPageTestOptionItemView
												.getLessonSectionItem();
										mCourseLearnPageViewCallback.onSubmitCourseOptionTest( CourseLearnPageView.this,
												lessonOptionTestItem );
									}
								}
							}
					);
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_TEST_STATEMENT:
					 courseLearnPageItemView = new CourseLearnPageTestStatementItemView( mContext );
					 ((CourseLearnPageTestStatementItemView)courseLearnPageItemView).setCourseLearnPageTestStatementItemViewCallback(
							new CourseLearnPageTestStatementItemView.CourseLearnPageTestStatementItemViewCallback() {
								
								@Override
								public void onCourseLearnPageTestSubmited(
										CourseLearnPageTestStatementItemView courseLearnPageTestStatementItemView ) {
									// Statement tests follow the same path as option tests, but
									// with their own host method.
									if ( mCourseLearnPageViewCallback != null ) {
										LessonStatementTestItem lessonStatementTestItem = (LessonStatementTestItem)courseLearnPageTestStatementItemView
												.getLessonSectionItem();
										mCourseLearnPageViewCallback.onSubmitCourseStatementTest( CourseLearnPageView.this,
												lessonStatementTestItem );
									}
								}
							} 
					 );
					 break;
				// HTML, flash, LEI plain-text and reading items need no item-specific callback;
				// they still get the shared setup after the switch.
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_HTML:
					courseLearnPageItemView = new CourseLearnPageHtmlItemView( mContext );
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_FLASH:
					courseLearnPageItemView = new CourseLearnPageFlashItemView( mContext );
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_TEXT: // LEI
					courseLearnPageItemView = new CourseLearnPageLEIPlainTextItemView( mContext );
					break;
				// Touch events drive mHandleGesuture. A page-finished touch asks the host for the
				// next page (next = true) and a page-started touch for the previous one (next =
				// false); both clear the flag.
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE: // LEI
					courseLearnPageItemView = new CourseLearnPageLEIAudioResponseItemView( mContext );
					( ( CourseLearnPageLEIAudioResponseItemView)courseLearnPageItemView)
							.setCourseLearnPageLEIAudioResponseItemViewCallback( 
									new CourseLearnPageLEIAudioResponseItemView.CourseLearnPageLEIAudioResponseItemViewCallback() {
										
										@Override
										public void onCourseLearnPageLEIAudioResponseItemViewTouchStarted(
												CourseLearnPageLEIAudioResponseItemView view) {
											// Raised while the item handles a touch, so the host
											// can see it through isHandleGesuture.
											mHandleGesuture = true;
										}
										
										@Override
										public void onCourseLearnPageLEIAudioResponseItemViewTouchFinished(
												CourseLearnPageLEIAudioResponseItemView view) {
											mHandleGesuture = false;
										}
										
										@Override
										public void onCourseLearnPageLEIAudioResponseItemViewTouchPageFinished(
												CourseLearnPageLEIAudioResponseItemView view) {
											mCourseLearnPageViewCallback.onRequestCourseTurnPage( view, true );
											mHandleGesuture = false;
										}
										
										@Override
										public void onCourseLearnPageLEIAudioResponseItemViewTouchPageStarted(
												CourseLearnPageLEIAudioResponseItemView view) {
											mCourseLearnPageViewCallback.onRequestCourseTurnPage( view, false );
											mHandleGesuture = false;
										}
										
										@Override
										public void onCourseLearnPageLEIAudioResponseItemViewPlayStarted(
												CourseLearnPageLEIAudioResponseItemView view) {
											// Playback and recording each report true on start and
											// false on finish through separate host methods.
											mCourseLearnPageViewCallback.onPlayCourseLEIAudio( view, true );
										}
										
										@Override
										public void onCourseLearnPageLEIAudioResponseItemViewPlayFinished(
												CourseLearnPageLEIAudioResponseItemView view) {
											mCourseLearnPageViewCallback.onPlayCourseLEIAudio( view, false );
										}

										@Override
										public void onCourseLearnPageLEIAudioResponseItemViewRecordStarted(
												CourseLearnPageLEIAudioResponseItemView view ) {
											mCourseLearnPageViewCallback.onRecordCourseLEIAudio( view, true );
										}

										@Override
										public void onCourseLearnPageLEIAudioResponseItemViewRecordFinished(
												CourseLearnPageLEIAudioResponseItemView view ) {
											mCourseLearnPageViewCallback.onRecordCourseLEIAudio( view, false );
										}
										
									});
					// With several audio-response items in one section, each overwrites this
					// field, so the last one receives the extra page height.
					mCourseLearnPageAudioResponseItemView = (CourseLearnPageLEIAudioResponseItemView)courseLearnPageItemView;
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO: // LEI
					courseLearnPageItemView = new CourseLearnPageLEIAudioItemView( mContext );
					( ( CourseLearnPageLEIAudioItemView)courseLearnPageItemView)
						.setCourseLearnPageLEIAudioItemViewCallback( new CourseLearnPageLEIAudioItemView.CourseLearnPageLEIAudioItemViewCallback() {
						
						@Override
						public void onCourseLearnPageLEIAudioItemViewTranscriptClicked(
								CourseLearnPageLEIAudioItemView view ) {
							// The transcript string comes from the item's LessonLEIAudioItem and
							// is shown with this page as the source.
							LessonLEIAudioItem lessonLEIAudioItem = (LessonLEIAudioItem)view
									.getLessonSectionItem();
							mCourseLearnPageViewCallback.onShowCourseTranscript( CourseLearnPageView.this,
									lessonLEIAudioItem.getTranscript() );
						}

						@Override
						public void onCourseLearnPageLEIAudioItemViewPlayStarted(
								CourseLearnPageLEIAudioItemView view ) {
							// LEI audio, practice and audio-text items all report playback through
							// onPlayCourseLEIAudio with the item view as the source.
							mCourseLearnPageViewCallback.onPlayCourseLEIAudio( view, true );
						}

						@Override
						public void onCourseLearnPageLEIAudioItemViewPlayFinished(
								CourseLearnPageLEIAudioItemView view ) {
							mCourseLearnPageViewCallback.onPlayCourseLEIAudio( view, false );
						}
					});
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO: // LEI
					courseLearnPageItemView = new CourseLearnPageLEIVideoItemView( mContext );
					((CourseLearnPageLEIVideoItemView)courseLearnPageItemView)
						.setCourseLearnPageLEIVideoItemViewCallback( new CourseLearnPageLEIVideoItemView.CourseLearnPageLEIVideoItemViewCallback() {
							
							@Override
							public void onCourseLearnPageLEIVideoItemViewTranscriptClicked(
									CourseLearnPageLEIVideoItemView view) {
								LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem)view
										.getLessonSectionItem();
								mCourseLearnPageViewCallback.onShowCourseTranscript( CourseLearnPageView.this,
										lessonLEIVideoItem.getTranscript() );
							}

							@Override
							public void onCourseLearnPageLEIVideoItemViewPlayStarted(
									CourseLearnPageLEIVideoItemView view) {
								// Video playback state of LEI video and role-play items goes to
								// onPlayCourseLEIVideo, separate from audio.
								mCourseLearnPageViewCallback.onPlayCourseLEIVideo( view, true );
							}

							@Override
							public void onCourseLearnPageLEIVideoItemViewPlayFinished(
									CourseLearnPageLEIVideoItemView view) {
								mCourseLearnPageViewCallback.onPlayCourseLEIVideo( view, false );
							}
							
							@Override
							public void onCourseLearnPageLEIVideoItemViewPlayRequested(
									CourseLearnPageLEIVideoItemView view, int pos ) {
								if ( mCourseLearnPageViewCallback != null ) {
									LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem)view
											.getLessonSectionItem();
									mCourseLearnPageViewCallback.onPlayCourseVideo(
											view, lessonLEIVideoItem.getVideo(), pos );
								}
							}
						});
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE: // LEI
					courseLearnPageItemView = new CourseLearnPageLEIPracticeItemView( mContext );
					((CourseLearnPageLEIPracticeItemView)courseLearnPageItemView).setCourseLearnPageLEIPracticeItemViewCallback( 
							new CourseLearnPageLEIPracticeItemView.CourseLearnPageLEIPracticeItemViewCallback() {
							
							@Override
							public void onCourseLearnPageLEIPracticeItemViewSubmitClicked(
									CourseLearnPageLEIPracticeItemView view ) {
								// Submission sends the item's LessonLEIPracticeItem with this page
								// as the source.
								LessonLEIPracticeItem lessonLEIPracticeItem = (LessonLEIPracticeItem)view
										.getLessonSectionItem();
								mCourseLearnPageViewCallback.onSubmitCourseLEIPractice( CourseLearnPageView.this,
										lessonLEIPracticeItem );
							}

							@Override
							public void onSubmit(ArrayList<Question> recordQuestions) {
								 // onSubmit and getAnsweredQuestionRecord pass straight through,
								 // so the host owns the answered-question records the practice
								 // item reads and writes.
								 mCourseLearnPageViewCallback.onSubmit(recordQuestions);
								
							}

							@Override
							public HashMap<Integer, Question> getAnsweredQuestionRecord() {
								 return mCourseLearnPageViewCallback.getAnsweredQuestionRecord();
							}

							@Override
							public void onCourseLearnPageLEIPracticeItemViewPlayStarted(
									CourseLearnPageLEIPracticeItemView view) {
								mCourseLearnPageViewCallback.onPlayCourseLEIAudio( view, true );
							}

							@Override
							public void onCourseLearnPageLEIPracticeItemViewPlayFinished(
									CourseLearnPageLEIPracticeItemView view) {
								mCourseLearnPageViewCallback.onPlayCourseLEIAudio( view, false );
							}
					});
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY: // LEI
					courseLearnPageItemView = new CourseLearnPageLEIRolePlayItemView( mContext );
					((CourseLearnPageLEIRolePlayItemView)courseLearnPageItemView).setCourseLearnPageLEIRolePlayItemViewCallback(
							new CourseLearnPageLEIRolePlayItemView.CourseLearnPageLEIRolePlayItemViewCallback() {
								
								@Override
								public void onCourseLearnPageLEIRolePlayItemViewTranscriptClicked(
										CourseLearnPageLEIRolePlayItemView view) {
									// Every role-play event passes the item view plus its
									// LessonLEIRolePlayItem, so the host can act on that specific
									// item.
									mCourseLearnPageViewCallback.onShowCourseLEIRolePlayTranscript( view,
											(LessonLEIRolePlayItem)(view.getLessonSectionItem()) );
								}
								
								@Override
								public void onCourseLearnPageLEIRolePlayItemViewRoleClicked(
										CourseLearnPageLEIRolePlayItemView view, int role ) {
									// The clicked role index is forwarded unchanged as the speaker
									// argument.
									mCourseLearnPageViewCallback.onSelectCourseLEIRolePlaySpeaker( view,
											(LessonLEIRolePlayItem)(view.getLessonSectionItem()), role );
								}
								
								@Override
								public void onCourseLearnPageLEIRolePlayItemViewCheckVoiceClicked(
										CourseLearnPageLEIRolePlayItemView view) {
									mCourseLearnPageViewCallback.onCheckCourseLEIRolePlayRecording( view,
											(LessonLEIRolePlayItem)(view.getLessonSectionItem()) );
								}
								
								@Override
								public void onCourseLearnPageLEIRolePlayItemViewCheckTryClicked(
										CourseLearnPageLEIRolePlayItemView view) {
									mCourseLearnPageViewCallback.onRedoCourseLEIRolePlayRecording( view,
											(LessonLEIRolePlayItem)(view.getLessonSectionItem()) );	
								}
								
								@Override
								public void onCourseLearnPageLEIRolePlayItemViewRecordingFinished(
										CourseLearnPageLEIRolePlayItemView view) {
									mCourseLearnPageViewCallback.onFinishCourseLEIRolePlayRecording( view,
											(LessonLEIRolePlayItem)(view.getLessonSectionItem()) );
								}
								
								@Override
								public void onCourseLearnPageLEIRolePlayItemViewCheckingFinished(
										CourseLearnPageLEIRolePlayItemView view) {
									mCourseLearnPageViewCallback.onFinishCourseLEIRolePlayChecking( view,
											(LessonLEIRolePlayItem)(view.getLessonSectionItem()) );
								}
								
								@Override
								public void onCourseLearnPageLEIRolePlayItemViewVideoStarted(
										CourseLearnPageLEIRolePlayItemView view) {
									mCourseLearnPageViewCallback.onPlayCourseLEIVideo( view, true );
								}
								
								@Override
								public void onCourseLearnPageLEIRolePlayItemViewVideoFinished(
										CourseLearnPageLEIRolePlayItemView view) {
									mCourseLearnPageViewCallback.onPlayCourseLEIVideo( view, false );
								}
		
								@Override
								public void onCourseLearnPageLEIRolePlayItemViewVideoRequested(
										CourseLearnPageLEIRolePlayItemView view, int pos ) {
									if ( mCourseLearnPageViewCallback != null ) {
										LessonLEIRolePlayItem lessonLEIRolePlayItem = (LessonLEIRolePlayItem)view
												.getLessonSectionItem();
										mCourseLearnPageViewCallback.onPlayCourseVideo(
												view, lessonLEIRolePlayItem.getVideo(), pos );
									}
								}
							});
					
					// A role-play item sets mSurfaceViewAdded, and this suppresses the hidden
					// SurfaceView added at the end of this method.
					if (!mSurfaceViewAdded)
					{
						mSurfaceViewAdded = true;
					}
					
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT: // LEI
					courseLearnPageItemView = new CourseLearnPageLEIAudioTextItemView( mContext );
					( ( CourseLearnPageLEIAudioTextItemView)courseLearnPageItemView)
					.setCourseLearnPageLEIAudioTextItemViewCallback( new CourseLearnPageLEIAudioTextItemView.CourseLearnPageLEIAudioTextItemViewCallback() {
	
								@Override
								public void onCourseLearnPageLEIAudioTextItemViewPlayStarted(
										CourseLearnPageLEIAudioTextItemView view) {
									mCourseLearnPageViewCallback.onPlayCourseLEIAudio( view, true );
								}
								
								@Override
								public void onCourseLearnPageLEIAudioTextItemViewPlayFinished(
										CourseLearnPageLEIAudioTextItemView view) {
									mCourseLearnPageViewCallback.onPlayCourseLEIAudio( view, false );
								}
	
							});
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_READING: // LEI
					courseLearnPageItemView = new CourseLearnPageLEIReadingItemView( mContext );
					break;
				case LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_IMAGE: // LEI
					// Plain images are forwarded like image items, as the image string with this
					// page as the source.
					courseLearnPageItemView = new CourseLearnPageLEIPlainImageItemView( mContext );
					( ( CourseLearnPageLEIPlainImageItemView)courseLearnPageItemView)
							.setCourseLearnPageLEIPlainImageItemViewCallback( 
									new CourseLearnPageLEIPlainImageItemView.CourseLearnPageLEIPlainImageItemViewCallback() {

										@Override
										public void onCourseLearnPageImageSelected(
												CourseLearnPageLEIPlainImageItemView view ) {
											if ( mCourseLearnPageViewCallback != null ) {
												LessonLEIPlainImageItem lessonLEIPlainImageItem = (LessonLEIPlainImageItem)view
														.getLessonSectionItem();
												mCourseLearnPageViewCallback.onSelectCourseImage( CourseLearnPageView.this,
														lessonLEIPlainImageItem.getImage() );
											}
										}

									});
					break;
				default:
					break;
			}
			
			// Shared setup for every created item. The course and lesson come from the last
			// setStoreCourse call and the section from this call, before the item's own section
			// item is set.
			if (courseLearnPageItemView != null) {
				courseLearnPageItemView.setmStoreCourse( mStoreCourse );
				courseLearnPageItemView.setmLessonSection( mLessonSection );
				courseLearnPageItemView.setLesson( mLesson );
				courseLearnPageItemView.setLessonSectionItem( lessonSectionItem );
				
				LinearLayout.LayoutParams courseLearnPageItemViewlayoutParam 
					= new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT );
				// Items are full-width with a bottom gap from StyleUtil; heights wrap content, so
				// the page's total height depends on the items.
				courseLearnPageItemViewlayoutParam.setMargins( 0, 0, 0,
						StyleUtil.getLearnPageSpacing() );
				courseLearnPageItemView.setLayoutParams( courseLearnPageItemViewlayoutParam );
				
				mBodyLinearLayout.addView( courseLearnPageItemView );

				// Uses the listener stored at this moment; a listener installed later reaches only
				// items built by a later setLessonSection.
				courseLearnPageItemView.setOnTouchListener( mOnTouchListener );
				
				// Glossary clicks from any item are forwarded with this page, not the item, as the
				// source.
				courseLearnPageItemView.setCourseLearnPageItemViewCallback( 
						new CourseLearnPageItemView.CourseLearnPageItemViewCallback() {
						
						@Override
						public void onClickGlossary( CourseLearnPageItemView view,
								String glossary ) {
							if ( mCourseLearnPageViewCallback != null ) {
								mCourseLearnPageViewCallback.onClickCourseGlossary( CourseLearnPageView.this,
										glossary );
							}
						}
						
					});
				
			}
		}
		
		// The spacer is always added last among the content views, at height 0, and is the
		// handler's fallback receiver for the missing page height.
		mPageBottomView = new View ( mContext );
		
		LinearLayout.LayoutParams pageBottomViewLayoutParam 
			= new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT,
					0 );
		pageBottomViewLayoutParam.setMargins( 0, 0, 0,
				0 );
		
		mPageBottomView.setLayoutParams( pageBottomViewLayoutParam );
		
		mBodyLinearLayout.addView( mPageBottomView );
		
		// Gives the spacer the same touch handling as the items, so touches in the filler area are
		// handled the same way.
		mPageBottomView.setOnTouchListener( mOnTouchListener );
		
	
		// Adds a zero-size, transparent SurfaceView only while mSurfaceViewAdded is false. The flag is
		// cleared only in createViews and is set here and by role-play items. removeAllViews does
		// not touch it.
		if (!mSurfaceViewAdded)
		{
			mSurfaceViewAdded = true;	
			// Zero-size and transparent, so it takes no visible room in the body.
			SurfaceView    videoSurfaceView  = new SurfaceView( mContext );  
			LinearLayout.LayoutParams topVideoSurfaceViewParam 
			= new LinearLayout.LayoutParams( 0,
					0 );
			videoSurfaceView.setLayoutParams(topVideoSurfaceViewParam);
			videoSurfaceView.setBackgroundColor( Color.TRANSPARENT );
			mBodyLinearLayout.addView( videoSurfaceView );
			
		}
	}
	
	
	
	/**
	 * Implemented by the host to receive item events from this page. Glossary, image, note, test,
	 * practice and transcript events carry this page; turn-page, video and playback/recording
	 * events carry the originating item view; role-play events carry the role-play item view and
	 * its data.
	 */
	public interface CourseLearnPageViewCallback {
		public void onClickCourseGlossary( CourseLearnPageView courseLearnPageView,
				String glossary );
		/**
		 * next is true for an audio-response page-finished touch and false for a page-started
		 * touch.
		 */
		public void onRequestCourseTurnPage( CourseLearnPageItemView courseLearnPageItemView,
				boolean next );
		/**
		 * pos is 0 for plain video items and the item-supplied position for LEI video and
		 * role-play requests.
		 */
		public void onPlayCourseVideo( CourseLearnPageItemView courseLearnPageItemView,
				String video, int pos );
		
		/**
		 * These two pass straight through from practice items without a page or item argument.
		 */
		public void onSubmit(ArrayList<Question> recordQuestions);
		public HashMap<Integer ,Question> getAnsweredQuestionRecord();
		
		public void onSubmitCourseOptionTest( CourseLearnPageView courseLearnPageView, 
				LessonOptionTestItem lessonOptionTestItem );
		public void onSubmitCourseStatementTest( CourseLearnPageView courseLearnPageView, 
				LessonStatementTestItem lessonStatementTestItem );
		public void onSelectCourseImage( CourseLearnPageView courseLearnPageView,
				String image);
		public void onConfirmCourseNote( CourseLearnPageView courseLearnPageView,
				LessonNoteTextItem lessonNoteTextItem);
		public void onDeleteCourseNote( CourseLearnPageView courseLearnPageView,
				LessonNoteTextItem lessonNoteTextItem);
		public void onSubmitCourseLEIPractice( CourseLearnPageView courseLearnPageView,
				LessonLEIPracticeItem lessonLEIPracticeItem );
		
		/**
		 * playing is true when playback starts and false when it finishes; audio, practice and
		 * audio-text items share this method.
		 */
		public void onPlayCourseLEIAudio( CourseLearnPageItemView courseLearnPageItemView,
				boolean playing );
		/**
		 * recording is true at start and false at finish of an audio-response recording.
		 */
		public void onRecordCourseLEIAudio( CourseLearnPageItemView courseLearnPageItemView,
				boolean recording );
		public void onPlayCourseLEIVideo( CourseLearnPageItemView courseLearnPageItemView,
				boolean playing );
		public void onShowCourseTranscript( CourseLearnPageView courseLearnPageView, 
				String transcript );
		public void onFinishCourseLEIRolePlayRecording( CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView,
				LessonLEIRolePlayItem lessonLEIRolePlayItem );
		public void onRedoCourseLEIRolePlayRecording( CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView,
				LessonLEIRolePlayItem lessonLEIRolePlayItem );
		public void onCheckCourseLEIRolePlayRecording( CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView,
				LessonLEIRolePlayItem lessonLEIRolePlayItem );
		public void onFinishCourseLEIRolePlayChecking( CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView,
				LessonLEIRolePlayItem lessonLEIRolePlayItem );
		public void onShowCourseLEIRolePlayTranscript( CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView,
				LessonLEIRolePlayItem lessonLEIRolePlayItem );
		/**
		 * speaker is the role index reported by the role-play item.
		 */
		public void onSelectCourseLEIRolePlaySpeaker( CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView,
				LessonLEIRolePlayItem lessonLEIRolePlayItem, int speaker );
	}
	
	/**
	 * Used by every forwarding path in setLessonSection; it can be set before or after that call,
	 * since the handlers read the field when an event occurs.
	 */
	public void setCourseLearnPageViewCallback( CourseLearnPageViewCallback courseLearnPageViewCallback )
	{
		mCourseLearnPageViewCallback = courseLearnPageViewCallback;
	}
	
	/**
	 * Stores the listener for later item views and the spacer, and also installs it on this view
	 * itself.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		mOnTouchListener = l;
		super.setOnTouchListener( l );
	}

	/**
	 * On the first changed layout after setLessonSection, a page shorter than mPageHeight asks the
	 * handler to add the difference. Example: mPageHeight 1200, t 0, b 900 gives arg1 = 1200 + 0 -
	 * 900 = 300. A page of 1200 or more sends nothing but still marks the section adjusted.
	 */
	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		super.onLayout( changed, l, t, r, b );
		
		if ( changed && mAutoAdjustPageBottomView && !mPageHeightAdjusted ) {
			mPageHeightAdjusted = true;
			if ( ( b - t ) < mPageHeight ) {
				Message message = Message.obtain();
				// Equals mPageHeight minus the laid-out height (b - t), and is always positive
				// here because of the check above.
				message.arg1 = ( mPageHeight + t - b ) ;
				mBottomHeightHandler.sendMessage( message );
			}
		}
	}
	
	/**
	 * Lets the host tell whether an audio-response item is in the middle of a touch it is
	 * handling.
	 */
	public boolean isHandleGesuture() {
		return mHandleGesuture;
	}

	/**
	 * The section and title last passed to setLessonSection; the section is also handed to each
	 * item.
	 */
	private LessonSection mLessonSection;
	private String mLessonTitle;
	/**
	 * Course last passed to setStoreCourse and handed to items built afterwards; it may be null.
	 */
	private StoreCourse mStoreCourse;

	public StoreCourse getStoreCourse() {
		return mStoreCourse;
	}

	/**
	 * lessonPosition indexes the course's lesson list, and an index outside it throws from get.
	 * With a null course, mLesson keeps its previous value while mStoreCourse becomes null.
	 */
	public void setStoreCourse( StoreCourse course,int lessonPosition) {
		// Only items built by a later setLessonSection receive the new lesson and course; items
		// already on the page keep the values they were given.
		if( course != null )
			mLesson = course.getCourse().getLessons().get( lessonPosition );
		mStoreCourse = course;
	}
	
}
