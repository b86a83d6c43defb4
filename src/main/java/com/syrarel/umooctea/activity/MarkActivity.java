/*
 * Lists the bookmarks saved for one course, reloading them from BookmarkDao on every onResume and
 * drawing each row through BookmarksListViewAdapter. Tapping a row turns the bookmark's stored
 * lesson, section and page numbers into the values passed to CourseLearnActivity and opens it.
 * Each row is a BookmarksListViewItem whose delete icon reports its row position through
 * OnDeleteListener; the adapter asks for confirmation and deleteBookmark removes the bookmark from
 * the database and from mBookmarks. mBookmarks is shared by the adapter, the click handler and
 * deleteBookmark, so list positions must match its order.
 */
package com.syrarel.umooctea.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.course.bookmark.dao.BookmarkDao;
import com.syrarel.umooctea.course.bookmark.model.BookMarkModel;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.util.DateUtil;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.umooctea.view.GenericHeaderView;

import java.util.List;

import org.json.JSONException;

public class MarkActivity extends BaseActivity
{

	private GenericHeaderView mHeaderView;

	private StoreCourse mStoreCourse;

	private ListView mBookmarksListView;

	private BookmarksListViewAdapter mBookmarksListViewAdapter;

	/**
	 * Row chosen for deletion, saved when the confirmation dialog opens and read when its confirm
	 * button is pressed.
	 */
	private int mDialogPosition;

