/*
 * Keeps the lesson managers that are downloading, keyed by course id and lesson index such as 7-0,
 * and caps them at three. A lazily created singleton is reached through getInstance, while
 * ManagerFactory builds a separate instance of its own. Removing a manager, one at a time or
 * through cancelAll, first cancels its download.
 */
package com.syrarel.umooctea.manager;

import android.content.Context;
import android.view.View;

import com.syrarel.umooctea.LEIApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LessonManagerPool
{
    private static LessonManagerPool mInstance;

    private Context mContext;

    private HashMap<String, LessonManager> mLessonManagersMap;

    public LessonManagerPool(Context context)
    {
        mLessonManagersMap = new HashMap<String, LessonManager>();
    }

    public static synchronized LessonManagerPool getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new LessonManagerPool(LEIApplication.getInstance());
        }

        return mInstance;
    }

    public void addLessonManager(LessonManager lessonManager)
    {
        final String lid = String.format("%s-%s", lessonManager.getStoreCourse().getId(), lessonManager.getLesson()
                .getIndex());
        mLessonManagersMap.put(lid, lessonManager);
    }

    /**
     * Precondition: lid is in the map, since get returns null for a missing key and the cancel
     * call would then throw.
     */
    public void removeLessonManager(String lid)
    {
        mLessonManagersMap.get(lid).cancelPackageRequest();
        mLessonManagersMap.remove(lid);
    }

    public boolean hasLessonManager(final String lid)
    {
        return mLessonManagersMap.containsKey(lid);
    }

    public LessonManager getLessonManager(final String lid)
    {
        return mLessonManagersMap.get(lid);
    }

    public HashMap<String, LessonManager> getLessonManagerMap()
    {
        return mLessonManagersMap;
    }

    private final int DOWNLOADEDCOUNT = 3;

    public boolean canAddDownload()
    {
        // Three managers fill the pool, so a fourth download is refused until one is removed.
        return mLessonManagersMap == null || mLessonManagersMap.size() < DOWNLOADEDCOUNT;
    }

    public void cancelAll()
    {
        if (mLessonManagersMap != null)
        {
            // Iterates a clone because removeLessonManager changes the map, which would make an
            // iterator over the map itself throw ConcurrentModificationException.
            HashMap<String, LessonManager> copy = (HashMap<String, LessonManager>) mLessonManagersMap
                    .clone();
            Iterator<String> it = copy.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();
                removeLessonManager(key);
            }
        }
    }

    public void pop(String aCourseId, boolean aIsUnpop)
    {

    }

    public static HashMap<String, List<View>> getMap()
    {
        return null;
    }
}
