/*
 * Holds the string constants that senders and receivers share: broadcast action names and keys for
 * Intent extras passed between activities. The suffix of each extra key names the type of value
 * expected (Int, Bool, String, Object).
 */
package com.syrarel.umooctea.util;

public class IntentExtraKeys {
	
	/**
	 * Receivers match action strings exactly, so a changed value must be used by every broadcast
	 * and every registration through this constant.
	 */
	public static final String ACTION_SYNC_COURSE = "com.syrarel.leiapp.action.sync_course";
	public static final String ACTION_MY_STORE_COURSES_UPDATE = "com.syrarel.leiapp.action.mystorecourseupdate";
	public static final String ACTION_MY_CLASS_RECV_MSG = "com.syrarel.leiapp.action.myclassrecvmsg";
	public static final String ACTION_CLASS_DETAIL = "com.syrarel.leiapp.action.classdetail";
	public static final String ACTION_CLASS_DETAIL_UPDATE = "com.syrarel.leiapp.action.classdetailupdate";
	public static final String ACTION_JOIN_EXIT_CLASS = "com.syrarel.leiapp.action.joinexitclass";
	
	public static final String GENERIC_ACTIVITY_SUBJECT_POSITION_INT = "GenericActivitySubjectPositionInt";
	public static final String GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT = "GenericActivityCourseLessonPositionInt";
	public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT = "GenericActivityCourseLessonSectionPositionInt";
	public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_ITEM_POSITION_INT = "GenericActivityCourseLessonSectionItemPositionInt";
	/**
	 * This value equals its constant's name, unlike its neighbours; only the string matters at
	 * runtime, and both sides stay in step as long as they use the constant.
	 */
	public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT = "GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT";
	
	public static final String COMMENT_ACTIVITY_COMMENT_POSITION_INT = "CommentActivityCommentPositionInt";
	public static final String COMMENT_ACTIVITY_USER_COMMENT_BOOL = "CommentActivityUserCommentBool";
	public static final String COMMENT_ACTIVITY_USER_COMMENT_CHANGED_BOOL = "CommentActivityUserCommentChangedBool";
	public static final String COMMENT_COMPOSE_ACTIVITY_COMMENT_OBJECT = "CommentComposeActivityCommentObject";
	
	public static final String TUTORIAL_ACTIVITY_SPLASH_BOOL = "TutorialActivitySplashBool";
	/**
	 * The constant's name and its value differ, so code that reads this extra must use the
	 * constant and not retype a string.
	 */
	public static final String COURSE_LEARN_OPTION_TEST_ANSWER_ACTIVITY_SPLASH_BOOL = "CourseLearnOptionTestAnswerActivityFowwardBool";
	public static final String COURSE_LEARN_IMAGE_ACTIVITY_IMAGE_STRING = "CourseLearnImageActivityImageString";
	public static final String COURSE_LEARN_TRANSCRIPT_ACTIVITY_CONTENT_STRING = "CourseLearnTranscriptActivityContentString";
	
	public static final String PAY_ACTIVITY_URL_STRING = "PayActivityUrlString";
}