	/**
	 * Null until onResume loads it; keeps its previous contents, or stays null, if that load
	 * throws.
	 */
	private List<BookMarkModel> mBookmarks;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_header_listview_layout);
		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);

		mHeaderView.setTitle(R.string.course_menu_bookmarks_title);
		mHeaderView.showBackButton();
		TextView empty_tips = (TextView) findViewById(R.id.textView1);
		// This tip says that no bookmarks have been added yet.
		empty_tips.setText("您还没有添加书签");
		// The course comes from the "courseID" extra; the same id is later parsed as an integer to
		// query bookmarks.
		String courseID = this.getIntent().getStringExtra("courseID");
		mStoreCourse = getCourse(courseID);

		mBookmarksListView = (ListView) findViewById(R.id.listView1);
		mBookmarksListViewAdapter = new BookmarksListViewAdapter();
		mBookmarksListView.setAdapter(mBookmarksListViewAdapter);

		mBookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				BookMarkModel bookmark = mBookmarks.get(position);
				int lessonIndex = bookmark.getLessonId();
				int sectionPosition = bookmark.getSectionId();
				int pagePosition = bookmark.getPageId();

				// For non-zip courses the stored values are positions: the lesson, the section
				// within it and the page within that section are looked up and replaced by each
				// object's getIndex(). Zip-course values are passed on unchanged.
				if (!mStoreCourse.isZipCourse()) {

					Lesson lesson = mStoreCourse.getCourse().getLesson(
							lessonIndex);
					lessonIndex = lesson.getIndex();
					LessonSection section = lesson
							.getSection(sectionPosition);
					sectionPosition = section.getIndex();
					pagePosition = section.getPage(pagePosition)
							.getIndex();
				}

				// Lesson, section and page values go as three int extras alongside the course id.
				Intent intent = new Intent(MarkActivity.this,
						CourseLearnActivity.class);
				intent.putExtra("GenericActivityCourseLessonPositionInt",
						lessonIndex);
				intent.putExtra("GenericActivityCourseLessonSectionPositionInt",
						sectionPosition);
				intent.putExtra("GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT",
						pagePosition);
				intent.putExtra("courseID", mStoreCourse.getId());
				startActivity(intent);
				
			}
		});

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		 
			try
		 {
			// Reloaded on each resume so the list follows the database; a course id that is not a
			// number, or a database error, leaves mBookmarks as it was, and getCount then treats
			// null as empty.
			mBookmarks=BookmarkDao.getInstance(getBaseContext()).findByCourseId(Integer.valueOf(mStoreCourse.getId()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (DbException e) {
			e.printStackTrace();
		} 
		mBookmarksListViewAdapter.notifyDataSetChanged();
	
	}

	@Override
	protected void findView()
	{

	} 

	/**
	 * Deletes only when StringUtil.valid accepts the current user id, which is joined onto "" so
	 * it is always a String; otherwise nothing changes. The database row is removed before the
	 * list entry, and the adapter is refreshed last so rows are redrawn with positions that match
	 * the shortened list.
	 */
	private void deleteBookmark(int listViewItemposition) throws JSONException
	{
		BookMarkModel bookmark = mBookmarks.get(listViewItemposition);
		String userID = ""
				+ ManagerFactory.managerFactory().accountManager()
						.getUserId();
		if (StringUtil.valid(userID)) {
			BookmarkDao.getInstance(getBaseContext()).deleteBookmark(bookmark);
			mBookmarks.remove(listViewItemposition);
			mBookmarksListViewAdapter.notifyDataSetChanged();
		} 
	}

	private class BookmarksListViewAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// Besides counting, this hides the ListView while there are no bookmarks and shows it
			// again once there are; a null list counts as zero.
			if (mBookmarks == null || mBookmarks.size() == 0) {
				mBookmarksListView.setVisibility(View.GONE);
				return 0;
			} else if (mBookmarksListView.getVisibility() == View.GONE) {
				mBookmarksListView.setVisibility(View.VISIBLE);
			}
			return mBookmarks.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself rather than the bookmark; the click handler reads
			// mBookmarks directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new item view is built for every row.
			BookmarksListViewItem bookmarksListViewItem = new BookmarksListViewItem(
					MarkActivity.this);
			BookMarkModel bookmark = mBookmarks.get(position);
			String dateString = DateUtil.toDateString(bookmark
					.getDate()); 
			int pageNumber = 0;
			
			String sectionTitle =""; 
			// Zip courses take the lesson by lesson id and then the section by the bookmark's page
			// id from that lesson's sections; other courses walk lesson, section and page as the
			// click handler does.
			if(mStoreCourse.isZipCourse()){
				Lesson lesson= mStoreCourse.getCourse().getLessons().get(bookmark.getLessonId());
				LessonSection section=lesson.getSections().get(bookmark.getPageId());
				sectionTitle=section.getTitle();
				pageNumber = section.getIndex();
			}else{
				LessonSection section = mStoreCourse.getCourse()
						.getLesson(bookmark.getLessonId()).getSection(bookmark.getSectionId())
						.getPage(bookmark.getPageId());
		
				sectionTitle =section.getTitle();
				pageNumber = section.getIndex();
			}
			 
			
			// The title is the section title followed by the date and the page label resource,
			// filled with pageNumber + 1, so an index of 2 is shown as 3.
			bookmarksListViewItem.setTitle(String.format("%s %s",
					sectionTitle,
					String.format(
							"%s "
									+ getResources()
											.getString(
													R.string.course_menu_bookmarks_page_number),
							dateString, pageNumber + 1)));
			// The item keeps its row position so its delete icon can report which bookmark to
			// remove.
			bookmarksListViewItem.setPosition(position);
			bookmarksListViewItem
					.setOnDeleteListener(new OnDeleteListener() {

						@Override
						public void onDelete(View view, int position)
						{
							// The position is kept in a field because the confirm listener runs
							// later, after this method has returned.
							mDialogPosition = position;
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MarkActivity.this);
							builder.setMessage(R.string.course_menu_bookmarks_delete_dialog_message);
							builder.setPositiveButton(
									R.string.dialog_confirm,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											try
									{
										deleteBookmark(mDialogPosition);
									} catch (JSONException e)
									{
										e.printStackTrace();
									}

										}
									});
							builder.setNegativeButton(
									R.string.dialog_cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					});
			return bookmarksListViewItem;
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Row view that inflates its own layout into itself, shows a title, and forwards taps on its
	 * delete icon, together with the stored position, to the OnDeleteListener; with no listener
	 * set the tap is ignored.
	 */
	private class BookmarksListViewItem extends LinearLayout
	{

		private ImageView mDeleteImageView;
		private TextView mTitleTextView;

		private int mPosition;

		private OnDeleteListener mOnDeleteListener;

		public BookmarksListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initView(context);
		}

		public BookmarksListViewItem(Context context)
		{
			super(context);
			initView(context);
		}

		private void initView(Context context)
		{

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing this as the root attaches the inflated layout to the item, so rootView is
			// the item itself.
			View rootView = layoutInflater.inflate(
					R.layout.coursemenuactivity_bookmarklistview_item, this);
			mTitleTextView = (TextView) rootView
					.findViewById(R.id.more_card);
			mDeleteImageView = (ImageView) rootView
					.findViewById(R.id.listview_setting_hotline);

			mDeleteImageView.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (mOnDeleteListener != null) {
						mOnDeleteListener.onDelete(
								BookmarksListViewItem.this, mPosition);
					}
				}
			});
		}

		public void setTitle(String title)
		{
			mTitleTextView.setText(title);
		}

		public void setPosition(int position)
		{
			mPosition = position;
		}

		public void setOnDeleteListener(OnDeleteListener onDeleteListener)
		{
			mOnDeleteListener = onDeleteListener;
		}
	}

	private interface OnDeleteListener
	{
		public void onDelete(View view, int position);
	}
}
