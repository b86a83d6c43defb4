/*
 * Gives screens access to the user's stored course list and keeps it in line with the server. It
 * also deletes notes and bookmarks, clears a course's local files and records the last lesson
 * studied per course. One lazily created CourseLoader, restored from local data for the current
 * user, backs the list getters and requestMyStoreCourses. Refreshing first requests a timestamp
 * and fetches the full list only when it differs from the one saved in shared preferences. The
 * callback passed in is told the result either way.
 */
package com.syrarel.umooctea.mycourses.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.syrarel.umooctea.courseparse.Course;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.AccountManager;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.mycourses.loader.CourseLoader;
import com.syrarel.umooctea.util.ApplicationSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

@SuppressLint("SimpleDateFormat")
public class CourseManager {

    /**
     * The application context, so the manager does not keep a passed-in Activity alive.
     */
    private Context mContext;

    /**
     * Shared by the getters and requestMyStoreCourses. Whichever runs first creates it and
     * restores the saved list.
     */
    private CourseLoader mCourseLoader;

    /**
     * Replaced on each requestMyStoreCourses call, so only the latest caller is told the result.
     */
    private CourseManagerCallback mCourseManagerCallback;

    private NoteAndBookMarkCallback mNoteAndBookMarkCallback;

    /**
     * Returns the loader's own list object, so callers see later changes made through the loader.
     */
    public ArrayList<StoreCourse> getMyStoreCourses() {
        if (mCourseLoader == null) {
            mCourseLoader = new CourseLoader(mContext);
            mCourseLoader.setUserId(""
                    + ManagerFactory.managerFactory().accountManager()
                            .getUserId());
            mCourseLoader.restoreData();
        }
        return mCourseLoader.mMyStoreCourses;
    }

    /**
     * 获取课程信息，courseID -> StoreCourse
     */
    public StoreCourse getStoreCourse(String courseID) {
        if (mCourseLoader == null) {
            mCourseLoader = new CourseLoader(mContext);
            mCourseLoader.setUserId(""
                    + ManagerFactory.managerFactory().accountManager()
                            .getUserId());
            mCourseLoader.restoreData();
        }

        StoreCourse storeCourse = null;
        // Returns the first course whose id equals courseID, or null when the list is absent or
        // has no match.
        if (mCourseLoader.mMyStoreCourses != null) {
            for (StoreCourse sc : mCourseLoader.mMyStoreCourses) {
                if (sc.getId().equals(courseID)) {
                    storeCourse = sc;
                    break;
                }
            }

        }
        return storeCourse;
    }

    /**
     * Falls back to a new empty list when the loader holds none, so callers never receive null.
     */
    public ArrayList<StoreCourse> getStoreCourses(int stats) {
        ArrayList<StoreCourse> storeCourses = new ArrayList<StoreCourse>();

        if (mCourseLoader == null) {
            mCourseLoader = new CourseLoader(mContext);
            mCourseLoader.setUserId(""
                    + ManagerFactory.managerFactory().accountManager()
                            .getUserId());
            mCourseLoader.restoreData();
        }

        if (mCourseLoader.mMyStoreCourses != null) {
            storeCourses = mCourseLoader.mMyStoreCourses;
        }

        return storeCourses;
    }

    public CourseManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Builds and restores the loader first if needed, then asks it for the map for this course.
     */
    public HashMap<String, String> getZxingMap(String courseID) {
        if (mCourseLoader == null) {
            mCourseLoader = new CourseLoader(mContext);
            mCourseLoader.setUserId(""
                    + ManagerFactory.managerFactory().accountManager()
                            .getUserId());
            mCourseLoader.restoreData();
        }
        return mCourseLoader.getZxingMap(courseID);
    }

