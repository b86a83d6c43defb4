/*
 * Runs course package downloads one course at a time per entry, keyed by course id, and reports
 * each state and progress change to registered observers. startDownlaod stores the course, marks
 * it waiting and hands a DownloadTask to the shared download pool. For zip courses the task starts
 * an HTTP download whose callbacks move the course through waiting, downloading and then unzip,
 * parse and persist on success, or error on failure. Both maps are shared between caller threads
 * and callback threads. pauseDownload and cancelDownload remove the task and cancel its transfer,
 * then set the stored course's status.
 */
package com.syrarel.umooctea.mycourses.manager;

import android.content.Intent;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.courseparse.Course;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.CourseParser;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.manager.ThreadManager;
import com.syrarel.umooctea.mycourses.loader.CourseLoader;
import com.syrarel.umooctea.mycourses.ui.adapter.CourseListHolder;
import com.syrarel.umooctea.util.ApplicationUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class CourseDownloadManager {
    /**
     * Status values stored on each StoreCourse; in this class a course moves from NONE, PAUSED or
     * ERROR to WAITING, then DOWNLOADING, and ends as DOWNLOADED or ERROR.
     */
    public static final int STATE_LOCKING = 0; // 未解锁
    public static final int STATE_NONE = 1; // 未下载，已解锁
    public static final int STATE_WAITING = 2; // 等待下载
    public static final int STATE_DOWNLOADING = 3; // 下载中
    public static final int STATE_PAUSED = 4; // 已暂停
    public static final int STATE_DOWNLOADED = 5; // 下载成功
    public static final int STATE_ERROR = 6; // 下载失败 or 解压失败

    /**
     * Values compared with StoreCourse.getCourseType(); only TYPE_ZIP starts a transfer.
     */
    public static final int TYPE_ZIP = 1;
    public static final int TYPE_NOTZIP = 4;

    private static CourseDownloadManager instance;

    // 保存所有下载任务的Map，key: courseID
    private Map<String, DownloadTask> taskMap = new ConcurrentHashMap<String, DownloadTask>();
    // 保存所有下载课程信息的Map，key: courseID
    private Map<String, StoreCourse> storeCourseMap = new ConcurrentHashMap<String, StoreCourse>();
    // 观察者列表
    private List<DownloadObserver> observerList = new ArrayList<CourseDownloadManager.DownloadObserver>();

    public List<CourseListHolder> downloadHolderList = new ArrayList<CourseListHolder>(); // 正在传递数据的ViewHolder
    /**
     * Read once when the singleton is built, so every path built later uses the user who was
     * logged in at that moment.
     */
    public String mUserId;

    private CourseDownloadManager() {
        this.mUserId = ManagerFactory.managerFactory().accountManager().getUser().getUserID();
    }

    /**
     * Synchronized so concurrent first callers share one instance and one set of maps.
     */
    public static synchronized CourseDownloadManager getInstance() {
        if (instance == null) {
            instance = new CourseDownloadManager();
        }
        return instance;
    }

    /**
     * 获取下载中的课程
     */
    public StoreCourse getCourse(String courseID) {
        // Returns null for a course that was never started and for one whose download finished or
        // failed, because the success and failure callbacks remove the entry.
        return storeCourseMap.get(courseID);
    }

    /**
     * Synchronized with pause and cancel, so adding a task and removing one cannot interleave.
     */
    public synchronized void startDownlaod(StoreCourse mCourse) {

        // The first instance stored for an id is kept; a different object with the same id is
        // still the one given to the new task.
        StoreCourse storeCourse = storeCourseMap.get(mCourse.getId());
        if (storeCourse == null) {
            storeCourseMap.put(mCourse.getId(), mCourse);
        }

        // The status checked is that of the argument. A course that is already WAITING,
        // DOWNLOADING or DOWNLOADED is ignored, so a repeated tap does not queue a second task.
        if (mCourse.getStatus() == CourseDownloadManager.STATE_NONE
                || mCourse.getStatus() == CourseDownloadManager.STATE_PAUSED
                || mCourse.getStatus() == CourseDownloadManager.STATE_ERROR) {

            mCourse.setStatus(CourseDownloadManager.STATE_WAITING);
            notifyDownloadStateChanged(mCourse);
            DownloadTask downloadTask = new DownloadTask(mCourse);
            // Registered before it runs, so DownloadTask.run can tell whether it is still the
            // current task for this id.
            taskMap.put(mCourse.getId(), downloadTask);
            ThreadManager.downloadPool().execute(downloadTask);
        }

    }

    /**
     * The task is removed and cancelled before the status is set, so no later progress callback of
     * this task can overwrite PAUSED. A course not in the map is only stopped.
     */
    public synchronized void pauseDownload(StoreCourse mCourse) {
        stopDownload(mCourse);
        StoreCourse storeCourse = storeCourseMap.get(mCourse.getId());

        if (storeCourse != null) {
            storeCourse.setStatus(CourseDownloadManager.STATE_PAUSED);
            notifyDownloadStateChanged(mCourse);
            Log.w("线程暂停方法中~~~", "" + mCourse.getStatus());
        }
    }

    /**
     * Same order as pauseDownload, but the course returns to NONE so it can be started again from
     * scratch.
     */
    public synchronized void cancelDownload(StoreCourse mCourse) {
        stopDownload(mCourse);
        StoreCourse storeCourse = storeCourseMap.get(mCourse.getId());

        if (storeCourse != null) {
            storeCourse.setStatus(CourseDownloadManager.STATE_NONE);
            notifyDownloadStateChanged(mCourse);
        }
    }

    /**
     * Removing the task first lets a later startDownlaod register a fresh one; nothing is
     * cancelled when no task is registered. A transfer the task has begun is cancelled too.
     */
    private void stopDownload(StoreCourse mCourse) {
        DownloadTask task = taskMap.remove(mCourse.getId());
        if (task != null) {
            ThreadManager.downloadPool().cancelTo(task);
            if (task.mHandler != null) {
                task.mHandler.cancel();
            }
        }
    }

    /**
     * 设置观察者
     */
    public void registerDownloadObserver(DownloadObserver observer) {
        // After adding, the current state of every stored course is sent to all observers, so a
        // screen attached mid-download shows it at once.
        synchronized (observerList) {
            if (!observerList.contains(observer)) {
                observerList.add(observer);
            }
            if (storeCourseMap != null) {
                for (StoreCourse course : storeCourseMap.values()) {
                    notifyDownloadStateChanged(course);
                }
            }
        }
    }

    /**
     * 删除观察者
     */
    public void unRegisterDownloadObserver(DownloadObserver observer) {
        synchronized (observerList) {
            if (observerList.contains(observer)) {
                observerList.remove(observer);
            }
        }
    }

    /**
     * Observers run on the calling thread while the list lock is held, so an observer must not
     * block for long.
     */
    public void notifyDownloadStateChanged(StoreCourse mCourse) {
        synchronized (observerList) {
            for (DownloadObserver observer : observerList) {
                observer.onDownloadStateChanged(mCourse);
            }
        }
    }

    public void notifyDownloadProgressChanged(StoreCourse mCourse) {
        synchronized (observerList) {
            for (DownloadObserver observer : observerList) {
                observer.onDownloadProgressed(mCourse);
            }
        }
    }

    /**
     * Saves to <space>/course_download_<userId>_<courseId>.zip, e.g. user 42 and course 7 give
     * course_download_42_7.zip. The path is stored on the course before the request so unZipFile
     * and cleanup can find it. Returns the transfer's handle, so a pause can cancel it.
     */
    private HttpHandler<File> downloadZip(final StoreCourse info) {
        String downloadPath = String.format(
                "%s/course_download_%s_%s.zip",
                ApplicationUtil.getSpaceDirectory(LEIApplication.getInstance()),
                mUserId, info.getId());
        info.setDownload(downloadPath);
        HttpUtils http = new HttpUtils();
        return http.download(info.getLink(), downloadPath, true, true,
                new RequestCallBack<File>() {

                    @Override
                    public void onStart() {
                        // Back to WAITING while the connection opens; onLoading switches to
                        // DOWNLOADING once bytes arrive.
                        info.setStatus(CourseDownloadManager.STATE_WAITING);
                        notifyDownloadStateChanged(info);
                    }

                    @Override
                    public void onLoading(long total, long current,
                            boolean isUploading) {

                        // Percent of bytes received, e.g. current 512 and total 2048 give 0.25 ×
                        // 100 = 25.
                        int progress = (int) (((float) current / total) * 100.0f);
                        info.setStatus(CourseDownloadManager.STATE_DOWNLOADING);
                        info.setProgress(progress);
                        notifyDownloadStateChanged(info);
                        notifyDownloadProgressChanged(info);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // Extraction and parsing run first, and the entries are removed only
                        // afterwards, so getCourse still finds the course during unzipping.
                        unZipFile(info);
                        taskMap.remove(info.getId());
                        storeCourseMap.remove(info.getId());
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // The course leaves both maps, so getCourse returns null, and
                        // startDownlaod can be called again with the ERROR course.
                        info.setStatus(CourseDownloadManager.STATE_ERROR);
                        notifyDownloadStateChanged(info);

                        taskMap.remove(info.getId());
                        storeCourseMap.remove(info.getId());
                    }
                });
    }

    /**
     * Empties the extract directory, unpacks every entry, deletes the zip, then parses and
     * persists the course. Status is ERROR if any step throws or parsing returns null. Observers
     * are told at the end in both cases.
     */
    private void unZipFile(StoreCourse course) {
        boolean isSuccess = true;
        try {
            String extractPath = course.getExtract();
            // A stored extract path is reused; otherwise one is built next to the zip, e.g.
            // course_extract_42_7 for user 42 and course 7.
            if (extractPath == null || extractPath.equals("")) {
                extractPath = String.format(
                        "%s/course_extract_%s_%s",
                        ApplicationUtil
                                .getSpaceDirectory(LEIApplication.getInstance()),
                        mUserId, course.getId());
                File extractFile = new File(extractPath);
                if (extractFile.exists()) {
                    deleteRecursive(extractFile);
                }
                course.setExtract(extractPath);
            } else {
                File extractFile = new File(course.getExtract());
                if (extractFile.exists()) {
                    deleteRecursive(extractFile);
                }
            }

            ZipFile zipFile = new ZipFile(course.getDownload());
            if (zipFile.isEncrypted()) {
                zipFile.setPassword("syrarel");
            }

            // Canonical form resolves "..", so every entry can be compared with the root as plain
            // path prefixes.
            File extractDir = new File(course.getExtract());
            String extractRoot = extractDir.getCanonicalPath();
            @SuppressWarnings("unchecked")
            List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = fileHeaderList.get(i);
                // The check runs before each entry is written. A rejected entry throws, which
                // sends control to the catch block and removes what was already extracted.
                ensureInsideDirectory(extractRoot, new File(extractDir, fileHeader.getFileName()));
                zipFile.extractFile(fileHeader, course.getExtract());
            }

            // The zip is deleted only after all entries are out, so a failure part way still
            // leaves it to the catch block to remove.
            File downloadFile = new File(course.getDownload());
            if (downloadFile.exists()) {
                downloadFile.delete();
            }

        } catch (Exception e) {
            // Any failure removes both the zip and the partial extract and resets progress, so a
            // retry starts a full download.
            isSuccess = false;
            e.printStackTrace();
            File downloadFile = new File(course.getDownload());
            if (downloadFile.exists()) {
                downloadFile.delete();
            }

            File extractFile = new File(course.getExtract());
            if (extractFile.exists()) {
                deleteRecursive(extractFile);
            }
            course.setProgress(0);
        }

        // A null parse result is treated like a failed extract: status ERROR, with the extracted
        // files left in place.
        if (isSuccess) {
            CourseParser courseParser = new CourseParser();
            Course mCourse = courseParser.parseCourse(course);
            if (mCourse != null) {
                parseSucceed(course, mCourse);
                // 刷新课程信息
                CourseLoader courseLoader = new CourseLoader(LEIApplication.getInstance());
                courseLoader.setUserId(mUserId);
                courseLoader.storeData();
            } else {
                course.setStatus(CourseDownloadManager.STATE_ERROR);
            }
        } else {
            course.setStatus(CourseDownloadManager.STATE_ERROR);
        }
        // Progress is sent before state, so an observer reacting to DOWNLOADED or ERROR already
        // sees the final progress.
        notifyDownloadProgressChanged(course);
        notifyDownloadStateChanged(course);
    }

    /**
     * Accepts the root itself or a path below it. The separator in the prefix test rejects a
     * sibling such as /space/course_extract_42_70 for the root /space/course_extract_42_7.
     * Likewise an entry named ../x resolves outside and throws.
     */
    private void ensureInsideDirectory(String rootPath, File target) throws IOException {
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(rootPath)
                && !targetPath.startsWith(rootPath + File.separator)) {
            throw new IOException("Zip entry outside extract directory: " + target.getPath());
        }
    }

    /**
     * Does nothing when given a plain file or a missing path. Children are deleted depth first,
     * because a directory must be empty before it can be deleted.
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
     * Marks the course DOWNLOADED at 100 percent and attaches the parsed course. The expiry date
     * is copied from the store course's limit.
     */
    private void parseSucceed(StoreCourse storeCourse, Course course) {
        if (storeCourse != null) {

            storeCourse.setProgress(100);
            storeCourse.setStatus(CourseDownloadManager.STATE_DOWNLOADED);
            storeCourse.setCourse(course);
            course.setCreateDate(new Date());
            course.setExpireDate(storeCourse.getLimit());

            // 使用友盟的自定义事件统计
            HashMap<String, String> eventData = new HashMap<String, String>();
            eventData.put("userId", ManagerFactory.managerFactory()
                    .accountManager().getUser().getUserID());
            eventData.put("courseId", storeCourse.getId());
            eventData.put("courseLink", storeCourse.getLink());
            MobclickAgent.onEvent(LEIApplication.getInstance(), "DOWNLOAD_END",
                    eventData);

            ManagerFactory.managerFactory().packageManagerPool();

            // A broadcast with this action tells listeners the stored course list changed.
            Intent intent = new Intent();
            intent.setAction("com.syrarel.leiapp.action.mystorecourseupdate");
            LEIApplication.getInstance().sendBroadcast(intent);

        }
    }

    /**
     * Runs on a download pool thread. For a zip course it only starts the asynchronous transfer
     * and keeps its handle; the work continues in the download callbacks.
     */
    public class DownloadTask implements Runnable {

        private StoreCourse mCourse;

        /**
         * Volatile because stopDownload reads it from a caller thread while run() sets it on the
         * pool thread.
         */
        private volatile HttpHandler<File> mHandler;

        public DownloadTask(StoreCourse course) {
            mCourse = course;
        }

        @Override
        public void run() {
            // Set before the type check, so a course of any type shows DOWNLOADING once its task
            // runs.
            mCourse.setStatus(CourseDownloadManager.STATE_DOWNLOADING);
            notifyDownloadStateChanged(mCourse);

            int courseType = mCourse.getCourseType();
            Log.w("线程下载方法中~~~", "" + mCourse.getStatus());
            // For TYPE_NOTZIP the task only logs, and no transfer starts.
            if (courseType == CourseDownloadManager.TYPE_ZIP) {
                mHandler = downloadZip(mCourse);
                // A pause or cancel that came before the handle was kept stops the transfer here.
                if (taskMap.get(mCourse.getId()) != this) {
                    mHandler.cancel();
                }
            } else if (courseType == TYPE_NOTZIP) {
                Log.w("课程状态~~~", "" + mCourse.getStatus());
            }
        }
    }

    /**
     * 下载管理器的观察者接口
     */
    public interface DownloadObserver {

        /**
         * Called on each status change and each progress change. onDownloadProgressed always
         * follows an onDownloadStateChanged from the same callback.
         */
        public void onDownloadStateChanged(StoreCourse mCourse);

        public void onDownloadProgressed(StoreCourse mCourse);
    }
}
