/*
 * Holds the active PackageManagers in a map, keyed by course id for course downloads or by
 * "courseId-lessonId" for lesson downloads, so callers can look them up, list them or cancel them.
 * Whenever a removal leaves the map empty, the course manager is asked to update its courses.
 */
package com.syrarel.umooctea.manager;

import android.content.Context;

import com.syrarel.umooctea.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PackageManagerPool {
    private HashMap<String, PackageManager> mPackageManagersMap;

    public PackageManagerPool(Context context) {
        mPackageManagersMap = new HashMap<String, PackageManager>();
    }

    public void addPackageManager(PackageManager packageManager) {
        // The key comes from the manager's store course, so requestPackage or requestLesson must
        // have set that course first.
        mPackageManagersMap.put(packageManager.getStoreCourse().getId(),
                packageManager);
    }
    public void addLessonDownload(String downloadId, PackageManager packageManager) {
        // A second put with the same id replaces the earlier manager without cancelling it.
        mPackageManagersMap.put(downloadId, packageManager);
    }

    public void removePackageManager(String downloadId) {
        mPackageManagersMap.remove(downloadId);
        // Checked after every removal, even of a missing key, so removing from an empty map also
        // triggers the update.
        if (mPackageManagersMap.size() == 0) {
            LogUtil.err("=============storeCourses============");
            ManagerFactory.managerFactory().courseManager().updateCourses();
        }
    }

    public boolean hasPackageManager(String downloadId) {
        return mPackageManagersMap.containsKey(downloadId);
    }

    public void removeLessonDownload(String courseID) {
        if (mPackageManagersMap == null || mPackageManagersMap.size() <= 0) {
            return;
        }
        // Keys are gathered first because removePackageManager changes the map during the loop.
        // The course's own entry and its "courseID-lessonId" entries match; course 12 does not
        // match course 1.
        Iterator<String> iterator = mPackageManagersMap.keySet().iterator();
        List<String> keys = new ArrayList<String>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.equals(courseID) || key.startsWith(courseID + "-")) {
                keys.add(key);
            }
        }
        for(String key : keys){
            // Each matched manager is cancelled before its entry is removed; the last removal may
            // trigger updateCourses.
            mPackageManagersMap.get(key).cancelPackageRequest();
            removePackageManager(key);
        }
    }

    public PackageManager getPackageManager(String downloadId) {
        return mPackageManagersMap.get(downloadId);
    }

    public ArrayList<PackageManager> getPackageManagers() {
        // Returns a copy, so callers can iterate while entries are removed.
        return new ArrayList<PackageManager>(mPackageManagersMap.values());
    }

}