    /**
     * 删除笔记
     */
    public void deleteNotes(final NoteAndBookMarkCallback callback,
            JSONArray data) {
        // Each request reports to its own caller's callback, so a note and a bookmark deletion
        // may be outstanding at once.
        mNoteAndBookMarkCallback = callback;
        // A fresh loader per request, so a deletion never cancels or replaces the shared loader's
        // list request.
        CourseLoader loader = new CourseLoader(mContext);
        loader
                .setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {

                    public void updateCourseList(ArrayList<StoreCourse> courses) {

                    }

                    @Override
                    public void onCoursesListTimestampRequestSucceed(
                            String timestamp) {

                    }

                    @Override
                    public void onCoursesListTimestampRequestFail(
                            String errorMessage) {

                    }

                    @Override
                    public void onCoursesListRequestSucceed(
                            ArrayList<StoreCourse> courses) {

                    }

                    @Override
                    public void onCoursesListRequestFail(String errorMessage) {

                    }

                    @Override
                    public void onCourseStructRequestSucceed(
                            StoreCourse storeCourse) {

                    }

                    @Override
                    public void onCourseStructRequestFail() {

                    }

                    @Override
                    public void onDeleteNoteOrBookMarkSuccessed() {
                        // Only the two delete callbacks are used; each calls the caller's callback
                        // at most once per request.
                        if (callback != null) {
                            callback.onDeleteSuccessed();
                        }
                        mNoteAndBookMarkCallback = null;
                    }

                    @Override
                    public void onDeleteNoteOrBookMarkFailed() {
                        if (callback != null) {
                            callback.onDeleteFailed();
                        }
                        mNoteAndBookMarkCallback = null;
                    }

                });
        loader.deleteNotes(data);

    }

    /**
     * 删除书签
     */
    public void deleteMarks(final NoteAndBookMarkCallback callback,
            JSONArray data) {
        mNoteAndBookMarkCallback = callback;
        CourseLoader loader = new CourseLoader(mContext);
        loader
                .setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {

                    public void updateCourseList(ArrayList<StoreCourse> courses) {

                    }

                    @Override
                    public void onCoursesListTimestampRequestSucceed(
                            String timestamp) {

                    }

                    @Override
                    public void onCoursesListTimestampRequestFail(
                            String errorMessage) {

                    }

                    @Override
                    public void onCoursesListRequestSucceed(
                            ArrayList<StoreCourse> courses) {

                    }

                    @Override
                    public void onCoursesListRequestFail(String errorMessage) {

                    }

                    @Override
                    public void onCourseStructRequestSucceed(
                            StoreCourse storeCourse) {

                    }

                    @Override
                    public void onCourseStructRequestFail() {

                    }

                    @Override
                    public void onDeleteNoteOrBookMarkSuccessed() {
                        if (callback != null) {
                            callback.onDeleteSuccessed();
                        }
                        mNoteAndBookMarkCallback = null;
                    }

                    @Override
                    public void onDeleteNoteOrBookMarkFailed() {
                        if (callback != null) {
                            callback.onDeleteFailed();
                        }
                        mNoteAndBookMarkCallback = null;
                    }

                });
        // Same flow as deleteNotes, but with the bookmark endpoint.
        loader.deleteBookMarks(data);
    }

    /**
     * 清空指定课程的数据
     */
    public void clearStoreCourse(StoreCourse storeCourse) {
        // Removes the downloaded zip and the extract directory, then resets the course so it can
        // be downloaded again. Paths come from the course and are assumed to be non-null.
        File downloadFile = new File(storeCourse.getDownload());
        if (downloadFile.exists()) {
            downloadFile.delete();
        }

        File extractFile = new File(storeCourse.getExtract());
        if (extractFile.exists()) {
            deleteRecursive(extractFile);
        }
        // The status is read before it is reset, because the parsed course is dropped only when
        // the course was READY_FOR_LEARN at the time of the call.
        int temp_status = storeCourse.getStatus();
        // Size and progress are zeroed along with the status, so list views show the course as not
        // downloaded.
        storeCourse.setStatus(StoreCourse.COURSE_STATUS_READY_FOR_DOWNLOAD);
        storeCourse.setSize(0L);
        storeCourse.setProgress(0);

        if (StoreCourse.COURSE_STATUS_READY_FOR_LEARN == temp_status) {
            storeCourse.setCourse(null);
        }
    }

    /**
     * 重置课程列表时间戳
     */
    public void resetCourseTimestamp() {
        // The same key requestMyStoreCourses compares against, so clearing it makes the next
        // refresh fetch the full list.
        String key = "BankAppSharedPreferenceKeyMyStoreTimestamp";
        SharedPreferences userPreferences = mContext.getSharedPreferences(
                ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
                Context.MODE_PRIVATE);
        // On Android, putting a null string removes the entry, and commit writes it synchronously.
        userPreferences.edit().putString(key, null).commit();
    }

    /**
     * Two-step refresh. requestTimestamp reports to onCoursesListTimestampRequestSucceed, which
     * either fetches the list or returns the cached one.
     */
    public void requestMyStoreCourses(CourseManagerCallback callback) {
        mCourseManagerCallback = callback;

        // An existing loader is reused after cancel(), so an earlier refresh still in flight does
        // not report into this one.
        if (null == mCourseLoader)
            mCourseLoader = new CourseLoader(mContext);
        else
            mCourseLoader.cancel();

        AccountManager accountManager = ManagerFactory.managerFactory()
                .accountManager();
        mCourseLoader.setToken(accountManager.getToken());
        mCourseLoader.setUserId(accountManager.getUserId() + "");
        // Restored before the request, so the unchanged-timestamp branch can return the saved
        // list.
        mCourseLoader.restoreData();

        mCourseLoader.setCourseLoaderCallback(new CourseLoader.CourseLoaderCallback() {

            public void updateCourseList(ArrayList<StoreCourse> courses) {

            }

            @Override
            public void onCoursesListTimestampRequestSucceed(String timestamp) {
                SharedPreferences userPreferences = mContext
                        .getSharedPreferences(
                                ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
                                Context.MODE_PRIVATE);
                // The default is used when no timestamp was saved or it was reset, so any
                // timestamp the server sends differs from it.
                String myStoreTimestamp = userPreferences.getString(
                        "BankAppSharedPreferenceKeyMyStoreTimestamp", "");
                // The new timestamp is committed before the list request. If that request fails, it
                // is cleared again, so a later call fetches the list.
                if (!myStoreTimestamp.equals(timestamp)) {
                    SharedPreferences.Editor editor = userPreferences.edit();
                    editor.putString("BankAppSharedPreferenceKeyMyStoreTimestamp",
                            timestamp);
                    editor.commit();
                    if (null != mCourseLoader)
                        mCourseLoader.requestCourses();
                } else {
                    // Unchanged timestamp: the saved list is returned without a list request.
                    if (mCourseManagerCallback != null) {
                        mCourseManagerCallback
                                .onCoursesRequestSucceed(mCourseLoader.mMyStoreCourses);
                    }
                }
            }

            @Override
            public void onCoursesListTimestampRequestFail(String errorMessage) {
                // No retry here; the error text is passed through to the caller.
                if (null != mCourseManagerCallback)
                    mCourseManagerCallback.onCoursesRequestFail(errorMessage);
            }

            @Override
            public void onCoursesListRequestSucceed(
                    ArrayList<StoreCourse> courses) {
                if (null != mCourseManagerCallback)
                    mCourseManagerCallback.onCoursesRequestSucceed(courses);
            }

            @Override
            public void onCoursesListRequestFail(String errorMessage) {
                // Reset first, so the timestamp saved before the failed list request does not make
                // the next refresh skip the list.
                resetCourseTimestamp();
                if (null != mCourseManagerCallback)
                    mCourseManagerCallback.onCoursesRequestFail(errorMessage);
            }

            @Override
            public void onCourseStructRequestSucceed(StoreCourse storeCourse) {

            }

            @Override
            public void onCourseStructRequestFail() {

            }

            @Override
            public void onDeleteNoteOrBookMarkSuccessed() {

            }

            @Override
            public void onDeleteNoteOrBookMarkFailed() {

            }

        });
        mCourseLoader.requestTimestamp();
    }

    /**
     * Key per course, e.g. course 7 gives BankAppSharedPreferenceKeyCourseLearning_7. The result
     * is -1 when nothing was saved.
     */
    public int getLastLearningLesson(Course course) {
        String key = String.format("%s_%s",
                "BankAppSharedPreferenceKeyCourseLearning", course.getId());
        SharedPreferences userPreferences = mContext.getSharedPreferences(
                ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
                Context.MODE_PRIVATE);
        int lesson = userPreferences.getInt(key, -1);
        return lesson;
    }

    /**
     * commit writes synchronously, so a read right after sees the value.
     */
    public void setLastLearningLesson(Course course, int lesson) {
        SharedPreferences userPreferences = mContext.getSharedPreferences(
                ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        String key = String.format("%s_%s",
                "BankAppSharedPreferenceKeyCourseLearning", course.getId());
        editor.putInt(key, lesson);
        editor.commit();
    }

    public void clearLastLearningLesson(Course course) {
        SharedPreferences userPreferences = mContext.getSharedPreferences(
                ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        String key = String.format("%s_%s",
                "BankAppSharedPreferenceKeyCourseLearning", course.getId());
        editor.remove(key);
        editor.commit();
    }

    /**
     * Only acts on directories; files are deleted depth first so each directory is empty when it
     * is deleted.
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
     * 更新课程列表信息
     */
    public void updateCourses() {
        // Does nothing until a getter or requestMyStoreCourses has created the loader.
        if (null != mCourseLoader) {
            mCourseLoader.storeData();
        }
    }

    /**
     * Only one of the two methods is called per refresh.
     */
    public interface CourseManagerCallback {
        public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses);

        public void onCoursesRequestFail(String errorMessage);
    }

    public interface NoteAndBookMarkCallback {
        public void onDeleteSuccessed();

        public void onDeleteFailed();
    }

}
