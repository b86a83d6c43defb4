/*
 * Shows the store courses assigned to one class and lets the user pick a course and lesson, which
 * is then opened in a web page. onCreate reads the class ID, year and comma-separated course IDs
 * from the launching intent. onResume filters the course manager's cached courses against those
 * IDs, asks the manager for a fresh list, and filters the cache again on success. Each course row
 * either opens the web page at lesson 0, first requests its package behind a progress dialog, or
 * expands a lesson list sized to show every lesson. Opening the page records the course and lesson
 * index under the year and class, then finishes the activity.
 */
package com.syrarel.umooctea.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.cordova.WebActivity;
import com.syrarel.cordova.listener.CourseListener;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.manager.PackageManager;
import com.syrarel.umooctea.mycourses.manager.CourseManager;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.umooctea.util.ViewUtil;
import com.syrarel.umooctea.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectCourseActivity extends BaseActivity implements
		PackageManager.PackageManagerCallback {
	private GenericHeaderView mHeaderView;
	private ListView mCourseListView;
	private List<StoreCourse> mStoreCourses = new ArrayList<StoreCourse>();
	private CourseListAdapter mCourseListAdapter;
	private RelativeLayout remind_no_courseactive;
	private TextView remind_no_text;
	/**
	 * Stays null when the class lists no valid course IDs; filterCoursesAndUpdate then adds
	 * nothing and shows the empty notice.
	 */
	private String[] mCourseIDArray; // 选择了哪些可用课程
	/**
	 * Both are -1 when the intent lacks the extra; the year is later passed on as a string, so
	 * 2015 becomes "2015" and a missing year becomes "-1".
	 */
	private int mClassid, mYear;// 选择哪个班的课程
	/**
	 * The course whose pooled package request the activity-level progress dialog's cancel button
	 * stops.
	 */
	private StoreCourse mDownloadStoreCourse;
	/**
	 * Shared by the activity-level and per-row package callbacks; null means no dialog is showing,
	 * and each creator checks for null so at most one dialog is built at a time.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_course);

		mClassid = getIntent().getIntExtra("classid", -1);
		mYear = getIntent().getIntExtra("year", -1);
		// The "clazz" extra is required: getExtras() and clazz are used without a null check.
		Classes clazz=(Classes) (getIntent().getExtras().get("clazz"));
		if (StringUtil.valid(clazz.getCoursesID())) {
			// IDs are later compared as whole strings, so "12,15" gives "12" and "15", while "12,
			// 15" gives " 15", which matches no course ID "15".
			mCourseIDArray = clazz.getCoursesID().split(",");
		}
		// findView must run before the header is used, since it is what assigns mHeaderView.
		findView();
		mHeaderView.setTitle(R.string.main_menu_item_selectcourse);
		mHeaderView.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void findView() {
		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mCourseListView = (ListView) findViewById(R.id.course_listview);
		// The adapter reads mStoreCourses directly, so refilling that list and calling
		// notifyDataSetChanged is enough to redraw the rows.
		mCourseListAdapter = new CourseListAdapter();
		remind_no_courseactive = (RelativeLayout) findViewById(R.id.remind_no_courseactive);
		// Hidden until filterCoursesAndUpdate decides whether any course matched.
		remind_no_courseactive.setVisibility(View.GONE);
		remind_no_text = (TextView) findViewById(R.id.textView1);
		remind_no_text.setText("您的机构下没有课程");
		mCourseListView.setAdapter(mCourseListAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Filtering the cache at once shows rows before the request returns.
		filterCoursesAndUpdate();
		ManagerFactory.managerFactory().courseManager()
				.requestMyStoreCourses(new CourseManager.CourseManagerCallback() {

					@Override
					public void onCoursesRequestSucceed(
							ArrayList<StoreCourse> courses) {
						// The success callback ignores the list it is given and filters the
						// manager's cache again.
						filterCoursesAndUpdate();
					}

					@Override
					public void onCoursesRequestFail(String errorMessage) {
						// On failure the notice is shown even when cached rows are already listed.
						remind_no_courseactive.setVisibility(View.VISIBLE);
					}

				});
	}

	/**
	 * Rebuilds mStoreCourses from the manager's cached courses. It clears first so repeated calls
	 * never duplicate rows. Only the cached courses whose ID the class lists are added, in cache
	 * order. Nothing is added when the cache or the ID array is null or empty.
	 */
	private void filterCoursesAndUpdate() {
		mStoreCourses.clear();
		ArrayList<StoreCourse> storeCourses = ManagerFactory.managerFactory()
				.courseManager().getMyStoreCourses();

		if (null == storeCourses || null == mCourseIDArray
				|| mCourseIDArray.length <= 0) {
			// nothing.
		} else {

			for (StoreCourse sc : storeCourses) {
				for (String courseID : mCourseIDArray) {
					// Example: cache A(12), B(7), C(15) with IDs "15","12" yields A then C, in
					// cache order; the break adds a course once even if its ID appears twice in
					// the array.
					if (sc.getId().equals(courseID)) {
						mStoreCourses.add(sc);
						break;
					}
				}
			}

		}
		// The notice shows only while the list is empty.
		remind_no_courseactive.setVisibility(mStoreCourses.size() == 0 ? View.VISIBLE : View.GONE);

		mCourseListAdapter.notifyDataSetChanged();
	}

	class CourseListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mStoreCourses != null ? mStoreCourses.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the course; rows are read from mStoreCourses by
			// index instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CourseListItemView itemView;
			// Recycled rows keep their views. Course, index and callback are re-bound on every
			// call so a reused row never acts on another course; a row given another course
			// starts collapsed.
			if (convertView == null) {
				itemView = new CourseListItemView(SelectCourseActivity.this);
			} else {
				itemView = (CourseListItemView) convertView;
			}
			itemView.setCourse(mStoreCourses.get(position));
			itemView.setIndex(position);
			itemView.setCallback(new OnItemClickCallback() {

				@Override
				public void onClick(int index) {
					// Scrolls the outer list to the row that is expanding.
					mCourseListView.setSelection(index);
				}
			});
			return itemView;
		}

	}

	/**
	 * One course row with a title and a nested lesson list; whether it is expanded is kept only in
	 * the title's selected flag, read by isExpand.
	 */
	class CourseListItemView extends LinearLayout {
		private Context mContext;
		private TextView mCourseTitleTextView;
		private ListView mLessonsListView;
		private StoreCourse mStoreCourse;
		private View mBottomLineView;
		private LessonsListAdapter mLessonsListAdapter;
		private int mIndex;
		private OnItemClickCallback mCallback;

		public CourseListItemView(Context context) {
			super(context);
			mContext = context;

			createView();
		}

		public void setIndex(int index) {
			mIndex = index;
		}

		public void setCallback(OnItemClickCallback callback) {
			mCallback = callback;
		}

		private void createView() {
			ViewUtil.inflate(mContext, this, R.layout.select_course_list_item);
			mCourseTitleTextView = (TextView) findViewById(R.id.course_title_textview);
			mCourseTitleTextView.setSelected(false);
			mBottomLineView = findViewById(R.id.bottom_line);
			mLessonsListView = (ListView) findViewById(R.id.lessons_listview);
			mLessonsListAdapter = new LessonsListAdapter();
			mLessonsListView.setAdapter(mLessonsListAdapter);
			mLessonsListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Integer.valueOf throws NumberFormatException if the course ID is not
							// numeric. The list position is the lesson index because the lesson
							// adapter maps positions straight onto the course's lesson list.
							HashMap<String, Integer> value = new HashMap<String, Integer>();
							value.put("courseID", Integer.valueOf(mStoreCourse.getId()));
							value.put("lessonIndex", position);
							ManagerFactory
									.managerFactory()
									.classManager()
									.putYearClassCourseValue(
											(mYear + ""),
											mClassid,
											value);
							CourseListener.setClassCourseLesson(
									mStoreCourse.getId(), mClassid, position,
									mYear);
							Intent i = new Intent(SelectCourseActivity.this,
									WebActivity.class);
							i.putExtra(
									"weburl",
									"https://apps.courseware.example//static/view/pages/progress.html");
							startActivity(i);
							// Finishing means Back from the web page does not return to this
							// selection screen.
							finish();

						}
					});
			mCourseTitleTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A second tap on an expanded title collapses it and clears the selected flag
					// that marks it expanded.
					if (isExpand()) {
						mLessonsListView.setVisibility(View.GONE);
						mBottomLineView.setVisibility(View.GONE);
						mCourseTitleTextView.setSelected(false);
					} else {
						// A non-zip course never expands; it opens straight at lesson 0 with the
						// same record-and-launch steps as a lesson tap.
						if (!mStoreCourse.isZipCourse()) {

							HashMap<String, Integer> value = new HashMap<String, Integer>();
							value.put("courseID", Integer.valueOf(mStoreCourse.getId()));
							value.put("lessonIndex", 0);
							ManagerFactory
									.managerFactory()
									.classManager()
									.putYearClassCourseValue(
											(mYear + ""),
											mClassid,
											value);
							CourseListener.setClassCourseLesson(
									mStoreCourse.getId(), mClassid, 0, mYear);
							Intent i = new Intent(SelectCourseActivity.this,
									WebActivity.class);
							i.putExtra(
									"weburl",
									"https://apps.courseware.example//static/view/pages/progress.html");
							startActivity(i);
							finish();
							return;

						} else if (mStoreCourse.getStatus() != StoreCourse.COURSE_STATUS_READY_FOR_LEARN) {
							PackageManager pm = new PackageManager(
									SelectCourseActivity.this);
							pm.requestPackage(mStoreCourse, // 判断当前课件是否已经下载
									new PackageManager.PackageManagerCallback() {

										@TargetApi(Build.VERSION_CODES.HONEYCOMB)
										@Override
										public void onPackageRequestProcess(
												int percentage) {
											// The dialog is built on the first progress callback
											// only; later percentages neither rebuild nor update
											// it.
											if (null == mProgressDialog) {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
													mProgressDialog = new ProgressDialog(
															mContext,
															ProgressDialog.THEME_HOLO_LIGHT);
												} else {
													mProgressDialog = new ProgressDialog(
															mContext);
												}
												mProgressDialog.setTitle("提示");
												mProgressDialog
														.setMessage("正在加载课程……");
												mProgressDialog
														.setButton(
																"取消",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialogInterface,
																			int i) {
																		// Cancelling drops the shared dialog, then stops and
																		// unregisters the pooled request for this course if
																		// one is still registered under its ID.
																		mProgressDialog
																				.cancel();
																		mProgressDialog = null;

																		if (ManagerFactory
																				.managerFactory()
																				.packageManagerPool()
																				.hasPackageManager(
																						mStoreCourse
																								.getId())) {
																			ManagerFactory
																					.managerFactory()
																					.packageManagerPool()
																					.getPackageManager(
																							mStoreCourse
																									.getId())
																					.cancelPackageRequest();
																			ManagerFactory
																					.managerFactory()
																					.packageManagerPool()
																					.removePackageManager(
																							mStoreCourse
																									.getId());
																		}

																	}
																});
												mProgressDialog.show();
											}
										}

										@Override
										public void onPackageRequestFinish() {
											// Finish is posted to the UI thread because it changes
											// views and the dialog.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (null != mProgressDialog) {
														mProgressDialog.cancel();
													}
													mProgressDialog = null;

													mCallback.onClick(mIndex);
													mLessonsListView
															.setVisibility(View.VISIBLE);
													mBottomLineView
															.setVisibility(View.VISIBLE);
													mCourseTitleTextView
															.setSelected(true);

													ListAdapter listAdapter = mLessonsListView
															.getAdapter();
													if (listAdapter == null) {
														// pre-condition
														return;
													}

													// The nested list is given its full content height
													// instead of scrolling inside the outer row.
													// Example: 3 lessons of 40px with 1px dividers give
													// 120 + 1 × 2 = 122px.
													int totalHeight = 0;
													for (int i = 0; i < listAdapter
															.getCount(); i++) {
														View listItem = listAdapter
																.getView(i,
																		null,
																		mLessonsListView);
														// measure(0, 0) passes UNSPECIFIED specs, so each
														// lesson view reports its natural height.
														listItem.measure(0, 0);
														totalHeight += listItem
																.getMeasuredHeight();

													}

													ViewGroup.LayoutParams params = mLessonsListView
															.getLayoutParams();
													params.height = totalHeight
															+ (mLessonsListView
																	.getDividerHeight() * (listAdapter
																	.getCount() - 1));
													mLessonsListView
															.setLayoutParams(params);
													mLessonsListAdapter
															.notifyDataSetChanged();
												}
											});

										}

										@Override
										public void onPackageRequestFail(
												String errorMessage) {

										}

									});
							// Registering the manager in the pool lets the dialog's cancel button
							// find and stop this request by course ID.
							ManagerFactory.managerFactory().packageManagerPool()
									.addPackageManager(pm);
							return;
						}
						// 课程已下载，直接展开课时列表
						mCallback.onClick(mIndex);
						mLessonsListView.setVisibility(View.VISIBLE);
						mBottomLineView.setVisibility(View.VISIBLE);
						mCourseTitleTextView.setSelected(true);

						ListAdapter listAdapter = mLessonsListView
								.getAdapter();
						if (listAdapter == null) {
							// pre-condition
							return;
						}

						int totalHeight = 0;
						for (int i = 0; i < listAdapter.getCount(); i++) {
							View listItem = listAdapter.getView(i, null,
									mLessonsListView);
							listItem.measure(0, 0);
							totalHeight += listItem.getMeasuredHeight();

						}

						ViewGroup.LayoutParams params = mLessonsListView
								.getLayoutParams();
						params.height = totalHeight
								+ (mLessonsListView.getDividerHeight() * (listAdapter
										.getCount() - 1));
						mLessonsListView.setLayoutParams(params);
						mLessonsListAdapter.notifyDataSetChanged();
					}
				}
			});
			mLessonsListView.setVisibility(View.GONE);
		}

		public void setCourse(StoreCourse storecourse) {
			// The row collapses only when it is first bound or gets a different course ID;
			// re-binding the same course keeps its expanded state.
			if (mStoreCourse == null || !mStoreCourse.getId().equals(storecourse.getId())) {
				mLessonsListView.setVisibility(View.GONE);
				mBottomLineView.setVisibility(View.GONE);
				mCourseTitleTextView.setSelected(false);
			}
			mStoreCourse = storecourse;
			mCourseTitleTextView.setText(mStoreCourse.getTitle());
			// Refreshes the lesson list so it reflects the newly bound course.
			mLessonsListAdapter.notifyDataSetChanged();
		}

		private boolean isExpand() {
			return mCourseTitleTextView.isSelected();
		}

		class LessonsListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				// Zero whenever the course, its parsed content or its lesson list is null, so
				// getView is never asked for a lesson then.
				return mStoreCourse != null
						&& mStoreCourse.getCourse() != null
						&& mStoreCourse.getCourse().getLessons() != null ? mStoreCourse
						.getCourse().getLessons().size() : 0;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LessonItemView itemView;
				if (convertView == null) {
					itemView = new LessonItemView(mContext);
				} else {
					itemView = (LessonItemView) convertView;
				}
				itemView.setLesson(mStoreCourse.getCourse().getLessons()
						.get(position));
				return itemView;
			}

		}

		/**
		 * Shows one lesson's title; it inflates with the enclosing row's context.
		 */
		class LessonItemView extends LinearLayout {
			private TextView mLessonTitleTextView;

			public LessonItemView(Context context) {
				super(context);

				createView();
			}

			private void createView() {
				ViewUtil.inflate(mContext, this,
						R.layout.select_course_lesson_list_item);
				mLessonTitleTextView = (TextView) findViewById(R.id.lesson_title_textview);
			}

			public void setLesson(Lesson lesson) {
				mLessonTitleTextView.setText(lesson.getTitle());
			}
		}
	}

	/**
	 * Lets a row report its list index when it expands, so the activity can scroll to it.
	 */
	public interface OnItemClickCallback {
		public void onClick(int index);
	}

	@Override
	public void onPackageRequestProcess(int percentage) {
		if (null == mProgressDialog) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mProgressDialog = new ProgressDialog(this,
						ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				mProgressDialog = new ProgressDialog(this);
			}
			mProgressDialog.setTitle("提示");
			mProgressDialog.setMessage("正在加载课程……");
			mProgressDialog.setButton("取消", new DialogInterface.OnClickListener() {
				// 对ProgressDialog的动作监听
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					mProgressDialog.cancel();
					mProgressDialog = null;

					if (ManagerFactory.managerFactory().packageManagerPool()
							.hasPackageManager(mDownloadStoreCourse.getId())) {
						ManagerFactory.managerFactory().packageManagerPool()
								.getPackageManager(mDownloadStoreCourse.getId())
								.cancelPackageRequest();
						ManagerFactory.managerFactory().packageManagerPool()
								.removePackageManager(mDownloadStoreCourse.getId());
					}

				}
			});
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		}
		
	}

	/**
	 * Finish and failure reports to the activity itself are ignored; only the row-level callbacks
	 * react to them.
	 */
	@Override
	public void onPackageRequestFinish() {

	}

	@Override
	public void onPackageRequestFail(String errorMessage) {

	}
}
