/*
 * Lists the store courses whose status is ready for learning and lets the user clear them one at a
 * time. onCreate filters the course manager's list into mDownloadedCourses. The adapter reads that
 * list, and the confirm handler shrinks it. Tapping a row, or its clear button (which forwards to
 * the same item listener), opens a confirm dialog. Confirming deletes the course's extract and
 * download paths from disk, clears the course in the course manager, cancels or drops its package
 * download state, broadcasts the change and removes the row. When the list is empty, the list view
 * is hidden and the empty layout is shown, both at start and after the last removal.
 */
package com.syrarel.umooctea.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.manager.PackageManager;
import com.syrarel.umooctea.manager.PackageManagerPool;
import com.syrarel.umooctea.mycourses.manager.CourseManager;
import com.syrarel.umooctea.util.CommonUtils;
import com.syrarel.umooctea.view.GenericHeaderView;
import com.syrarel.umooctea.widget.MyDialog;

import java.io.File;
import java.util.ArrayList;

public class DownloadsClearActivity extends BaseActivity {
    private GenericHeaderView mGenericHeaderView;
    private ListView mDownloadsListView;
    private ArrayList<StoreCourse> mDownloadedCourses;
    private DownloadsListViewAdapter mDownloadsListViewAdapter;
    private View mDownloadsEmptyView;
    private MyDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadclearactivity);
        mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mGenericHeaderView.setTitle(getResources().getString(
                R.string.main_menu_setting_clear_title));
        mGenericHeaderView.showBackButton();
        mDownloadedCourses = new ArrayList<StoreCourse>();

        // getMyStoreCourses may return null, which leaves the list empty. Only courses at
        // COURSE_STATUS_READY_FOR_LEARN are kept, so downloading courses and courses in other
        // states never appear here.
        ArrayList<StoreCourse> downloadedCourses = ManagerFactory
                .managerFactory().courseManager().getMyStoreCourses();
        if (downloadedCourses != null) {
            for (StoreCourse storeCourse : downloadedCourses) {
                if (storeCourse.getStatus() == StoreCourse.COURSE_STATUS_READY_FOR_LEARN) {
                    mDownloadedCourses.add(storeCourse);
                }
            }
        }

        mDownloadsListView = (ListView) findViewById(R.id.downloads_clear_listview);
        mDownloadsEmptyView = findViewById(R.id.downloads_clear_empty_layout);
        mDownloadsEmptyView.setBackgroundColor(getResources().getColor(R.color.white_bg));
        // The adapter is created only when at least one course qualified. With none, it stays null
        // and the empty layout is shown instead.
        if (mDownloadedCourses.size() > 0) {
            mDownloadsListViewAdapter = new DownloadsListViewAdapter();
            mDownloadsListView.setAdapter(mDownloadsListViewAdapter);
        } else {
            mDownloadsListView.setVisibility(View.GONE);
            mDownloadsEmptyView.setVisibility(View.VISIBLE);
        }
        // One listener serves both row taps and clear-button taps. position is final, so each
        // dialog's confirm handler acts on the index that was tapped when the dialog opened.
        mDownloadsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Dialog diyDialog = CommonUtils.getDialog(DownloadsClearActivity.this);
                ((TextView)diyDialog.findViewById(R.id.forward_name)).setText("是否清除该课程?");
                TextView confirm = (TextView)diyDialog.findViewById(R.id.forward_confirm);
                TextView cancel = (TextView)diyDialog.findViewById(R.id.forward_cancel);
                confirm.setText("确定");
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonUtils.dialog.dismiss();
                    }
                });
                confirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonUtils.dialog.dismiss();
                        // The list may have shrunk since the dialog opened, so an index past the
                        // end is ignored instead of throwing.
                        if (position >= mDownloadedCourses.size()) {
                            return;
                        }
                        StoreCourse storeCourse = mDownloadedCourses.get(position);
                        // A null or empty path is skipped, as is a path that no longer exists on
                        // disk.
                        String extractPath = storeCourse.getExtract();
                        if (extractPath != null && extractPath.length() > 0) {
                            File extractFile = new File(extractPath);
                            if (extractFile.exists()) {
                                deleteRecursive(extractFile);
                            }
                        }
                        
                        // The download path may be a single file or a directory, and each kind is
                        // removed its own way.
                        String downloadPath = storeCourse.getDownload();
                        if (downloadPath != null && downloadPath.length() > 0) {
                            File downloadFile = new File(downloadPath);
                            if (downloadFile.exists() && downloadFile.isFile()) {
                                downloadFile.delete();
                            } else if (downloadFile.exists() && downloadFile.isDirectory()) {
                                deleteRecursive(downloadFile);
                            }
                        }
                        
                        // After the disk cleanup, the course manager drops the course record and
                        // refreshes its course list.
                        CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
                        courseManager.clearStoreCourse(storeCourse);
                        courseManager.updateCourses();
                        
                        PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
                        // A pending package request is cancelled and its manager removed only when
                        // one exists for this course id and the course progress is below 97.
                        // Lesson download state is removed in every case.
                        if (packageManagerPool.hasPackageManager(storeCourse.getId())
                                && storeCourse.getProgress() < 97) {
                            PackageManager packageManager = packageManagerPool.getPackageManager(storeCourse.getId());
                            packageManager.cancelPackageRequest();
                            packageManagerPool.removePackageManager(storeCourse.getId());
                        }
                        packageManagerPool.removeLessonDownload(storeCourse.getId());
                        // Announces the change with a broadcast for this action.
                        Intent intent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
                        sendBroadcast(intent);

                        // Removal uses the captured position, so every later row shifts down by
                        // one index. notifyDataSetChanged then redraws the list and, through the
                        // adapter override, shows the empty layout once the list is empty.
                        mDownloadedCourses.remove(position);
                        mDownloadsListViewAdapter.notifyDataSetChanged();
                        if (mDownloadedCourses.size() <= 0) {
                            mDownloadsListView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        // Repeats the empty check after the listener is set, keeping the list hidden when no
        // course qualified.
        mDownloadsListView.setBackgroundColor(getResources().getColor(R.color.overall_bg));
        if (mDownloadedCourses.size() <= 0) {
            mDownloadsListView.setVisibility(View.GONE);
        }
    }
    

    @Override
    protected void findView() {
        
    }

    /**
     * Deletes depth-first: files in a directory are deleted, subdirectories are recursed into, and
     * the directory itself is deleted last, once emptied. Passing anything other than a directory
     * does nothing, and the results of delete are not checked.
     */
    private void deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File temp = new File(dir, children[i]);
                if (temp.isDirectory()) {
                    deleteRecursive(temp);
                } else {
                    temp.delete();
                }
            }
            dir.delete();
        }
    }
    
    /**
     * Row view inflated from its own layout, showing the course title and a clear button.
     */
    private class DownloadedCourseListViewItem extends LinearLayout {
        private TextView mTitleTextView;
        private Context mContext;
        private Button mClearButton;

        public DownloadedCourseListViewItem(Context context) {
            super(context);
            initView(context);
        }

        public DownloadedCourseListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        // Clicks go to the clear button rather than the whole row
        @Override
        public void setOnClickListener(View.OnClickListener l) {
            mClearButton.setOnClickListener(l);
        }

        private void initView(Context context) {
            mContext = context;
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.downloadclearactivity_listview_item, this);
            mTitleTextView = (TextView) view.findViewById(R.id.more_card);
            mClearButton = (Button) view.findViewById(R.id.listview_clear_button);
        }
        
        /**
         * Only ready or downloading courses get a title; for any other status the text the view
         * already held is left unchanged.
         */
        @SuppressLint("SimpleDateFormat")
        public void setStoreCourse(StoreCourse storeCourse) {
            if (storeCourse.getStatus() == StoreCourse.COURSE_STATUS_READY_FOR_LEARN) {
                mTitleTextView.setText(storeCourse.getTitle());
            }else if (storeCourse.getStatus() == StoreCourse.COURSE_STATUS_DOWNLOADING) {
                mTitleTextView.setText(storeCourse.getTitle());
            }
        }
    }
    
    /**
     * Reads mDownloadedCourses directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class DownloadsListViewAdapter extends BaseAdapter {
        public DownloadsListViewAdapter() {
        }

        @Override
        public int getCount() {
            return mDownloadedCourses.size();
        }

        @Override
        public Object getItem(int position) {
            return mDownloadedCourses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StoreCourse storeCourse = mDownloadedCourses.get(position);
            DownloadedCourseListViewItem itemView = null;
            // Every row this adapter creates is a DownloadedCourseListViewItem, so a recycled view
            // is cast back and refilled with the course at this position.
            if (convertView == null) {
                itemView = new DownloadedCourseListViewItem(DownloadsClearActivity.this);
            } else {
                itemView = (DownloadedCourseListViewItem)convertView;
            }
            itemView.setStoreCourse(storeCourse);
            final int itemPosition = position;
            // The clear button forwards to the list's item listener. It passes the list view as
            // both parent and view, and the position as both position and id, so it opens the same
            // confirm dialog as tapping the row.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDownloadsListView.getOnItemClickListener().onItemClick(mDownloadsListView, 
                            mDownloadsListView, itemPosition, itemPosition);
                }
            });
            return itemView;
        }

        /**
         * Sets the empty layout's visibility from the current count before the list redraws. For
         * example, removing the only remaining course gives a count of 0 and shows the empty
         * layout.
         */
        @Override
        public void notifyDataSetChanged() {
            if (getCount() > 0) {
                mDownloadsEmptyView.setVisibility(View.GONE);
            } else {
                mDownloadsEmptyView.setVisibility(View.VISIBLE);
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Back finishes the activity, and the key event still passes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
