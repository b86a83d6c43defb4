/*
 * Downloads one lesson of a store course and reports progress, completion and failure through a
 * LessonManagerCallback. requestLesson picks one of two paths by course type. Type 1 fetches a
 * single lesson zip with xUtils HttpUtils, then a worker thread extracts it and posts status codes
 * to `handler`. Any other type walks the lesson's resource map on a background thread, fetching
 * each URL with getFile and posting to mLessonDownloadHandler. Both paths write status and
 * progress into the shared Lesson object, and when a zip download ends with no callback attached,
 * releaseSlot drops this manager from the LessonManagerPool singleton.
 */
package com.syrarel.umooctea.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.util.ApplicationUtil;
import com.syrarel.umooctea.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * One instance serves one lesson at a time: requestLesson overwrites mLesson, mStoreCourse and the
 * callback, and resume reuses whatever they last held.
 */
public class LessonManager
{
    /**
     * The lesson whose status, length, byte count and progress this manager writes while a
     * download runs.
     */
    private Lesson mLesson;

    private StoreCourse mStoreCourse;

    private HttpUtils mHttpUtils;

    /**
     * Handle of the xUtils zip download, kept so pause and cancelPackageRequest can stop it.
     */
    private HttpHandler<File> mHandler;

    /**
     * Listener for progress and results; it may be null, and once cancelPackageRequest clears it,
     * releaseSlot treats the download as unwatched.
     */
    private LessonManagerCallback mLessonManagerCallback;

    private Context mContext;

    public LessonManager(Context context)
    {
        // Keeps the application context rather than the caller's, so a manager that outlives a
        // screen does not hold that screen alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Starts a download for the given lesson and stores the arguments as this manager's current
     * job; calling it again replaces them.
     */
    public void requestLesson(final StoreCourse storeCourse, final Lesson lesson, LessonManagerCallback callback)
    {
        mLessonManagerCallback = callback;
        mStoreCourse = storeCourse;
        mLesson = lesson;

        mLesson.setStatus(Lesson.DOWNLOAD_PROCESS);

        int userId = ManagerFactory.managerFactory().accountManager().getUserId();
        // dindex points just past the last slash of the course link, so the lesson zip sits beside
        // the course file; link a/b/c.zip gives dindex 4 and prefix a/b/.
        int dindex = mStoreCourse.getLink().lastIndexOf("/") + 1;
        // The lesson number is one-based and padded to two digits: course id 7 with lesson index 0
        // gives 7/lesson-01.
        String dFileName = String.format("%s/lesson-%02d", mStoreCourse.getId(), mLesson.getIndex() + 1);
        // The extraction folder is per user and per lesson; user 12 with the example above gets a
        // folder under the space directory ending course_extract_12_7/lesson-01.
        final String fileBasePath = String.format("%s/course_extract_%s_%s", ApplicationUtil.getSpaceDirectory(mContext), userId, dFileName);
        // The zip is saved inside the folder it is extracted into, and extract deletes it
        // afterwards.
        final String fileObject = fileBasePath + "/lesson.zip";
        // With link a/b/c.zip and dFileName 7/lesson-01 this gives a/b/7/lesson-01.zip.
        String fileUrl = mStoreCourse.getLink().substring(0, dindex) + dFileName + ".zip";
        mHttpUtils = new HttpUtils();
        if (storeCourse.getCourseType() == 1)
        {
            mHandler = mHttpUtils.download(fileUrl, fileObject, null, true, false, new RequestCallBack<File>()
            {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo)
                {
                    // Extraction runs off the callback on its own thread and reports through
                    // `handler`: code 2 when it starts, then 1 on success or 0 on failure.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                handler.sendEmptyMessage(2);
                                extract(fileObject, fileBasePath);
                                handler.sendEmptyMessage(1);
                            }
                            catch (ZipException e)
                            {
                                // A zip that fails to extract, including one checkEntries rejects,
                                // is removed, so the next request downloads it afresh instead of
                                // reusing it.
                                File file = new File(fileObject);
                                if (file.exists())
                                {
                                    file.delete();
                                }
                                MobclickAgent.reportError(mContext, e);
                                e.printStackTrace();
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
                }

                @Override
                public void onFailure(HttpException error, String msg)
                {
                    LogUtil.err("errorCode = " + error.getExceptionCode());

                    String message = "下载失败，请重试！";
                    // A 404 gets its own message; every other failure shares the retry prompt.
                    if (error.getExceptionCode() == 404)
                    {
                        message = "没找到文件！";
                    }

                    // The partial file is deleted, so a retry starts again from zero bytes.
                    File file = new File(fileObject);
                    if (file.exists())
                    {
                        file.delete();
                    }
                    mLesson.setStatus(Lesson.DOWNLOAD_NO);
                    if (mLessonManagerCallback != null)
                    {
                        mLessonManagerCallback.onLessonRequestFail(message);
                    }
                    // Frees the pool slot only when no listener is attached; a listening card
                    // frees it itself.
                    releaseSlot();
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading)
                {
                    mLesson.setStatus(Lesson.DOWNLOAD_PROCESS);
                    mLesson.setLength(total);
                    mLesson.setCurrent(current);
                    // Progress is a whole percent: 512 of 2048 bytes gives 0.25 times 100, cast to
                    // 25. A total of 0 makes the float division NaN or infinite, which the int
                    // cast turns into 0 or Integer.MAX_VALUE.
                    int progress = (int) (((float)current / (float)total) * 100);
                    mLesson.setProgress(progress);
                    if (mLessonManagerCallback != null)
                    {
                        mLessonManagerCallback.onLessonRequestProcess(progress);
                    }
                }
            });
        }
        else
        {
            // Handler for the resource path: code 0 reports the lesson's own download progress, 1
            // marks the lesson finished and drops any pooled manager under course id plus lesson
            // id, 2 reports a failure with msg.obj as its text.
            mLessonDownloadHandler = new Handler()
            {

                @Override
                public void dispatchMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        case 0:
                            // 下载
                            mLessonManagerCallback.onLessonRequestProcess(lesson.getDownloadProgress());
                            break;
                        case 1:
                            // 下载完成
                            mLesson.setStatus(Lesson.DOWNLOAD_FINISH);
                            mLessonManagerCallback.onLessonRequestFinish();

                            // This lookup uses the factory's pool and the lesson id, and a manager
                            // found there is cancelled and removed once all resources are in.
                            if (ManagerFactory.managerFactory().lessonManagerPool()
                                    .hasLessonManager(mStoreCourse.getId() + "-" + mLesson.getId()))
                            {
                                ManagerFactory.managerFactory().lessonManagerPool()
                                        .getLessonManager(mStoreCourse.getId() + "-" + mLesson.getId())
                                        .cancelPackageRequest();
                                ManagerFactory.managerFactory().lessonManagerPool()
                                        .removeLessonManager(mStoreCourse.getId() + "-" + mLesson.getId());
                            }
                            break;
                        case 2:
                            // 失败
                            mLesson.setStatus(Lesson.DOWNLOAD_NO);
                            // Concatenating with an empty string turns a null msg.obj into the
                            // text null rather than throwing.
                            mLessonManagerCallback.onLessonRequestFail(msg.obj + "");
                            break;
                        default:
                            break;
                    }

                }
            };

