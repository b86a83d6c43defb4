/*
 * Keeps the signed-in user's class list and course score-line settings in memory and drives
 * UClassLoader to fetch or save them. Each request method stores the caller's
 * ClassManagerCallback, reuses or creates the single mCourseLoader, and wires a loader callback
 * that forwards only the results of its own request before starting it. When a request completes,
 * the loader reference is dropped, so the next call builds a fresh loader. Once loaded, the class
 * list feeds lookups by class ID or group ID and the grade;class map, which is also written to
 * ACache. The last-learned lesson of each course is kept in SharedPreferences.
 */
package com.syrarel.umooctea.mycourses.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.syrarel.umooctea.core.ACache;
import com.syrarel.umooctea.courseparse.Course;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.mycourses.loader.UClassLoader;
import com.syrarel.umooctea.util.ApplicationSettings;
import com.syrarel.umooctea.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("SimpleDateFormat")
public class ClassManager {
    /**
     * Key format for mYearClassCourseMap: the grade string, then the class ID. For example, grade
     * "2016" and class 7 give "2016;7".
     */
    public static final String YEAR_CLASS_COURSE_FORMAT = "%s;%d";

    public interface ClassManagerCallback {
        public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses);

        public void onCoursesRequestFail(String message);

        public void onCourseProgressRequestSucceed(
                ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses);

        public void onCourseProgressRequestFail(String message);

        public void onRequsetCourseClassConfigSuccessed(
                HashMap<String, HashMap<String, Object>> configMap);

        public void onRequsetCourseClassConfigFailed();

        public void onPostScoreLineConfigSuccessed();

