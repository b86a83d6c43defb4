/*
 * Shows the notes saved for one course, chosen by the "courseID" intent extra, as a list where
 * each note can be opened or deleted. onCreate resolves the course and wires the list. onResume
 * reloads mNotes from NoteDao each time the screen returns, and the adapter reads mNotes directly,
 * so mNotes and the list must change together. Tapping a row converts the stored ids to positions
 * and starts CourseLearnActivity. A row's delete icon opens a confirm dialog that calls
 * deleteNote, which removes the note from the database, from mNotes and from the course page's
 * items, then refreshes the list.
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
import com.syrarel.umooctea.course.note.dao.NoteDao;
import com.syrarel.umooctea.course.note.model.NoteModel;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.model.view.LessonSectionItem;
import com.syrarel.umooctea.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 笔记
 */
public class NoteActivity extends BaseActivity {

    /**
     * Created once in onCreate; onResume and deleteNote call notifyDataSetChanged on it after
     * mNotes changes.
     */
    private NotesListViewAdapter mNotesListViewAdapter;

    /**
     * Filled in onResume. It stays null until a load succeeds, and getCount treats null as an
     * empty list.
     */
    private List<NoteModel> mNotes;

    /**
     * Resolved from the "courseID" extra. Its lessons supply the id-to-position mapping, page
     * numbers and lesson titles.
     */
    private StoreCourse mStoreCourse;

    private GenericHeaderView mHeaderView;

