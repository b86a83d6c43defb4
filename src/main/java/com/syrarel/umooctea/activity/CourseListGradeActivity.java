/*
 * Lists the user's courses that have a valid link, an entry in the class config map and course
 * type 1, showing each one's cover, title and grade setting level taken from that map. onCreate
 * fetches the user's store courses on a background thread, then on the UI thread requests the
 * class config map; only the config callbacks act, the success one filling mStoreCourses and
 * refreshing the adapter, while the other callbacks do nothing. The adapter reports zero rows
 * until mConfigMap is set, so rows are built only once the map exists. Tapping a row opens
 * CourseGradeActivity with that course's id, and tapping a cover opens CourseLearnImageActivity
 * with the cover image.
 */
package com.syrarel.umooctea.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.ClassConfig;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.manager.ImageManager;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.mycourses.manager.ClassManager;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.umooctea.util.ViewUtil;
import com.syrarel.umooctea.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseListGradeActivity extends BaseActivity {
	private GenericHeaderView header;
	private ArrayList<StoreCourse> mStoreCourses;
	private ListView mCourseListView;
	private CourseListAdapter mCourseListAdapter;
	private RelativeLayout remind_course_layout;
	private TextView remind_textView;
	private ImageView remind_imageview;
	/**
	 * Maps a course id to its settings; setCourse reads an Integer under "level" and the first
	 * ClassConfig in "classconfigs". Null until the config request succeeds.
	 */
	private HashMap<String, HashMap<String, Object>> mConfigMap;
	/**
	 * Set in onCreate from 60 dip and passed to dip2Pixel by the cover decoders to get their
	 * target height.
	 */
	private int mCourseListViewItemHeight;

	public CourseListGradeActivity() {
		// Created in the constructor so the adapter can read it before any data arrives.
		mStoreCourses = new ArrayList<StoreCourse>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courselist_grade);
		// Runs before the callbacks below, which use the adapter and the reminder layout that it
		// creates.
		findView();
		
		mCourseListViewItemHeight = MetrisUtil.dip2Pixel(this, 60);
		
		header = (GenericHeaderView) findViewById(R.id.generic_header_view);
		header.setTitle(R.string.main_menu_item_courselistgrade);
		header.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// getMyStoreCourses runs off the main thread; its result is handed to the UI thread, where
		// the config request starts and its callbacks change views.
		new Thread() {
			public void run() {
				final ArrayList<StoreCourse> courses = ManagerFactory
						.managerFactory().courseManager().getMyStoreCourses();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ManagerFactory
								.managerFactory()
								.classManager()
								.requestCourseClassConfig(new ClassManager.ClassManagerCallback() {
									@Override
									public void onCoursesRequestSucceed(
											ArrayList<StoreCourse> courses) {
									}

									@Override
									public void onCoursesRequestFail(
											String failInfo) {
									}

									@Override
									public void onCourseProgressRequestSucceed(
											ArrayList<HashMap<Integer, ArrayList<Classes>>> classes) {
									}

									@Override
									public void onCourseProgressRequestFail(
											String failInfo) {
									}

									@Override
									public void onPostScoreLineConfigSuccessed() {
									}

									@Override
									public void onPostScoreLineConfigFailed() {
									}

									@Override
									public void onRequsetCourseClassConfigSuccessed(
											HashMap<String, HashMap<String, Object>> value) {
										// A null course list only shows the reminder; otherwise a
										// course is kept only if its link passes StringUtil.valid,
										// its id is a key in the config map and its type is 1, so
										// a course with a link but type 2 is dropped.
										if(courses != null){
											mConfigMap = value;
										for (int i = 0; i < courses.size(); i++) {
											if (StringUtil.valid(courses.get(i)
													.getLink())
				                                    && mConfigMap.containsKey(courses.get(i).getId())
				                                    && courses.get(i).getCourseType() == 1) {
												mStoreCourses.add(courses.get(i));
											} 
										}
										// If no course survives the filter, the reminder is shown
										// instead of refreshing the list.
										if(mStoreCourses.size() == 0){
											remind_course_layout.setVisibility(View.VISIBLE);
										}else{
											mCourseListAdapter.notifyDataSetChanged();
										}
										
										}else{
											remind_course_layout.setVisibility(View.VISIBLE);
										}
									}


									@Override
									public void onRequsetCourseClassConfigFailed() {
										// Failure shows the reminder and a long toast.
										remind_course_layout.setVisibility(View.VISIBLE);
										Toast.makeText(
												CourseListGradeActivity.this,
												"\u8bf7\u6c42\u8bfe\u7a0b\u6210\u7ee9\u8bbe\u7f6e\u5931\u8d25\uff01\u8bf7\u8fd4\u56de\u91cd\u8bd5\uff01",
												Toast.LENGTH_LONG).show();
										
									}
								});
					}
				});
			}
		}.start();

	}

	@Override
	protected void findView() {
		mCourseListView = (ListView) findViewById(R.id.store_listview);
		
		remind_course_layout = (RelativeLayout) findViewById(R.id.remind_course_layout);
		remind_imageview = (ImageView) findViewById(R.id.remind_imageview);
		remind_textView = (TextView) findViewById(R.id.textView1);
		// The reminder starts hidden and is shown only by the callbacks when there is nothing to
		// list.
		remind_course_layout.setVisibility(View.GONE);
		remind_imageview.setImageResource(R.drawable.remind_img_myyh);
		remind_textView.setText("\u60a8\u6ca1\u6709\u9700\u8981\u8bbe\u7f6e\u7684\u8bfe\u7a0b");
		
		mCourseListAdapter = new CourseListAdapter();
		mCourseListView.setAdapter(mCourseListAdapter);
		// The row position indexes mStoreCourses directly, the same indexing getView uses.
		mCourseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView adapterView, View view,
					int position, long l) {
				Intent i = new Intent(CourseListGradeActivity.this, CourseGradeActivity.class);
				i.putExtra("courseID", mStoreCourses.get(position).getId());
				startActivity(i);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds the visible rows whenever the screen returns, for example after
		// CourseGradeActivity closes; before the config arrives getCount is still 0.
		mCourseListAdapter.notifyDataSetChanged();
	}

	/**
	 * Row view for one course; setCourse rebinds every field so a recycled row can show a
	 * different course.
	 */
	class CourseGradeListItemView extends LinearLayout {
		private Context mContext;
		private ImageView mCourseCoverImage;
		private TextView mCourseTitle;
		private TextView mConfigLevel;
		private TextView mScoreLine;
		private TextView mDisplayAnswer;
		private StoreCourse mStoreCourse;

		public CourseGradeListItemView(Context context) {
			super(context);
			mContext = context;
			createView();
		}

		private void createView() {
			ViewUtil.inflate(mContext, this, R.layout.course_grade_list_item);
			mCourseCoverImage = (ImageView) findViewById(R.id.coursecover_imageview);
			mCourseTitle = (TextView) findViewById(R.id.course_title_textview);
			mConfigLevel = (TextView) findViewById(R.id.level_textview);
			mScoreLine = (TextView) findViewById(R.id.scoreline_textview);
			mDisplayAnswer = (TextView) findViewById(R.id.displayanswer_textview);
			// mStoreCourse is read at click time, so the click uses whatever course the row
			// currently shows.
			mCourseCoverImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, CourseLearnImageActivity.class);
					// Uses the same rule as setCourse: the parsed course's cover when the course
					// is ready for learning and parsed, otherwise the store course's cover.
					if (mStoreCourse.getStatus() == StoreCourse.COURSE_STATUS_READY_FOR_LEARN && mStoreCourse.getCourse() != null) {
						i.putExtra("CourseLearnImageActivityImageString", mStoreCourse.getCourse().getCover());
					} else {
						i.putExtra("CourseLearnImageActivityImageString", mStoreCourse.getCover());
					}

					startActivity(i);
				}
			});
		}

		public void setCourse(StoreCourse storeCourse) {
			mStoreCourse = storeCourse;
			// A ready, parsed course has its cover decoded from a file path; otherwise the cover
			// is loaded by URL through the image manager.
			if (storeCourse.getStatus() == StoreCourse.COURSE_STATUS_READY_FOR_LEARN
					&& storeCourse.getCourse() != null) {
				updateIconViewWithPath(storeCourse.getCourse().getCover());
			} else {
				updateIconViewWithUrl(storeCourse.getCover());
			}
			mCourseTitle.setText(storeCourse.getTitle());

			// Every listed course passed the containsKey filter against this same map, so this
			// holds for rows built from mStoreCourses.
			if (mConfigMap.containsKey(storeCourse.getId())) {
				// The casts require "level" to hold an Integer and "classconfigs" an ArrayList of
				// ClassConfig with at least one entry; otherwise the cast or get(0) throws.
				int level = (Integer) (mConfigMap.get(storeCourse.getId())
						.get("level"));
				ClassConfig config = ((ArrayList<ClassConfig>) (mConfigMap
						.get(storeCourse.getId()).get("classconfigs"))).get(0);
				// Reset to VISIBLE on every bind because level 3 hides these views and rows are
				// recycled.
				mScoreLine.setVisibility(View.VISIBLE);
				mDisplayAnswer.setVisibility(View.VISIBLE);
				// Levels 0 or 1 and level 2 both show the score line and the display-answer text
				// from the first config and differ only in the level label; level 3 hides both
				// lines; any other level leaves the texts unchanged.
				switch (level) {
				case 0:
				case 1:
					mConfigLevel.setText("\u9ed8\u8ba4");
					mScoreLine.setText(String.format(
							"\u53e3\u8bed\u8bc4\u5206\u53ca\u683c\u5206\u6570\u7ebf\uff1a%d\u5206",
							config.getScoreLine()));
					mDisplayAnswer
							.setText(config.isDisplayAnswer() ? "\u663e\u793a\u8bfe\u7a0b\u7b54\u6848"
									: "\u4e0d\u663e\u793a\u8bfe\u7a0b\u7b54\u6848");
					break;
				case 2:
					mConfigLevel.setText("\u7edf\u4e00\u8bbe\u7f6e");
					mScoreLine.setText(String.format(
							"\u53e3\u8bed\u8bc4\u5206\u53ca\u683c\u5206\u6570\u7ebf\uff1a%d\u5206",
							config.getScoreLine()));
					mDisplayAnswer
							.setText(config.isDisplayAnswer() ? "\u663e\u793a\u8bfe\u7a0b\u7b54\u6848"
									: "\u4e0d\u663e\u793a\u8bfe\u7a0b\u7b54\u6848");
					break;
				case 3:
					mConfigLevel
							.setText("\u5404\u73ed\u7ea7\u8bbe\u7f6e\u4e0d\u540c");
					mScoreLine.setVisibility(View.INVISIBLE);
					mDisplayAnswer.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * The bytes returned now are shown at once, and bytes later handed to the callback are
		 * shown when they arrive; null or empty bytes give the blank placeholder.
		 */
		private void updateIconViewWithUrl(String url) {
			ImageManager imageManager = ManagerFactory.managerFactory()
					.imageManager();
			byte[] bytes = imageManager.loadImageData(url,
					new ImageManager.IImageLoadCallback() {

						@Override
						public void imageBytesLoaded(String url, byte[] imagebyte) {
							updateIconWithByte(imagebyte);
						}
					});
			updateIconWithByte(bytes);
		}

		private void updateIconWithByte(byte[] bytes) {
			if (bytes != null && bytes.length != 0) {
				BitmapFactory.Options preOption = new BitmapFactory.Options();

				// The first pass decodes only the bounds, which reads outHeight without allocating
				// pixels.
				preOption.inJustDecodeBounds = true;
				BitmapFactory
						.decodeByteArray(bytes, 0, bytes.length, preOption);
				int heightExpected = MetrisUtil.dip2Pixel(mContext,
						mCourseListViewItemHeight);
				int heightActual = preOption.outHeight;
				int sampleSize = 1;
				// The sample size doubles while half the height still reaches the target; for
				// example, outHeight 800 and target 180 give 400 (size 2), then 200 (size 4), then
				// stop since 100 < 180.
				while (heightActual / 2 >= heightExpected) {
					heightActual /= 2;
					sampleSize *= 2;
				}

				BitmapFactory.Options postOption = new BitmapFactory.Options();
				// The sample size is always a power of two, which the second, full decode uses to
				// scale the image down.
				postOption.inSampleSize = sampleSize;
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length, postOption);
				mCourseCoverImage.setImageBitmap(bitmap);

				Animation fadeInAnimation = AnimationUtils.loadAnimation(
						mContext, android.R.anim.fade_in);
				mCourseCoverImage.startAnimation(fadeInAnimation);
			} else {
				mCourseCoverImage.setImageResource(R.drawable.generic_blank);
			}
		}

		private void updateIconViewWithPath(String path) {
			BitmapFactory.Options preOption = new BitmapFactory.Options();
			preOption.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, preOption);
			// An outHeight of 0 means the bounds could not be read from the path, so the blank
			// placeholder is shown.
			if (preOption.outHeight != 0) {
				int heightExpected = MetrisUtil.dip2Pixel(mContext,
						mCourseListViewItemHeight);
				int heightActual = preOption.outHeight;
				int sampleSize = 1;
				while (heightActual / 2 >= heightExpected) {
					heightActual /= 2;
					sampleSize *= 2;
				}
				BitmapFactory.Options postOption = new BitmapFactory.Options();
				postOption.inSampleSize = sampleSize;
				Bitmap bitmap = BitmapFactory.decodeFile(path, postOption);
				mCourseCoverImage.setImageBitmap(bitmap);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(
						mContext, android.R.anim.fade_in);
				mCourseCoverImage.startAnimation(fadeInAnimation);
			} else {
				mCourseCoverImage.setImageResource(R.drawable.generic_blank);
			}
		}
	}

	/**
	 * Adapter over mStoreCourses; getItem and getItemId both return the position, not the course.
	 */
	class CourseListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Stays 0 until both the list and the config map exist, since setCourse reads
			// mConfigMap.
			return mStoreCourses != null && mConfigMap != null ? mStoreCourses.size() : 0;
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
			CourseGradeListItemView view;
			// Every row this adapter creates is a CourseGradeListItemView, so the cast of a
			// recycled convertView holds.
			if (convertView == null) {
				view = new CourseGradeListItemView(CourseListGradeActivity.this);
			} else {
				view = (CourseGradeListItemView) convertView;
			}
			view.setCourse(mStoreCourses.get(position));
			return view;
		}
	}
}