        public void onPostScoreLineConfigFailed();
    }

    /**
     * At most one loader exists at a time; while it is non-null, a request may still be running.
     */
    private UClassLoader mCourseLoader;
    /**
     * Only the most recent caller's callback is kept. It is called without a null check, so
     * callers must pass one.
     */
    private ClassManagerCallback mClassManagerCallback;
    private Context mContext;
    private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses;
    private HashMap<String, HashMap<String, Object>> mCourseClassesConfig;
    /**
     * Created, or read back from ACache, only when a class list request succeeds; it stays null
     * before that.
     */
    private HashMap<String, HashMap<String, Integer>> mYearClassCourseMap;

    public HashMap<String, HashMap<String, Integer>> getYearClassCourseMap() {
        return mYearClassCourseMap;
    }

    /**
     * Writes the whole map under the "yearclasscourse" key, which is the same key requestProgress
     * reads back.
     */
    public void saveYearClassCourseMapToDisk() {
        ACache.getCache().put("yearclasscourse",
                mYearClassCourseMap);
    }

    public void putYearClassCourseValue(String year, int classID,
            HashMap<String, Integer> value) {
        // Needs mYearClassCourseMap to exist, so a class list request must have succeeded first.
        // Each put rewrites the full map to the cache.
        mYearClassCourseMap.put(String.format(YEAR_CLASS_COURSE_FORMAT, year,
                classID), value);
        saveYearClassCourseMapToDisk();
    }

    public ArrayList<HashMap<Integer, ArrayList<Classes>>> getYearClasses() {
        return mYearClasses;
    }

    /**
     * Returns null when no class list is loaded. Otherwise it returns all classes flattened in
     * grade order, which after a successful request is newest grade first.
     */
    public ArrayList<Classes> getClasses() {
        ArrayList<Classes> list = null;
        if (mYearClasses != null) {
            list = new ArrayList<Classes>();

            for (int i = 0; i < mYearClasses.size(); i++) {
                HashMap<Integer, ArrayList<Classes>> yearClasses = mYearClasses
                        .get(i);
                Iterator<Integer> years = yearClasses.keySet().iterator();
                while (years.hasNext()) {
                    Integer year = years.next();
                    list.addAll(yearClasses.get(year));
                }
            }
        }

        return list;
    }

    /**
     * Scans every grade and returns the first class with this ID, or null if none matches or
     * nothing is loaded.
     */
    public Classes getClassesByClassID(int classID) {
        if (mYearClasses != null) {
            for (int i = 0; i < mYearClasses.size(); i++) {
                HashMap<Integer, ArrayList<Classes>> yearClasses = mYearClasses
                        .get(i);
                Iterator<Integer> years = yearClasses.keySet().iterator();
                while (years.hasNext()) {
                    Integer year = years.next();
                    ArrayList<Classes> classes = yearClasses.get(year);
                    for (Classes item : classes) {
                        if (item.getClassID() == classID) {
                            return item;
                        }
                    }
                }
            }
        }

        return null;
    }

    public Classes getClassesByGroupID(String groupID) {
        if (mYearClasses != null) {
            for (int i = 0; i < mYearClasses.size(); i++) {
                HashMap<Integer, ArrayList<Classes>> yearClasses = mYearClasses
                        .get(i);
                Iterator<Integer> years = yearClasses.keySet().iterator();
                while (years.hasNext()) {
                    Integer year = years.next();
                    ArrayList<Classes> classes = yearClasses.get(year);
                    for (Classes item : classes) {
                        // Compares through StringUtil.eqStr rather than by reference; the first
                        // match in grade order wins, and null is returned when nothing matches.
                        if (StringUtil.eqStr(groupID, item.getGroupID())) {
                            return item;
                        }
                    }
                }
            }
        }

        return null;
    }

    public ClassManager(Context context) {
        // Holds the application context, so the manager keeps no activity alive.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Runs in two steps: the timestamp step, which completes at once, then the class list request.
     * Both the success and failure of the first step go on to the second. If a loader already
     * exists, its request is cancelled and the same loader is reused, given this request's
     * callback.
     */
    public void requestProgress(ClassManagerCallback callback) {
        mClassManagerCallback = callback;
        if (mCourseLoader == null) {
            mCourseLoader = new UClassLoader(mContext);
            UserInfo user = ManagerFactory.managerFactory().accountManager()
                    .getUser();
            // Only a newly built loader gets the token and user ID here; a reused loader keeps the
            // ones it was given when built.
            mCourseLoader.setToken(user.getToken());
            mCourseLoader.setUserId(user.getUserID());
        } else {
            // Cancels the earlier request before its callback is replaced below.
            mCourseLoader.cancel();
        }
        mCourseLoader
                    .setClassLoaderCallback(new UClassLoader.ClassLoaderCallback() {

                        @Override
                        public void onCoursesProgressTimestampRequestSucceed(
                                String timestamp) {
                            // Either outcome of the timestamp step starts the class list request
                            // on the same loader.
                            mCourseLoader.requestProgress();
                        }

                        @Override
                        public void onCoursesProgressTimestampRequestFail(
                                String message) {
                            mCourseLoader.requestProgress();
                        }

                        @Override
                        public void onCoursesProgressRequestSucceed(
                                ArrayList<HashMap<Integer, ArrayList<Classes>>> classes) {
                            mYearClasses = classes;
                            // The cached grade;class map is loaded only once, and an empty map is
                            // made if the cache has none.
                            if (mYearClassCourseMap == null) {
                                @SuppressWarnings("unchecked")
                                HashMap<String, HashMap<String, Integer>> object = (HashMap<String, HashMap<String, Integer>>) ACache
                                        .getCache().getAsObject(
                                                "yearclasscourse");
                                mYearClassCourseMap = object;
                                if (mYearClassCourseMap == null) {
                                    mYearClassCourseMap = new HashMap<String, HashMap<String, Integer>>();
                                }
                            }
                            // Turns a null list into an empty one, so the caller's success
                            // callback always gets a list.
                            if (mYearClasses == null) {
                                mYearClasses = new ArrayList<HashMap<Integer, ArrayList<Classes>>>();
                            }
                            if (mYearClasses.size() > 0) {
                                // Newest year first
                                Collections.sort(mYearClasses, new Comparator<HashMap<Integer, ArrayList<Classes>>>() {

                                    @Override
                                    public int compare(
                                            HashMap<Integer, ArrayList<Classes>> lhs,
                                            HashMap<Integer, ArrayList<Classes>> rhs) {
                                        // Each map has one key, its grade, and rhs minus lhs sorts
                                        // in descending order. For grades 2014 and 2016, compare
                                        // gives 2016 - 2014 = 2, so 2014 goes after 2016.
                                        return rhs.keySet().iterator().next()
                                                - lhs.keySet().iterator()
                                                        .next();
                                    }
                                });
                            }
                            // The loader is dropped before the caller is notified, so a request
                            // started from that callback creates a new loader.
                            mCourseLoader = null;
                            mClassManagerCallback
                                    .onCourseProgressRequestSucceed(mYearClasses);
                        }

                        @Override
                        public void onCoursesProgressRequestFail(
                                String message) {
                            // On failure, the previously loaded list and map are left as they
                            // were, and the message passed up is the loader's null.
                            mCourseLoader = null;
                            mClassManagerCallback
                                    .onCourseProgressRequestFail(message);
                        }

                        // Config callbacks are left empty because this loader runs only the class
                        // list steps here.
                        @Override
                        public void onPostScoreLineConfigSuccessed() {
                        }

                        @Override
                        public void onPostScoreLineConfigFailed() {
                        }

                        @Override
                        public void onRequsetCourseClassConfigSuccessed(
                                HashMap<String, HashMap<String, Object>> configMap) {
                        }

                        @Override
                        public void onRequsetCourseClassConfigFailed() {
                        }
                    });
        mCourseLoader.requestProgressTimestamp();
    }
    
    /**
     * An existing loader is reused, given this request's callback; its request in progress is
     * replaced.
     */
    public void requestCourseClassConfig(ClassManagerCallback callback) {
        mClassManagerCallback = callback;
        // No token or user setup is needed here, because getConfig reads both from the current
        // account.
        if (mCourseLoader == null) {
            mCourseLoader = new UClassLoader(mContext);
        }
             mCourseLoader
                    .setClassLoaderCallback(new UClassLoader.ClassLoaderCallback() {

                        @Override
                        public void onCoursesProgressTimestampRequestSucceed(
                                String timestamp) {
                        }

                        @Override
                        public void onCoursesProgressTimestampRequestFail(
                                String message) {
                        }

                        @Override
                        public void onCoursesProgressRequestSucceed(
                                ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses) {
                        }

                        @Override
                        public void onCoursesProgressRequestFail(
                                String message) {
                        }

                        @Override
                        public void onPostScoreLineConfigSuccessed() {
                        }

                        @Override
                        public void onPostScoreLineConfigFailed() {
                        }

                        @Override
                        public void onRequsetCourseClassConfigSuccessed(
                                HashMap<String, HashMap<String, Object>> configMap) {
                            // Kept so that getClassesConfig can return it later; the loader is
                            // then dropped so the next request builds a new one.
                            mCourseClassesConfig = configMap;
                            mCourseLoader = null;
                            mClassManagerCallback.onRequsetCourseClassConfigSuccessed(configMap);
                        }

                        @Override
                        public void onRequsetCourseClassConfigFailed() {
                            // Any config loaded earlier is kept on failure.
                            mCourseLoader = null;
                            mClassManagerCallback.onRequsetCourseClassConfigFailed();
                        }

                        
                    });
        mCourseLoader.getConfig();
    }
    
    /**
     * An existing loader is reused, given this request's callback; its request in progress is
     * replaced. argMap is posted as a JSON object.
     */
    public void saveScoreLineConfig(HashMap<String,Integer> argMap, ClassManagerCallback callback) {
        mClassManagerCallback = callback;
        if (mCourseLoader == null) {
            // As with the config request, saveConfig sets the token and user ID itself.
            mCourseLoader = new UClassLoader(mContext);
        }
             mCourseLoader
                    .setClassLoaderCallback(new UClassLoader.ClassLoaderCallback() {

                        @Override
                        public void onCoursesProgressTimestampRequestSucceed(
                                String timestamp) {
                        }

                        @Override
                        public void onCoursesProgressTimestampRequestFail(
                                String message) {
                        }

                        @Override
                        public void onCoursesProgressRequestSucceed(
                                ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses) {
                        }

                        @Override
                        public void onCoursesProgressRequestFail(
                                String message) {
                        }

                        @Override
                        public void onPostScoreLineConfigSuccessed() {
                            // The loader is dropped before the caller hears the result, on success
                            // and on failure alike.
                            mCourseLoader = null;
                            mClassManagerCallback.onPostScoreLineConfigSuccessed();
                        }

                        @Override
                        public void onPostScoreLineConfigFailed() {
                            mCourseLoader = null;
                            mClassManagerCallback.onPostScoreLineConfigFailed();
                            
                        }

                        @Override
                        public void onRequsetCourseClassConfigSuccessed(
                                HashMap<String, HashMap<String, Object>> configMap) {
                        }

                        @Override
                        public void onRequsetCourseClassConfigFailed() {
                        }
                    });
        mCourseLoader.saveConfig(argMap);
    }

    public int getLastLearningLesson(Course course) {
        SharedPreferences userPreference = mContext.getSharedPreferences(
                ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
                Context.MODE_PRIVATE);
        // The key is the fixed prefix, an underscore and the course ID; a course with ID 12 gives
        // "BankAppSharedPreferenceKeyCourseLearning_12". A result of -1 means no lesson was saved.
        int lesson = userPreference.getInt(String.format(
                "%s_%s","BankAppSharedPreferenceKeyCourseLearning", course.getId()), -1);
        return lesson;
    }

    public void setLastLearningLesson(Course course, int lesson) {
        SharedPreferences userPreference = mContext.getSharedPreferences(
                ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreference.edit();
        editor.putInt(String.format("%s_%s",
                "BankAppSharedPreferenceKeyCourseLearning", course.getId()),
                lesson);
        // commit writes synchronously, so the value is stored by the time this returns.
        editor.commit();
    }

    public void clearLastLearningLesson(Course course) {
        SharedPreferences userPreference = mContext.getSharedPreferences(
                ApplicationSettings.SHARED_USER_PREFERNECE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreference.edit();
        // After removal, getLastLearningLesson returns -1 for this course again.
        editor.remove(String.format("%s_%s",
                "BankAppSharedPreferenceKeyCourseLearning", course.getId()));
        editor.commit();
    }


    
    /**
     * Null until a config request has succeeded.
     */
    public HashMap<String, HashMap<String, Object>> getClassesConfig() {
        return mCourseClassesConfig;
    }
    
    /**
     * Cancels any running request and drops the loader, so the next request starts with a fresh
     * one.
     */
    public void destroy() {
        if(mCourseLoader != null) {
            mCourseLoader.cancel();
            mCourseLoader = null;
        }
    }

}
