/*
 * Fetches a user's classes grouped by grade and the per-course score-line settings from the
 * service, posts score-line settings back, and reports each outcome through ClassLoaderCallback.
 * Each public request method first records a request type in mCourseLoaderRequestType, then sets
 * the URL and runs a GET or POST on BaseLoader. handleResponse, handleSucceed and handleFail all
 * branch on that same field to choose how to read the body and which callback to fire. The
 * timestamp step sends nothing and goes straight to handleSucceed. One loader serves one request
 * at a time, because a new call overwrites the type and result fields of the last one.
 */
package com.syrarel.umooctea.mycourses.loader;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.ClassConfig;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.loader.BaseLoader;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.util.GsonUtil;
import com.syrarel.umooctea.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UClassLoader extends BaseLoader {
    public String mUserId;
    /**
     * Tags for the request in flight, stored in mCourseLoaderRequestType; the four values are
     * distinct, so each branch in the handlers matches exactly one request method.
     */
    private static final int COURSE_LOADER_REQUEST_PROGRESS_TYPE_TIMESTAMP_REQUEST = 3;
    private static final int COURSE_LOADER_REQUEST_PROGRESS_TYPE_COURSES_REQUEST = 4;
    private static final int COURSE_LOADER_POST_SAVE_CONFIG = 5;
    private static final int COURSE_LOADER_POST_GET_CONFIG = 6;

    /**
     * Filled with the service host and mUserId, in that order; the classID query value is fixed at
     * 0.
     */
    private static final String COURSE_TIMESTAMP_REQUEST_FORMAT = "%s/courses/getTimeStamp?userID=%s&classID=0";

    private ClassLoaderCallback mCourseLoaderCallback;
    private String mTimestamp;
    /**
     * One single-key map per grade, whose key is the grade number and whose value is that grade's
     * classes, in the order the service lists them.
     */
    private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses = new ArrayList<HashMap<Integer, ArrayList<Classes>>>();
    public ArrayList<StoreCourse> mMyStoreCourses;
    private StoreCourse mStoreCourse;
    private int mCourseLoaderRequestType;
    /**
     * Keyed by course ID as a decimal string; each value holds the course level under "level" and
     * a list of ClassConfig under "classconfigs".
     */
    private HashMap<String, HashMap<String, Object>> mCourseClassesConfig;

    public UClassLoader(Context context) {
        super(context);
    }

    public void setClassLoaderCallback(
            ClassLoaderCallback callback) {
        mCourseLoaderCallback = callback;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Clears the previous result before the GET, so no earlier list is handed on. The user ID in
     * the URL is read from the current account, not from mUserId.
     */
    public void requestProgress() {
        mYearClasses = null;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_PROGRESS_TYPE_COURSES_REQUEST;
        String userID = ManagerFactory.managerFactory().accountManager()
                .getUser().getUserID();
        String url = SERVICE_HOST + "/class/classDetailList"
                + "?userID=" + userID;
        setUrl(url);
        executeGet();
    }

    /**
     * Each entry of argMap becomes a field of the posted JSON object with its integer value. The
     * token and user ID are refreshed from the current account before the POST, and success is
     * decided by the response status in handleResponse.
     */
    public void saveConfig(HashMap<String,Integer> argMap) {
        mCourseLoaderRequestType = COURSE_LOADER_POST_SAVE_CONFIG;
        String userID = ManagerFactory.managerFactory().accountManager().getUser().getUserID();
        setUserId(userID);
        setToken(ManagerFactory.managerFactory().accountManager().getUser().getToken());
        String url = SERVICE_HOST
                + "/scoreline/config";
        setUrl(url);
        JSONObject postBody = new JSONObject(argMap);
        executePost(postBody.toString());
    }

    /**
     * Does the same token and user refresh as saveConfig, sends the user ID as a query parameter
     * and clears the previous config before the GET.
     */
    public void getConfig() {
        mCourseClassesConfig = null;
        mCourseLoaderRequestType = COURSE_LOADER_POST_GET_CONFIG;
        String userID = ManagerFactory.managerFactory().accountManager().getUser().getUserID();
        setUserId(userID);
        setToken(ManagerFactory.managerFactory().accountManager().getUser().getToken());
        String url = String.format("%s/scoreline/config?userID=%s", SERVICE_HOST, userID);
        setUrl(url);
        executeGet();
    }


    /**
     * Builds the URL from mUserId, so setUserId must be called first. mTimestamp has just been
     * cleared and nothing fills it, so the success callback receives null.
     */
    public void requestProgressTimestamp() {
        mTimestamp = null;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_PROGRESS_TYPE_TIMESTAMP_REQUEST;
        setUrl(String.format(COURSE_TIMESTAMP_REQUEST_FORMAT,
                SERVICE_HOST, mUserId));
        // No request is sent; success is reported right away
        handleSucceed();
    }

    @Override
    public void storeData() {
    }

    @Override
    public void restoreData() {
    }

    @Override
    public boolean handleResponse(String repsonse) {
        Logger.json(repsonse);
        try {
            // Timestamp branch: reads "timestamp" from a JSON object body and keeps it as a
            // string.
            if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_TIMESTAMP_REQUEST) {
                JSONObject map = new JSONObject(repsonse);
                Object timestampObject = map.get("timestamp");
                if (timestampObject != null) {
                    mTimestamp = timestampObject.toString();
                }
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_COURSES_REQUEST) {
                // The class list body is a JSON array of grade entries, each with a "grade" string
                // and an optional "classes" array.
                JSONArray ja = new JSONArray(repsonse);
                mYearClasses = new ArrayList<HashMap<Integer, ArrayList<Classes>>>();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    String year = JsonUtil.getString(jo, "grade");
                    HashMap<Integer, ArrayList<Classes>> yearclasses = new HashMap<Integer, ArrayList<Classes>>();
                    ArrayList<Classes> classes = new ArrayList<Classes>();
                    // A grade that is not a whole number after trimming throws and is caught
                    // below, so the method returns false; " 2016 " parses as 2016. The empty list
                    // goes into the map first and is filled in place below. Two entries with the
                    // same grade stay as two separate maps.
                    yearclasses.put(Integer.valueOf(year.trim()), classes);
                    mYearClasses.add(yearclasses);
                    // A missing or JSON-null "classes" leaves that grade with an empty list.
                    if (jo.has("classes") && !jo.isNull("classes")) {
                        JSONArray classesJa = jo.getJSONArray("classes");
                        for (int j = 0; j < classesJa.length(); j++) {
                            Classes clazz = GsonUtil.jsonToBean(classesJa
                                    .getJSONObject(j).toString(), Classes.class);
                            classes.add(clazz);
                        }
                    }
                }
            } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_SAVE_CONFIG) {
                JSONObject jo = new JSONObject(repsonse);
                String status = JsonUtil.getString(jo, "status");
                // Any status other than "success" gives false.
                return status.equals("success");
            } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_GET_CONFIG) {
                JSONArray ja = new JSONArray(repsonse);
                mCourseClassesConfig = new HashMap<String, HashMap<String, Object>>();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    // The course ID becomes a string key, so 12 becomes "12". A repeated course ID
                    // replaces the earlier entry.
                    String courseID = "" + JsonUtil.getInt(jo, "courseID");
                    int level = JsonUtil.getInt(jo,"level");
                    HashMap<String, Object> configMap = new HashMap<String, Object>();
                    mCourseClassesConfig.put(courseID, configMap);
                    configMap.put("level",level);
                    ArrayList<ClassConfig> classConfigs = new ArrayList<ClassConfig>();
                    configMap.put("classconfigs",classConfigs);
                    // Without "config", the course still gets its level and an empty classconfigs
                    // list.
                    if (JsonUtil.exists(jo, "config")) {
                        JSONArray configs = jo.getJSONArray("config");
                        for (int j = 0; j < configs.length(); j++) {
                            ClassConfig conf = new ClassConfig();
                            JSONObject config = configs.getJSONObject(j);
                            conf.setClassID(JsonUtil.getInt(config, "classID"));
                            conf.setScoreLine(JsonUtil.getInt(config, "scoreLine"));
                            conf.setDisplayAnswer(JsonUtil.getBoolean(config, "displayAnswer"));
                            classConfigs.add(conf);
                        }
                    }
                }
            }
            // Reached by the timestamp, class list and get-config branches, and by any unmatched
            // type.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void handleSucceed() {
        // With no callback set, the result is dropped. Otherwise the branch picks the callback for
        // the type set by the last request method.
        if (mCourseLoaderCallback != null) {
            if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_TIMESTAMP_REQUEST) {
                mCourseLoaderCallback.onCoursesProgressTimestampRequestSucceed(mTimestamp);
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_COURSES_REQUEST) {
                mCourseLoaderCallback.onCoursesProgressRequestSucceed(mYearClasses);
            } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_SAVE_CONFIG) {
                mCourseLoaderCallback.onPostScoreLineConfigSuccessed();
            } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_GET_CONFIG) {
                mCourseLoaderCallback.onRequsetCourseClassConfigSuccessed(mCourseClassesConfig);
            }
        }
    }

    @Override
    public void handleFail() {
        if (mCourseLoaderCallback != null) {
            // Both progress steps report failure with a null message.
            if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_TIMESTAMP_REQUEST) {
                mCourseLoaderCallback.onCoursesProgressTimestampRequestFail(null);
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_PROGRESS_TYPE_COURSES_REQUEST) {
                mCourseLoaderCallback.onCoursesProgressRequestFail(null);
            } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_SAVE_CONFIG) {
                mCourseLoaderCallback.onPostScoreLineConfigFailed();
            } else if (mCourseLoaderRequestType == COURSE_LOADER_POST_GET_CONFIG) {
                mCourseLoaderCallback.onRequsetCourseClassConfigFailed();
            }
        }
    }

    @Override
    public void handleCancel() {
    }

    @Override
    public void handleDestroy() {
        // Only the timestamp is cleared; the class list and config results stay.
        mTimestamp = null;
    }

    /**
     * Receives every result. Each request type uses only one success method and one failure
     * method, so implementers can leave the others empty.
     */
    public interface ClassLoaderCallback {
        public void onCoursesProgressTimestampRequestSucceed(String timestamp);

        public void onCoursesProgressTimestampRequestFail(String message);

        public void onCoursesProgressRequestSucceed(
                ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses);

        public void onCoursesProgressRequestFail(String message);

        public void onPostScoreLineConfigSuccessed();

        public void onPostScoreLineConfigFailed();

        public void onRequsetCourseClassConfigSuccessed(
                HashMap<String, HashMap<String, Object>> configMap);

        public void onRequsetCourseClassConfigFailed();
    }

}