    /**
     * getCount hides this list when there are no notes and makes it visible again once there are.
     */
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_header_listview_layout);

        mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mHeaderView.setTitle(R.string.course_menu_notes_title);
        mHeaderView.showBackButton();

        String courseID = getIntent().getStringExtra("courseID");
        mStoreCourse = this.getCourse(courseID);

    	((TextView)findViewById(R.id.textView1)).setText("您还没有添加笔记");
        listView = (ListView) findViewById(R.id.listView1);

        mNotesListViewAdapter = new NotesListViewAdapter();
        listView.setAdapter(mNotesListViewAdapter);
        // Rows only exist when mNotes has entries, so mNotes.get(position) is reached only with a
        // loaded list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped note stores lesson, section and page ids, but CourseLearnActivity is
                // given positions. The loop below swaps each id for the matching index. Any level
                // with no match keeps its raw id. Zip course ids are positions and stay as stored.
                NoteModel note = mNotes.get(position);
                int tempLesson = note.getLessonId();
                int tempSection = note.getSectionId();
                int tempPage = note.getPageId();
                Intent intent = new Intent(NoteActivity.this, CourseLearnActivity.class);
                ArrayList<Lesson> lessons = mStoreCourse.getCourse().getLessons();
                // Lesson ids are strings compared through Integer.valueOf, so a non-numeric lesson
                // id throws NumberFormatException here. Example: the note has lessonId 57 and the
                // lesson at list slot 2 has id "57" and index 2, so tempLesson becomes 2.
                for (int i = 0; !mStoreCourse.isZipCourse() && i < lessons.size(); i++) {
                    if (Integer.valueOf(lessons.get(i).getId()).intValue() == tempLesson) {
                        tempLesson = lessons.get(i).getIndex();
                        ArrayList<LessonSection> sections = lessons.get(i).getSections();
                        for (int j = 0; j < sections.size(); j++) {
                            if (note.getSectionId() == sections.get(j).getId()) {
                                tempSection = sections.get(j).getIndex();
                                ArrayList<LessonSection> pages = sections.get(j).getPages();
                                // A section without pages uses the section's own index as the page
                                // position. For example, a matched section with index 3 and no
                                // pages sends 3 as the page extra.
                                if (pages == null || pages.size() <= 0) {
                                    tempPage = tempSection;
                                    break;
                                }
                                for (int k = 0; k < pages.size(); k++) {
                                    if (tempPage == pages.get(k).getId()) {
                                        tempPage = pages.get(k).getIndex();
                                        break;
                                    }
                                }
                                // Only the first matching section is used; the page loop above
                                // leaves tempPage as the raw id if no page matched.
                                break;
                            }
                        }
                        break;
                    }
                }
                // The course id travels with the three positions so the started activity can
                // resolve the same course.
                intent.putExtra("GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT", tempPage);
                intent.putExtra("GenericActivityCourseLessonSectionPositionInt", tempSection);
                intent.putExtra("GenericActivityCourseLessonPositionInt", tempLesson);
                intent.putExtra("courseID", mStoreCourse.getId());
                NoteActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // This runs on every resume, so notes added elsewhere appear on return. If the course
            // id is not numeric or the query fails, the stack trace is printed and mNotes keeps
            // its previous value.
            mNotes = NoteDao.getInstance(getBaseContext()).findByCourseId(Integer.valueOf(mStoreCourse.getId()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (mNotesListViewAdapter != null) {
            // Triggers getCount again, which also reapplies the list's visibility.
            mNotesListViewAdapter.notifyDataSetChanged();
        }
    }
    
	@Override
	protected void findView() {
	}
    /**
     * Holds the row whose delete dialog was opened last. The confirm handler reads it later, after
     * getView has returned.
     */
    private int mDialogPosition;

    private class NotesListViewAdapter extends BaseAdapter {
        public NotesListViewAdapter() {
        }

        @Override
        public int getCount() {
            // This count also has a side effect: it sets the list to GONE when there are no notes
            // and back to VISIBLE otherwise.
            if (mNotes == null || mNotes.size() == 0) {
            	listView.setVisibility(View.GONE);
                return 0;
            }
            if (listView.getVisibility() == View.GONE) {
            	listView.setVisibility(View.VISIBLE);
            }
            return mNotes.size();
        }

        @Override
        public Object getItem(int position) {
            return mNotes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they shift when a note is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NotesListViewItem item = null;
            // Rows are recycled. This adapter only ever creates NotesListViewItem rows, so the
            // cast matches the recycled view.
            if (convertView == null) {
                item = new NotesListViewItem(NoteActivity.this);
            } else {
                item = (NotesListViewItem) convertView;
            }
            NoteModel note = mNotes.get(position);
            int page = 0;
            // Zip courses keep the page as a section of the lesson, addressed by pageId. Other
            // courses go through lesson, then section, then page. The shown number is index + 1,
            // so index 0 is displayed as page 1.
            if (mStoreCourse.isZipCourse()) {
                page = mStoreCourse.getCourse().getLesson(note.getLessonId()).getSection(note.getPageId()).getIndex();
            } else {
                page = mStoreCourse.getCourse().getLesson(note.getLessonId()).getSection(note.getSectionId())
                        .getPage(note.getPageId()).getIndex();
            }
            item.setTitle(String
                    .format("%s %s", note.getNote(),
                            String.format(getResources().getString(R.string.course_menu_notes_page_number), page + 1)));
            // setLesson treats this index as a position in getLessons(), so a lesson's index must
            // equal its place in that list.
            item.setLesson(mStoreCourse.getCourse().getLesson(note.getLessonId()).getIndex());
            // The position and the listener are reset on every bind, so a recycled row reports its
            // current note, not the one it showed before.
            item.setPosition(position);
            item.setOnDeleteListener(new OnDeleteListener() {

				@Override
				public void onDelete(View listView, int position) {
					// Only the position is carried into the dialog. The note itself is looked up
					// again in deleteNote when the user confirms.
					mDialogPosition = position;

					AlertDialog.Builder builder = new AlertDialog.Builder(NoteActivity.this);
					builder.setMessage(R.string.course_menu_notes_delete_dialog_message);
					builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								deleteNote(mDialogPosition);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();	
				}
			});
            return item;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
    
    /**
     * The only caller passes mDialogPosition, so position and mDialogPosition name the same note
     * here.
     */
    private void deleteNote(int position) throws JSONException {
        NoteModel note = mNotes.get(position);
        int lesson = note.getLessonId();
        int section = note.getSectionId();
        int page = note.getPageId();

        // The note is removed from the database before mNotes, and the ids read above remain
        // usable to find its page afterwards.
        NoteDao.getInstance(getBaseContext()).deleteNoteModel(mNotes.get(mDialogPosition));

        mNotes.remove(mDialogPosition);
        // Finds the page the same way getView computes the page number: for zip courses the page
        // is a section of the lesson, otherwise lesson, section, then page.
        LessonSection tempLessonSection = null;
        if (mStoreCourse.isZipCourse()) {
            Lesson tempLesson = mStoreCourse.getCourse().getLesson(lesson);
            tempLessonSection = tempLesson.getSection(page);
        } else {
            tempLessonSection = mStoreCourse.getCourse().getLesson(lesson).getSection(section).getPage(page);
        }
        ArrayList<LessonSectionItem> items = tempLessonSection.getItems();
        LessonSectionItem lastItem;
        // If the page has no items there is nothing to drop, so lastItem stays null.
        if (items.size() == 0) {
            lastItem = null;
        } else {
            lastItem = items.get(items.size() - 1);
        }

        // Drop a trailing item of type 0 from the page
        if (lastItem != null && lastItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_NOTE_TEXT) {
            items.remove(lastItem);
        }
        // If the last note was removed, getCount now returns 0 and hides the list.
        mNotesListViewAdapter.notifyDataSetChanged();
    }
    /**
     * A single note row: the note text with its page number, the lesson title, and a delete icon
     * that reports its row position.
     */
    private class NotesListViewItem extends LinearLayout {

        private TextView mTitleTextView;
        private TextView mLessonTextView;
        private ImageView mDeleteImageView;
        private int mPosition;
        private OnDeleteListener mOnDeleteListener;

        public NotesListViewItem(Context context) {
            super(context);
            initView(context);
        }

        public NotesListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        /**
         * Inflates the row layout into this LinearLayout. The delete icon forwards clicks to the
         * listener with the stored position, and does nothing while no listener is set.
         */
        private void initView(Context context) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.coursemenuactivity_notelistview_item, this);
            mTitleTextView = (TextView) rootView.findViewById(R.id.more_card);
            mLessonTextView = (TextView) rootView.findViewById(R.id.listview_lesson_textview);
            mDeleteImageView = (ImageView) rootView.findViewById(R.id.listview_setting_hotline);
            mDeleteImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mOnDeleteListener != null) {
                        mOnDeleteListener.onDelete(NotesListViewItem.this, mPosition);
                    }
                }
            });
        }

        public void setTitle(String title) {
            mTitleTextView.setText(title);
        }

        /**
         * Looks the lesson up by list position and shows its title.
         */
        public void setLesson(int index) {
            Lesson lesson = mStoreCourse.getCourse().getLessons().get(index);
            mLessonTextView.setText(lesson.getTitle());
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        public void setOnDeleteListener(OnDeleteListener listener) {
            mOnDeleteListener = listener;
        }
    }

    /**
     * Passes a delete request from a row up to the adapter, with the row's position in mNotes.
     */
    private interface OnDeleteListener {
        public void onDelete(View view, int position);
    }
}
