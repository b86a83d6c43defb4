/*
 * Holds one lazily created instance of each app manager, all built with a single application
 * context kept in a static field. checkManagerFactory must store that context before the first
 * managerFactory call, since the constructor and StyleUtil.initialize both use it. Each accessor
 * creates its manager on first use and returns that same one until performLogout or updateApp
 * clears the field, after which the next call builds a fresh one. performLogout also cancels
 * package and lesson downloads so none outlive the session.
 */
package com.syrarel.umooctea.manager;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.myclass.MyClassManager;
import com.syrarel.umooctea.myclass.StudentManager;
import com.syrarel.umooctea.mycourses.manager.ClassManager;
import com.syrarel.umooctea.mycourses.manager.CourseManager;
import com.syrarel.umooctea.util.StyleUtil;

import java.util.ArrayList;

public class ManagerFactory
{
    private static ManagerFactory mManagerFactory = null;

    /**
     * Static so checkManagerFactory can set it before any instance exists; the first context
     * stored is kept and later ones are ignored.
     */
    private static Context mContext;

    private AccountManager mAccountManager;

    private CourseManager mCourseManager;

    private ClassManager mClassManager;

    private SyncManager mSyncManager;

    private PackageManagerPool mPackageManagerPool;

    private ImageManager mImageManager;

    private CommentManager mCommentManager;

    private FeedsManager mFeedsManager;

    private MyClassManager myClassManager;
    private Class mTaskActivity;

    private StudentManager studentManager;
    private LessonManagerPool mLessonManagerPool;

    /**
     * managerFactory passes mContext itself, so this branch only runs when mContext is still null,
     * and then the call on the null argument throws.
     */
    private ManagerFactory(Context context)
    {
        if (mContext == null)
        {
            mContext = context.getApplicationContext();
        }
    }

    public static ManagerFactory managerFactory()
    {
        if (mManagerFactory == null)
        {
            // 懒汉模式，只有在获取时才创建实例
            mManagerFactory = new ManagerFactory(mContext);
            StyleUtil.initialize(mContext);
        }
        return mManagerFactory;
    }

    /**
     * Call early, before managerFactory; once a context is stored, later calls change nothing.
     */
    public static void checkManagerFactory(Context context)
    {
        if (mContext == null)
        {
            mContext = context.getApplicationContext();
        }
    }

    public Class getTaskActivity()
    {
        return mTaskActivity;
    }

    public void setTaskActivity(Class mTaskActivity)
    {
        this.mTaskActivity = mTaskActivity;
    }

    public MyClassManager myClassManager()
    {
        if (myClassManager == null)
            myClassManager = new MyClassManager(mContext);
        return myClassManager;
    }

    public StudentManager studentManager()
    {
        if (studentManager == null)
            studentManager = new StudentManager(mContext);
        return studentManager;
    }

    public AccountManager accountManager()
    {
        if (mAccountManager == null)
            mAccountManager = new AccountManager(mContext);
        return mAccountManager;
    }

    public CourseManager courseManager()
    {
        if (mCourseManager == null)
            mCourseManager = new CourseManager(mContext);
        return mCourseManager;
    }

    public ClassManager classManager()
    {
        if (mClassManager == null)
            mClassManager = new ClassManager(mContext);
        return mClassManager;
    }

    public PackageManagerPool packageManagerPool()
    {
        if (mPackageManagerPool == null)
            mPackageManagerPool = new PackageManagerPool(mContext);
        return mPackageManagerPool;
    }

    public ImageManager imageManager()
    {
        if (mImageManager == null)
            mImageManager = new ImageManager(mContext);
        return mImageManager;
    }

    public CommentManager commentManager()
    {
        if (mCommentManager == null)
            mCommentManager = new CommentManager(mContext);
        return mCommentManager;
    }

    public FeedsManager feedbackManager()
    {
        if (mFeedsManager == null)
            mFeedsManager = new FeedsManager(mContext);
        return mFeedsManager;
    }

    public Context getContext()
    {
        return mContext;
    }

    /**
     * Acts only while an account manager exists, so a second logout does nothing. It resets the
     * account, clears push notifications, and destroys or updates managers before dropping them,
     * so the next accessor call starts from fresh state.
     */
    public void performLogout()
    {
        if (mAccountManager != null)
        {
            RecordManager.onDestroy();
            JPushInterface.clearAllNotifications(LEIApplication.getInstance());
            mAccountManager.performReset();
            mAccountManager = null;
            if (mClassManager != null)
                mClassManager.destroy();
            mClassManager = null;
            if (mCourseManager != null)
                mCourseManager.updateCourses();
            mCourseManager = null;
            mSyncManager = null;
            mImageManager = null;
            mCommentManager = null;
            mFeedsManager = null;
            myClassManager = null;
            studentManager = null;
            mTaskActivity = null;

            if (mPackageManagerPool != null)
            {
                // Every package download is cancelled before the pool is dropped, so none keeps
                // writing for the old user.
                ArrayList<PackageManager> packageManagers = mPackageManagerPool.getPackageManagers();
                for (PackageManager packageManager : packageManagers)
                {
                    packageManager.cancelPackageRequest();
                }
                mPackageManagerPool = null;
            }
            // Lesson downloads of both lesson pools stop with the session as well.
            if (mLessonManagerPool != null)
            {
                mLessonManagerPool.cancelAll();
                mLessonManagerPool = null;
            }
            // LessonManagerPool.getInstance() returns the singleton, not mLessonManagerPool, so it
            // is emptied here and kept rather than dropped.
            LessonManagerPool.getInstance().cancelAll();
        }
    }

    /**
     * Drops most cached managers and cancels package downloads, but keeps the class, my-class and
     * student managers and the lesson pool; unlike performLogout it runs whether or not an account
     * manager exists.
     */
    public void updateApp()
    {
        mAccountManager = null;
        mCourseManager = null;
        mSyncManager = null;
        mImageManager = null;
        mCommentManager = null;
        mFeedsManager = null;
        mTaskActivity = null;

        if (mPackageManagerPool != null)
        {
            ArrayList<PackageManager> packageManagers = mPackageManagerPool.getPackageManagers();
            for (PackageManager packageManager : packageManagers)
            {
                packageManager.cancelPackageRequest();
            }

            mPackageManagerPool = null;
        }
    }

    /**
     * Returns the factory's own pool, not the LessonManagerPool.getInstance() singleton;
     * LessonManager looks up finished resource-path lessons here.
     */
    public LessonManagerPool lessonManagerPool()
    {
        if (mLessonManagerPool == null)
            mLessonManagerPool = new LessonManagerPool(mContext);
        return mLessonManagerPool;
    }

}
