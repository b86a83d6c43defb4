/*
 * A Cordova plug-in that answers the page's actions for course lessons, the class and course
 * selection, audio playback, the device type and a class's course list. The selection is kept in
 * static fields, so every instance and the static setter share it. For lesson responses, a course
 * that is not ready first has its package requested; a progress dialog is shown and, when the
 * request finishes or fails, handler message 1 makes the page reload its audio records. Playback
 * uses one MediaPlayer at a time. Handler message 0 runs a 500 ms loop that reports progress to
 * JavaScript functions on the page, and the last callback context receives the playback replies.
 */
package com.syrarel.cordova.listener;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.manager.PackageManager;
import com.syrarel.umooctea.model.view.LessonLEIAudioResponse;
import com.syrarel.umooctea.model.view.LessonLEIAudioResponseItem;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.model.view.LessonSectionItem;
import com.syrarel.umooctea.mycourses.manager.ClassManager;
import com.syrarel.umooctea.util.FileUtil;
import com.syrarel.umooctea.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseListener extends CordovaPlugin {
    /**
     * Action names that execute compares with the incoming action string; each one selects a
     * single branch there.
     */
    private final String RESPONSE_LIST = "responselist";
    private final String CLASS_COURSE_LESSON = "getClassCourseLesson";
    private final String SET_CLASS_COURSE_LESSON = "setClassCourseLesson";
    private final String PLAY_AUDIO = "play";
    private final String STOP_AUDIO = "stop";
    private final String PAUSE_AUDIO = "pause";
    private final String DEVICE = "device";// 带参数时设置当前类型，不带参数时读取当前类型
    private final String GETCOURSE = "getCourse";

    /**
     * These are static, so a selection made through setClassCourseLesson, by Java callers or by
     * the page, is seen by every instance and read back by getClassCourseLesson and by the device
     * action.
     */
    private static String mCourseID;
    private static int mClassID;
    private static int mLessonIndex;
    private static int mYear;
    /**
     * Replaced on every execute call, so asynchronous results such as preparation status, load
     * errors and the stop reply go to the context of the most recent action, not to the one that
     * started playback.
     */
    private CallbackContext mCallbackContext;
    private MediaPlayer mAudioPlayer;
    private ProgressDialog mProgressDialog;
    private Timer mAudioPlayerTimer;
    /**
     * Millisecond offset to seek to once the player is prepared; a seek happens only when it is
     * zero or more, and -1 means no seek.
     */
    private int mAudioPlayerPosition;
    /**
     * Path from the last play request; compared with the next request to detect a different file,
     * and cleared by stopAudioPlaying.
     */
    private String mAudioFile;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        mCallbackContext = callbackContext;
        if (action.equals(RESPONSE_LIST)) {
            // These are locals, so this action never changes the stored course or lesson.
            final String courseID = args.getString(0);
            final int lessonIndex = args.getInt(1);
            final int sectionIndex = args.getInt(2);
            final StoreCourse storeCourse = ManagerFactory.managerFactory().courseManager()
                    .getStoreCourse(courseID);
            // A course that is ready is answered at once. Otherwise this action sends no callback;
            // the page only gets a reloadAudioRecord call after the package request ends or fails.
            if (storeCourse.getStatus() == StoreCourse.COURSE_STATUS_READY_FOR_LEARN) {
                callbackResponselist(storeCourse, lessonIndex, sectionIndex, callbackContext);
            } else {
                PackageManager packageManager = new PackageManager(cordova.getActivity());
                packageManager.requestPackage(storeCourse, new PackageManager.PackageManagerCallback() {
                    @Override
                    public void onPackageRequestProcess(int percentage) {
                        // The dialog is created on the first progress report; later reports leave
                        // it alone, and the percentage is not shown.
                        if (mProgressDialog == null) {
                            courseDownloading(storeCourse);
                        }
                    }

                    @Override
                    public void onPackageRequestFinish() {
                        cancelCourseDownloadingDialog();
                        // Message 1 makes the handler call reloadAudioRecord on the page, so the
                        // page is told on success and on failure alike.
                        mHandler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onPackageRequestFail(String message) {
                        cancelCourseDownloadingDialog();
                        mHandler.sendEmptyMessage(1);
                    }
                });
                // The pool registration is what lets the dialog's cancel button find this request
                // again by course ID.
                ManagerFactory.managerFactory().packageManagerPool()
                        .addPackageManager(packageManager);
            }
        } else if (action.equals(CLASS_COURSE_LESSON)) {

            JSONObject message = new JSONObject();
            // If nothing was ever set, mCourseID is null and JSONObject.put with a null value
            // leaves the key out, while the int fields read 0; a selection made without a year
            // reports -1.
            message.put("courseID", mCourseID);
            message.put("classID", mClassID);
            message.put("lessonIndex", mLessonIndex);
            message.put("year", mYear);

            callbackContext.success(message);
        } else if (action.equals(SET_CLASS_COURSE_LESSON)) {
            final String courseID = args.getString(0);
            final int classID = args.getInt(1);
            final int lessonIndex = args.getInt(2);
            final int year = args.getInt(3);
            // This action sends no callback, but execute still returns true.
            setClassCourseLesson(courseID, classID, lessonIndex, year);
        } else if (action.equals(PLAY_AUDIO)) {
            final String filePath = (String) args.get(0);

            // The current player is stopped only when both paths are non-empty and differ.
            // Replaying the same file falls through to startAudioPlaying, which resumes an
            // existing player.
            if (StringUtil.valid(mAudioFile) && StringUtil.valid(filePath)
                    && !mAudioFile.equals(filePath)) {
                stopAudioPlaying();
            }

            mAudioFile = filePath;

            // Setup runs on Cordova's thread pool, so execute returns before the data source is
            // set.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    startAudioPlaying(filePath);
                }
            });
            return true;

        } else if (action.equals(PAUSE_AUDIO)) {
            // Pausing keeps the player and its position. The progress loop keeps running but sends
            // nothing while the player is not playing.
            if (mAudioPlayer != null) {
                mAudioPlayer.pause();
                if (mAudioPlayerTimer != null) {
                    mAudioPlayerTimer.cancel();
                    mAudioPlayerTimer.purge();
                    mAudioPlayerTimer = null;
                }
            }
        } else if (action.equals(STOP_AUDIO)) {
            if (mAudioPlayer != null) {
                stopAudioPlaying();
                return true;
            }
        } else if (DEVICE.equals(action)) {
            // With an argument, the device type is stored. Without one, the stored value is
            // returned; if none is stored, the default is 1 when the selected course has no valid
            // link and 0 otherwise.
            if (args != null && args.length() > 0) {
                int device = args.getInt(0);
                // commit writes the preference synchronously before the branch ends; no callback
                // is sent for a write.
                LEIApplication.getInstance().getSharePref("web").edit().putInt("device", device).commit();
            } else {
                String courseLink = ManagerFactory.managerFactory().courseManager()
                        .getStoreCourse(mCourseID).getLink();
                int device = 0;
                if (!StringUtil.valid(courseLink)) {
                    device = 1;
                }
                device = LEIApplication.getInstance().getSharePref("web").getInt("device", device);
                callbackContext.success(device);
            }
        } else if (GETCOURSE.equals(action)) {
            // The class ID arrives as a string and is trimmed before parsing, so " 12 " becomes
            // 12; Integer.valueOf throws NumberFormatException for text that is not a number.
            String classId = args.getString(0);
            Classes classes = ManagerFactory.managerFactory().classManager()
                    .getClassesByClassID(Integer.valueOf(classId.trim()));
            // When the class has no valid course ID list, no callback is sent.
            if (StringUtil.valid(classes.getCoursesID())) {
                // The IDs are comma-separated, so "3,7" yields "3" and "7", which are then matched
                // against the user's courses.
                String[] courseIDArray = classes.getCoursesID().split(",");
                ArrayList<StoreCourse> storeCourses = filterCoursesAndUpdate(courseIDArray);

                JSONArray jsonArray = new JSONArray();
                for (StoreCourse storeCourse : storeCourses) {
                    JSONObject jo = new JSONObject();
                    jo.put("courseID", storeCourse.getId());
                    jo.put("name", storeCourse.getTitle());
                    jo.put("courseType", storeCourse.getCourseType());
                    jsonArray.put(jo);
                }

                callbackContext.success(jsonArray);
            }
        } else {
            // Only an action this plug-in does not know is reported to the page as invalid.
            return super.execute(action, args, callbackContext);
        }

        return true;
    }

    /**
     * 设置班级、课程、课程课次引用
     * <p/>
     * 传入year时同时按年缓存课程与课次，未传入时year为-1
     */
    public static void setClassCourseLesson(String courseID, int classID, int lessonIndex,
                                            int... years) {
        mCourseID = courseID;
        mClassID = classID;
        mLessonIndex = lessonIndex;

        // The year is reset on every call, so a call without a year clears any year set earlier.
        mYear = -1;
        if (null != years && years.length > 0) {
            mYear = years[0];
            ClassManager classManager = ManagerFactory.managerFactory().classManager();
            HashMap<String, Integer> value = new HashMap<String, Integer>();
            // The course ID must parse as an integer here. For example, course "12", lesson 3,
            // class 5 and year 2 store {courseID: 12, lessonIndex: 3} under key "2" for class 5.
            value.put("courseID", Integer.valueOf(courseID));
            value.put("lessonIndex", lessonIndex);
            classManager.putYearClassCourseValue("" + mYear, classID, value);
        }
    }

    /**
     * Flattens every response of every audio-response item in one section into {count, text}
     * entries. The section's record count is repeated on each entry, and text prefers the
     * prototype over the plain text. For example, items with 2 and 1 responses give 3 entries;
     * other item types are skipped.
     */
    private void callbackResponselist(StoreCourse storeCourse, int lessonIndex, int sectionIndex,
                                      CallbackContext callbackContext) {
        LessonSection section = storeCourse.getCourse().getLessons()
                .get(lessonIndex).getSections().get(sectionIndex);
        int recordCount = section.getRecordCount();
        ArrayList<LessonSectionItem> items = section.getItems();
        JSONArray responsesJsonArray = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof LessonLEIAudioResponseItem) {
                LessonLEIAudioResponseItem responseItem = (LessonLEIAudioResponseItem) items.get(i);
                ArrayList<LessonLEIAudioResponse> responses = responseItem.getResponses();
                for (int j = 0; j < responses.size(); j++) {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("count", recordCount);
                        if (StringUtil.valid(responses.get(j).getPrototype())) {
                            jo.put("text", responses.get(j).getPrototype());
                        } else {
                            jo.put("text", responses.get(j).getText());
                        }
                        responsesJsonArray.put(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        callbackContext.success(responsesJsonArray);
    }

    /**
     * With no player, this creates one, sets its remote data source and prepares it
     * asynchronously; with an existing player, as after a pause, it simply resumes. In both cases
     * it restarts the progress loop.
     */
    public void startAudioPlaying(String file) {
        if (mAudioPlayer == null) {
            mAudioPlayer = new MediaPlayer();
            try {
                String remoteFilePath = FileUtil.getRemoteFilePath(file);
                // An invalid remote path discards the new player and returns before the progress
                // loop starts, with no error sent to the page.
                if (!StringUtil.valid(remoteFilePath)) {
                    mAudioPlayer = null;
                    return;
                }
                mAudioPlayer.setDataSource(remoteFilePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mAudioPlayer = null;
                mCallbackContext.error("未找到音频文件。");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mAudioPlayer = null;
                mCallbackContext.error("未找到音频文件。");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mAudioPlayer = null;
                mCallbackContext.error("未找到音频文件。");
            } catch (IOException e) {
                e.printStackTrace();
                mCallbackContext.error("未找到音频文件。");
                mAudioPlayer = null;
            }

            // Only a player whose data source was set is prepared. When ready, onPrepared reports
            // status 1 with the total duration, seeks to any saved position and starts playback.
            if (mAudioPlayer != null) {
                mAudioPlayer.prepareAsync();
                mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Nothing happens if the activity is finishing or the player was cleared
                        // before preparation finished.
                        if (!cordova.getActivity().isFinishing() && mAudioPlayer != null) {
                            JSONObject message = new JSONObject();
                            try {
                                message.put("status", AUDIO_STATUS_PRE);
                                message.put("total_duration", mAudioPlayer.getDuration());
                                mCallbackContext.success(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (mAudioPlayerPosition >= 0) {
                                mAudioPlayer.seekTo(mAudioPlayerPosition);
                                // The seek happens once; resetting to -1 stops a later preparation
                                // from seeking again.
                                mAudioPlayerPosition = -1;
                            }
                            mAudioPlayer.start();
                        }
                    }
                });
                mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion releases the player, which also sends 200 on the current
                        // context, and then calls the page's audioStoped function with status 3.
                        stopAudioPlaying();
                        mAudioPlayerPosition = -1;
                        JSONObject message = new JSONObject();
                        try {
                            message.put("status", AUDIO_STATUS_Completion);
                            webView.loadUrl("javascript:audioStoped(" + message.toString() + ")");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            // Resumes a paused player without preparing it again.
            mAudioPlayer.start();
        }

        // Message 0 starts the 500 ms progress loop. It keeps rescheduling itself for as long as a
        // player exists; a loop left from before a pause is dropped, so only one runs.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Removing message 0 first ends the progress loop. Then any timer is cancelled and the player
     * is stopped, if it is playing, and released.
     */
    public void stopAudioPlaying() {
        mHandler.removeMessages(0);
        if (mAudioPlayerTimer != null) {
            mAudioPlayerTimer.cancel();
            mAudioPlayerTimer.purge();
            mAudioPlayerTimer = null;
        }
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayerPosition = mAudioPlayer.getCurrentPosition();
                mAudioPlayer.stop();
            }
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        mAudioPlayerPosition = -1;
        // Answers 200 on the latest callback context even when there was no player to stop.
        mCallbackContext.success(200);

        mAudioFile = null;
    }

    // 播放音频返回状态码
    private final int AUDIO_STATUS_PRE = 1;
    /**
     * Status 2 goes with each progress report and status 3 with completion; status 1 comes from
     * onPrepared.
     */
    private final int AUDIO_STATUS_PLAYING = 2;
    private final int AUDIO_STATUS_Completion = 3;

    /**
     * Constructed without an explicit Looper, so it binds to the looper of the thread that creates
     * the plug-in. Message 0 reports progress; message 1 asks the page to reload its audio
     * records, and both hand the JavaScript call to the web view's thread through post.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {

            if (msg.what == 0) {
                if (mAudioPlayer != null) {
                    // Position and total duration are sent only while playing, for example
                    // {status: 2, duration: 1500, total_duration: 60000}.
                    if (mAudioPlayer.isPlaying()) {
                        final JSONObject message = new JSONObject();
                        try {
                            message.put("status", AUDIO_STATUS_PLAYING);
                            message.put("duration", mAudioPlayer.getCurrentPosition());
                            message.put("total_duration", mAudioPlayer.getDuration());
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:audioPlaying(" + message.toString() + ")");
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The loop reschedules itself even when paused, so it ends only when the
                    // player is gone or stopAudioPlaying removes the message.
                    mHandler.sendEmptyMessageDelayed(0, 500);
                }
            } else if (msg.what == 1) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:reloadAudioRecord()");
                    }
                });
            }
        }
    };

    /**
     * Reports false when no player exists, for example after a stop or a failed load.
     */
    public boolean isAudioPlaying() {
        if (mAudioPlayer != null) {
            return mAudioPlayer.isPlaying();
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void courseDownloading(final StoreCourse storeCourse) {
        // THEME_HOLO_LIGHT needs API 11; earlier versions use the default dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mProgressDialog = new ProgressDialog(cordova.getActivity(),
                    ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            mProgressDialog = new ProgressDialog(cordova.getActivity());
        }
        mProgressDialog.setTitle("提示");
        mProgressDialog.setMessage("正在加载课程……");
        // Cancel closes the dialog, cancels this course's package request and removes its manager
        // from the pool, looking it up by the ID registered in execute.
        mProgressDialog.setButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProgressDialog.cancel();
                mProgressDialog = null;
                ManagerFactory
                        .managerFactory()
                        .packageManagerPool()
                        .getPackageManager(storeCourse.getId())
                        .cancelPackageRequest();
                ManagerFactory.managerFactory().packageManagerPool()
                        .removePackageManager(storeCourse.getId());
            }
        });
        mProgressDialog.show();
    }

    /**
     * Only a showing dialog is cancelled and cleared. Both the finish callback and the fail
     * callback use this, so a dialog already closed by the user is left as it is.
     */
    private void cancelCourseDownloadingDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * Keeps the user's store courses whose ID appears in the array, in the order of the user's
     * list rather than the array's. The inner break adds each course at most once. For example, my
     * courses [A(5), B(3)] with IDs ["3","5"] give [A, B]; a missing list or an empty array gives
     * an empty result.
     */
    private ArrayList<StoreCourse> filterCoursesAndUpdate(String[] courseIDArray) {
        ArrayList<StoreCourse> returnStoreCourses = new ArrayList<StoreCourse>();
        ArrayList<StoreCourse> storeCourses = ManagerFactory.managerFactory().courseManager()
                .getMyStoreCourses();

        if (storeCourses == null
                || (null == courseIDArray)
                || courseIDArray.length <= 0) {
            return returnStoreCourses;
        }

        for (StoreCourse storeCourse : storeCourses) {
            for (int i = 0; i < courseIDArray.length; i++) {
                String courseID = courseIDArray[i];
                if (storeCourse.getId().equals(courseID)) {
                    returnStoreCourses.add(storeCourse);
                    break;
                }
            }
        }
        return returnStoreCourses;
    }
}