            // Walks the resource map, where a null value means not yet fetched and a non-null
            // value is the local path or empty; filled entries are skipped, so a rerun fetches
            // only what is missing.
            mLessonDownloadThread = new Thread()
            {
                @Override
                public void run()
                {
                    HashMap<String, String> resourcemap = lesson.getLessonResourceMap();
                    Iterator<String> it = resourcemap.keySet().iterator();

                    if (mLessonDownloadHandler != null)
                    {
                        mLessonDownloadHandler.sendEmptyMessage(0);
                    }
                    // mRunning is checked on every pass, so cancelPackageRequest ends the walk
                    // after the file in progress.
                    while (mRunning && it.hasNext())
                    {
                        String key = it.next();
                        // Keys that are empty or contain no slash have no file name to save under,
                        // so they are marked with an empty path and never fetched.
                        if (key.equals("") || key.lastIndexOf("/") == -1)
                        {
                            resourcemap.put(key, "");
                        }
                        else if (resourcemap.get(key) == null)
                        {
                            String dFilename = key.substring(key.lastIndexOf("/"), key.length());
                            String destS = lesson.getExtract() + dFilename;
                            File directory = new File(lesson.getExtract());

                            // 判断文件夹是否存在
                            if (!directory.exists())
                                directory.mkdirs();

                            // 下载文件
                            boolean downloadSucess = getFile(key, destS);
                            // A failed fetch leaves the value null, so a later run tries that key
                            // again.
                            if (downloadSucess)
                            {
                                resourcemap.put(key, destS);
                            }
                        }
                        if (mRunning && mLessonDownloadHandler != null)
                        {
                            mLessonDownloadHandler.sendEmptyMessage(0);
                        }
                    }
                    // Completion is posted only if the walk was not cancelled, because the loop
                    // also ends early when mRunning turns false.
                    if (mRunning && mLessonDownloadHandler != null)
                    {
                        mLessonDownloadHandler.sendEmptyMessage(1);
                    }
                }
            };
            // Set before start(), or the loop condition would end the thread at once.
            mRunning = true;
            mLessonDownloadThread.start();
        }
    }

    /**
     * Receives the extraction thread's codes; a Handler built with no arguments runs them on the
     * looper of the thread that constructed this manager.
     */
    Handler handler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    if (mLessonManagerCallback != null)
                    {
                        mLessonManagerCallback.onLessonRequestFail("解压失败！");
                    }
                    mLesson.setStatus(Lesson.DOWNLOAD_NO);
                    releaseSlot();
                    break;
                case 1:
                    mLesson.setStatus(Lesson.DOWNLOAD_FINISH);
                    // The matching lesson in the course's own lesson list is marked too, by index,
                    // before courseManager().updateCourses() is called.
                    mStoreCourse.getCourse().getLessons().get(mLesson.getIndex())
                            .setStatus(Lesson.DOWNLOAD_FINISH);
                    ManagerFactory.managerFactory().courseManager().updateCourses();

                    if (mLessonManagerCallback != null)
                    {
                        mLessonManagerCallback.onLessonRequestFinish();
                    }
                    releaseSlot();
                    break;
                case 2:
                    mLesson.setStatus(Lesson.EXTRACT_PROCESS);
                    if (mLessonManagerCallback != null)
                    {
                        mLessonManagerCallback.onExtracting();
                    }
                    break;
            }
        }
    };

    /**
     * A card frees the slot of the lesson it shows. When no card listens any more, the ended zip
     * download frees its own slot in the pool LessonActivity uses.
     */
    private void releaseSlot()
    {
        // The key has the form LessonManagerPool.addLessonManager uses, course id and lesson index
        // such as 7-0; the identity check stops a different manager stored under that key from
        // being removed.
        String lid = mStoreCourse.getId() + "-" + mLesson.getIndex();
        if (mLessonManagerCallback == null && LessonManagerPool.getInstance().getLessonManager(lid) == this)
        {
            LessonManagerPool.getInstance().removeLessonManager(lid);
        }
    }

    @SuppressLint("NewApi")
    public boolean getFile(String srcS, String destS)
    {
        URL url;
        int BUFFER_SIZE = 1024;
        byte[] buf = new byte[BUFFER_SIZE];
        int size = 0;
        InputStream ins = null;

        int filesize = 0;
        HttpURLConnection httpURLConnection = null;
        RandomAccessFile outputStream = null;
        File dest = null;
        try
        {
            dest = new File(destS);
            // An empty file is created first, so a new download has length 0 and the resume offset
            // below starts at the beginning.
            if (!dest.exists())
                dest.createNewFile();
            // StrictMode is relaxed for the calling thread, so these network calls are not
            // rejected if getFile runs on the main thread.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            url = new URL(srcS);
            // The first connection only reads the reported size; when it equals the local length
            // the file is treated as complete and nothing is fetched.
            URLConnection conn = url.openConnection();
            int length = conn.getContentLength();
            if (length == dest.length())
                return true;
            url = new URL(srcS);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setAllowUserInteraction(true);
            // The Range header asks only for bytes not yet on disk: 300 bytes saved of 1000 gives
            // bytes=300-1000.
            httpURLConnection.setRequestProperty("Range", "bytes=" + dest.length() + "-" + length);
            filesize = httpURLConnection.getContentLength();

            // Integer division rounds down, so any body under 1048576 bytes is checked as 0 MB.
            int fileSizeMb = filesize / 1048576;
            boolean isSpaceEnough = ApplicationUtil.checkSpaceAvailability(mContext, fileSizeMb);
            if (!isSpaceEnough)
            {
                LogUtil.err("内存不足！");// 内存不足
                return false;
            }

            outputStream = new RandomAccessFile(destS, "rw");
            // Writing starts at the current end of the file, after the bytes a previous run left.
            outputStream.seek(dest.length());
            ins = httpURLConnection.getInputStream();
            try
            {
                while ((size = ins.read(buf)) != -1)
                {
                    outputStream.write(buf, 0, size);
                }
            }
            catch (Exception e)
            {
                // A read cut short leaves a partial file, which the next run resumes.
                e.printStackTrace();
                return false;
            }
            return true;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return true;
        }
        catch (UnknownHostException e)
        {
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Runs on every exit, including the early returns above, closing the connection and
            // both streams.
            try
            {
                if (httpURLConnection != null)
                {
                    httpURLConnection.disconnect();
                }
                if (outputStream != null)
                    outputStream.close();
                if (ins != null)
                    ins.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background walker of the resource path; cancelPackageRequest interrupts it and drops the
     * reference.
     */
    private Thread mLessonDownloadThread;

    /**
     * Loop flag of the resource walker: set just before it starts, cleared by
     * cancelPackageRequest.
     */
    private boolean mRunning;

    private Handler mLessonDownloadHandler;

    /**
     * Opens the zip, sets a fixed password when the archive is valid and encrypted, checks every
     * entry path, extracts into fileBasePath and deletes the zip; a ZipException from any step
     * reaches the caller, which deletes the zip and reports failure.
     */
    private void extract(String fileName, String fileBasePath) throws ZipException
    {
        ZipFile zipFile = new ZipFile(fileName);
        if (zipFile.isValidZipFile() && zipFile.isEncrypted())
            zipFile.setPassword("syrarel");
        // Checking before extractAll means a rejected archive writes nothing.
        checkEntries(zipFile, fileBasePath);
        zipFile.extractAll(fileBasePath);

        File file = new File(fileName);
        if (file.exists())
        {
            try
            {
                file.getAbsoluteFile().delete();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rejects any entry whose canonical path falls outside fileBasePath; canonical paths resolve
     * .. and symbolic links, so base /s/l with entry ../x resolves to /s/x and fails.
     */
    private void checkEntries(ZipFile zipFile, String fileBasePath) throws ZipException
    {
        try
        {
            String basePath = new File(fileBasePath).getCanonicalPath();
            // The trailing separator stops a sibling such as /s/l2 from passing a startsWith check
            // against /s/l.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            for (Object header : zipFile.getFileHeaders())
            {
                String name = ((FileHeader) header).getFileName();
                String entryPath = new File(fileBasePath, name).getCanonicalPath();
                // An entry that resolves to the base folder itself, such as ./, is allowed.
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix))
                {
                    throw new ZipException("invalid zip entry: " + name);
                }
            }
        }
        catch (IOException e)
        {
            // I/O errors while resolving paths become a ZipException, so the caller's single catch
            // handles them too.
            throw new ZipException(e);
        }
    }

    /**
     * Stops whichever download path is running and detaches the listener; an unfinished lesson
     * drops back to DOWNLOAD_NO, a finished one keeps its status.
     * LessonManagerPool.removeLessonManager calls this before dropping the manager.
     */
    @SuppressLint("NewApi")
    public void cancelPackageRequest()
    {

        // only the courseware download path creates mHandler
        if (mHandler != null)
        {
            mHandler.cancel();
        }
        if (mLesson != null && mLesson.getStatus() != Lesson.DOWNLOAD_FINISH)
        {
            mLesson.setStatus(Lesson.DOWNLOAD_NO);
        }

        mLessonManagerCallback = null;

        mRunning = false;
        if (mLessonDownloadThread != null)
        {
            // Interrupting does not break a blocking socket read inside getFile; the walker ends
            // when it next checks mRunning.
            mLessonDownloadThread.interrupt();
            mLessonDownloadThread = null;
        }
        // Queued messages go before the handler is dropped, so none reaches the cleared callback.
        if (mLessonDownloadHandler != null)
        {
            mLessonDownloadHandler.removeMessages(0);
            mLessonDownloadHandler.removeMessages(1);
            mLessonDownloadHandler = null;
        }
        if (mLesson != null && mLesson.getStatus() != Lesson.DOWNLOAD_FINISH)
        {
            mLesson.setStatus(Lesson.DOWNLOAD_NO);
        }
        mLessonManagerCallback = null;
    }

    public void setLessonManagerCallback(LessonManagerCallback callback)
    {
        this.mLessonManagerCallback = callback;
    }

    public LessonManagerCallback getLessonManagerCallback()
    {
        return mLessonManagerCallback;
    }

    public interface LessonManagerCallback
    {
        void onLessonRequestProcess(final int aProgress);

        void onLessonRequestFinish();

        void onLessonRequestFail(final String aErrorMessage);

        void onExtracting();
    }

    public Lesson getLesson()
    {
        return mLesson;
    }

    public void setLesson(Lesson lesson)
    {
        this.mLesson = lesson;
    }

    public StoreCourse getStoreCourse()
    {
        return mStoreCourse;
    }

    /**
     * Needs an earlier type-1 requestLesson, since it cancels through mHandler with no null check.
     */
    public void pause()
    {
        mLesson.setStatus(Lesson.DOWNLOAD_PAUSE);
        mHandler.cancel();
    }

    /**
     * Restarts with the stored course, lesson and listener; on the zip path this starts a new
     * xUtils request for the same target file.
     */
    public void resume()
    {
        requestLesson(mStoreCourse, mLesson, mLessonManagerCallback);
    }

}
