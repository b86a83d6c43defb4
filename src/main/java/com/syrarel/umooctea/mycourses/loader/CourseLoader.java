/*
 * Fetches the signed-in user's course list, course-list timestamp and course structures over HTTP,
 * and deletes notes or bookmarks, reporting each outcome through CourseLoaderCallback. Each
 * request method stores a request type in mCourseLoaderRequestType, sets URL and token, then
 * starts the call. The overridden BaseLoader hooks handleResponse, handleSucceed and handleFail
 * all branch on that same field, so starting a new request changes how a still-pending response is
 * read. Course lists are merged into the shared mMyStoreCourses list and saved to ACache under the
 * user ID. Course structures are parsed into a fresh Course tree while a page-key map is rebuilt,
 * stored, and then used to prune study and sync records for pages that no longer exist.
 */
package com.syrarel.umooctea.mycourses.loader;

import android.content.Context;

import com.syrarel.umooctea.core.ACache;
import com.syrarel.umooctea.courseparse.Course;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.LessonFlashItem;
import com.syrarel.umooctea.entity.LessonHtmlItem;
import com.syrarel.umooctea.entity.Question;
import com.syrarel.umooctea.entity.QuestionItem;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.loader.BaseLoader;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.model.view.LessonImageItem;
import com.syrarel.umooctea.model.view.LessonLEIAudioItem;
import com.syrarel.umooctea.model.view.LessonLEIPracticeItem;
import com.syrarel.umooctea.model.view.LessonLEIVideoItem;
import com.syrarel.umooctea.model.view.LessonPlainTextItem;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.model.view.LessonSectionItem;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.dao.SyncRecordDao;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.syrarel.umooctea.util.ApplicationUtil;
import com.syrarel.umooctea.util.JsonUtil;
import com.syrarel.umooctea.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseLoader extends BaseLoader {

    /**
     * Request codes 1 to 3 here and the delete codes 4 and 5 below must stay distinct, because
     * every handler compares mCourseLoaderRequestType against them with plain equality and takes
     * the first matching branch.
     */
    private static final int COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST = 1;
    private static final int COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST = 2;
    private static final int COURSE_LOADER_REQUEST_TYPE_COURSESTRUCT_REQUEST = 3;
    private static final String COURSE_TIMESTAMP_REQUEST_FORMAT = "%s/course/mycourses/timestamp/%s";
    /**
     * Per-user ACache key for the saved course list; storeData and restoreData fill %s with
     * mUserId, so setUserId must run before either, or the key is formatted with "null".
     */
    private final String COURSE_LIST_STORE_KEY_FORMAT = "COURSE_LIST_STORE_%s";
    private static final String COURSE_COURSES_REQUEST_FORMAT = "%s/course/mycourses/%s";
    private final String DELETE_NOTES_REQUEST_FORMAT = "%s/study/notesdelete";
    private final String DELETE_BOOKMARKS_REQUEST_FORMAT = "%s/study/bookmarksdelete";
    /**
     * The delete codes are plain instance fields but are compared exactly like the constants
     * above, so their values must not collide with 1 to 3.
     */
    private int DELETE_NOTES_REQUEST_TYPE = 4;
    private int DELETE_BOOKMARKS_REQUEST_TYPE = 5;

    /**
     * Type of the most recent request; each request method overwrites it, and the response,
     * success and fail handlers read it afterwards to pick their branch.
     */
    private int mCourseLoaderRequestType;
    /**
     * Timestamp parsed from the last timestamp response; null means none was parsed, which
     * handleSucceed turns into a fail callback.
     */
    private String mTimestamp;
    private String mUserId;

    /**
     * Course whose structure was last requested; parseCourse replaces its Course, counts pages on
     * it and sets its lesson folders, and handleSucceed hands it to the callback.
     */
    private StoreCourse mStoreCourse;

    /**
     * Merged course list shared with callers; updateData locks on this list and refills it in
     * place, so references handed out earlier see the new contents.
     */
    public ArrayList<StoreCourse> mMyStoreCourses;

    private CourseLoaderCallback mCourseLoaderCallback;

    /**
     * Each succeed/fail pair matches one request type, except that both delete types share the
     * last pair.
     */
    public interface CourseLoaderCallback {

        public void onCoursesListTimestampRequestSucceed(String timestamp);

        public void onCoursesListTimestampRequestFail(String response);

        public void onCoursesListRequestSucceed(ArrayList<StoreCourse> course);

        public void onCoursesListRequestFail(String message);

        public void onCourseStructRequestSucceed(StoreCourse course);

        public void onCourseStructRequestFail();

        public void onDeleteNoteOrBookMarkSuccessed();

        public void onDeleteNoteOrBookMarkFailed();

    }

    public CourseLoader(Context context) {
        super(context);
    }

    /**
     * With no callback set, every handler below skips reporting silently, though responses are
     * still parsed and cached.
     */
    public void setCourseLoaderCallback(CourseLoaderCallback callback) {
        this.mCourseLoaderCallback = callback;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Clearing mTimestamp first makes a response without a usable timestamp come out as
     * onCoursesListTimestampRequestFail, instead of repeating an earlier value; classID is fixed
     * at -1.
     */
    public void requestTimestamp() {
        mTimestamp = null;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST;
        // The account's user ID and token are read at each call, independent of mUserId, which
        // only keys the course list cache.
        UserInfo user = ManagerFactory.managerFactory().accountManager().getAccount();
        setUrl(SERVICE_HOST + "/courses/getTimeStamp?operation=getTimeStamp&userID=" + user.getUserID() + "&classID=-1");
        setToken(user.getToken());
        executeGet();
    }

    /**
     * Sends the array's JSON text as the POST body; handleResponse has no branch for this type, so
     * any response that reaches it counts as success.
     */
    public void deleteNotes(JSONArray notesForDeleteArray) {
        mCourseLoaderRequestType = DELETE_NOTES_REQUEST_TYPE;
        setUrl(String.format(DELETE_NOTES_REQUEST_FORMAT, SERVICE_HOST));
        String postBody = notesForDeleteArray.toString();
        executePost(postBody);
    }

    /**
     * Same as deleteNotes, except that handleResponse fails the request when the body is empty or
     * its "result" field equals "error".
     */
    public void deleteBookMarks(JSONArray marksForDeleteArray) {
        mCourseLoaderRequestType = DELETE_BOOKMARKS_REQUEST_TYPE;
        setUrl(String.format(DELETE_BOOKMARKS_REQUEST_FORMAT, SERVICE_HOST));
        String postBody = marksForDeleteArray.toString();
        executePost(postBody);
    }


    /**
     * Asks for the account's full course list; the response goes through
     * parseMyCoursesDownloadsData and updateData before onCoursesListRequestSucceed receives
     * mMyStoreCourses.
     */
    public void requestCourses() {
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST;
        UserInfo user = ManagerFactory.managerFactory().accountManager().getAccount();
        String classID = "-1";
        setUrl(SERVICE_HOST + "/courses/getCourse?operation=getCourse&userID=" + user.getUserID() + "&classID="
                + classID);
        setToken(user.getToken());
        executeGet();
    }

    /**
     * Keeps storeCourse for parseCourse and prepares a hidden ".course_" + id folder under the
     * space directory. Its absolute path is written into the course's download field before the
     * request, so parseCourse can create each lesson folder beneath it.
     */
    public void requestCourseStruct(StoreCourse storeCourse) {
        this.mStoreCourse = storeCourse;
        mCourseLoaderRequestType = COURSE_LOADER_REQUEST_TYPE_COURSESTRUCT_REQUEST;
        UserInfo user = ManagerFactory.managerFactory().accountManager().getAccount();
        setToken(user.getToken());
        File file = new File(ApplicationUtil.getSpaceDirectory(mContext) + "/.course_" + storeCourse.getId());
        if (!file.exists()) {
            file.mkdir();
        }
        String classID = "-1";
        storeCourse.setDownload(file.getAbsolutePath());
        String userID = "" + user.getUserID();
        String requestUrl = String.format("%s/courses/coursestruct?classID=%s&userID=%s&courseID=%s&inUCC=%s",
                SERVICE_HOST, classID, userID, storeCourse.getId(), storeCourse.getInUCC());
        setUrl(requestUrl);
        executeGet();
    }

    /**
     * Returns true only when the body is accepted for the current request type; any exception,
     * such as malformed JSON or a course ID that is not numeric in parseCourse, is caught here and
     * yields false.
     */
    @Override
    public boolean handleResponse(String repsonse) {
        boolean success = false;
        try {
            if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
                if (!StringUtil.valid(repsonse))
                    return success;
                try {
                    // The inner catch turns a malformed timestamp body into a failure, and a blank
                    // "timestamp" value resets mTimestamp to null so handleSucceed reports
                    // failure.
                    mTimestamp = JsonUtil.getString(new JSONObject(repsonse), "timestamp");
                    if (!StringUtil.valid(mTimestamp)) {
                        mTimestamp = null;
                        return success;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return success;
                }
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
                // A body that is not a JSON array throws here, and the outer catch returns false
                // with mMyStoreCourses left as it was.
                JSONArray array = new JSONArray(repsonse);
                ArrayList<StoreCourse> storeCourses = parseMyCoursesDownloadsData(array);
                updateData(storeCourses);
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSESTRUCT_REQUEST) {
                if (!StringUtil.valid(repsonse))
                    return success;
                parseCourse(repsonse);
            } else if (mCourseLoaderRequestType == DELETE_BOOKMARKS_REQUEST_TYPE) {
                if (!StringUtil.valid(repsonse) || JsonUtil.getString(new JSONObject(repsonse), "result").equals("error"))
                    return success;
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Builds one StoreCourse per array element, with its index set to its position in the server
     * array; merging with cached data happens later in updateData.
     */
    ArrayList<StoreCourse> parseMyCoursesDownloadsData(JSONArray coursesData) throws JSONException {
        ArrayList<StoreCourse> storeCourses = new ArrayList<StoreCourse>();
        for (int courseIndex = 0; courseIndex < coursesData.length(); courseIndex++) {
            JSONObject courseData = coursesData.getJSONObject(courseIndex);
            String courseCode = JsonUtil.getString(courseData, "code");
            String courseDescription = JsonUtil.getString(courseData, "description");
            String courseId = JsonUtil.getString(courseData, "id");
            float coursePrice = JsonUtil.getFloat(courseData, "price");
            String courseTitle = JsonUtil.getString(courseData, "title");
            String courseLink = JsonUtil.getString(courseData, "link");
            String courseCover = JsonUtil.getString(courseData, "cover");
            String courseLimit = JsonUtil.getString(courseData, "limit");
            String structModifyDate = JsonUtil.getString(courseData, "structModifyDate");
            int inUCC = JsonUtil.getInt(courseData, "inUCC");
            StoreCourse storeCourse = new StoreCourse();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date courseLimitDate = null;
            // A missing or unparsable limit becomes today plus 30 days; Calendar is lenient by
            // default and rolls over month ends, so on January 20 setting DATE to 50 gives
            // February 19.
            if (!StringUtil.valid(courseLimit)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 30);
                courseLimitDate = calendar.getTime();
            } else {
                try {
                    courseLimitDate = dateFormat.parse(courseLimit);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 30);
                    courseLimitDate = calendar.getTime();
                }

            }

            // The server description fills the introduction, and the objective is always left
            // empty.
            String courseIntroduction = courseDescription;
            String courseObjective = "";
            storeCourse.setCourseType(JsonUtil.getInt(courseData, "courseType"));
            storeCourse.setInUCC(inUCC);
            storeCourse.setIndex(courseIndex);
            storeCourse.setId(courseId);
            storeCourse.setTitle(courseTitle);
            storeCourse.setCode(courseCode);
            storeCourse.setIntroduction(courseIntroduction);
            storeCourse.setObjective(courseObjective);
            storeCourse.setLink(courseLink);
            storeCourse.setPrice(coursePrice);
            storeCourse.setCover(courseCover);
            storeCourse.setStructModifyDate(structModifyDate);
            if (courseLimitDate != null)
                storeCourse.setLimit(courseLimitDate);
            // An empty link marks the course as locked; any other link makes it ready for
            // download.
            if (courseLink.equals("")) {
                storeCourse.setStatus(StoreCourse.COURSE_STATUS_LOCKING);
            } else {
                storeCourse.setStatus(StoreCourse.COURSE_STATUS_READY_FOR_DOWNLOAD);
            }
            // Download and extract paths start empty; requestCourseStruct fills in the download
            // path later.
            storeCourse.setDownload("");
            storeCourse.setExtract("");
            storeCourses.add(storeCourse);
        }
        return storeCourses;
    }

    /**
     * The struct and delete branches report success unconditionally, while the timestamp and list
     * branches first check that a value was actually produced.
     */
    @Override
    public void handleSucceed() {
        if (mCourseLoaderCallback != null) {
            if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
                if (mTimestamp != null) {
                    mCourseLoaderCallback.onCoursesListTimestampRequestSucceed(mTimestamp);
                } else {
                    mCourseLoaderCallback.onCoursesListTimestampRequestFail(null);
                }
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
                if (mMyStoreCourses != null) {
                    mCourseLoaderCallback.onCoursesListRequestSucceed(mMyStoreCourses);
                } else {
                    mCourseLoaderCallback.onCoursesListRequestFail(null);
                }
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSESTRUCT_REQUEST) {
                mCourseLoaderCallback.onCourseStructRequestSucceed(mStoreCourse);
            } else if (mCourseLoaderRequestType == DELETE_BOOKMARKS_REQUEST_TYPE ||
                    mCourseLoaderRequestType == DELETE_NOTES_REQUEST_TYPE) {
                mCourseLoaderCallback.onDeleteNoteOrBookMarkSuccessed();
            }
        }
    }

    @Override
    public void handleCancel() {

    }

    /**
     * Maps each request type to its fail callback; list and timestamp failures pass null as the
     * message.
     */
    @Override
    public void handleFail() {
        if (mCourseLoaderCallback != null) {
            if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_TIMESTAMP_REQUEST) {
                mCourseLoaderCallback.onCoursesListTimestampRequestFail(null);
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSES_REQUEST) {
                mCourseLoaderCallback.onCoursesListRequestFail(null);
            } else if (mCourseLoaderRequestType == COURSE_LOADER_REQUEST_TYPE_COURSESTRUCT_REQUEST) {
                mCourseLoaderCallback.onCourseStructRequestFail();
            } else if (mCourseLoaderRequestType == DELETE_BOOKMARKS_REQUEST_TYPE ||
                    mCourseLoaderRequestType == DELETE_NOTES_REQUEST_TYPE) {
                mCourseLoaderCallback.onDeleteNoteOrBookMarkFailed();
            }
        }
    }

    /**
     * Only the timestamp is cleared; the course list and the current course are kept.
     */
    @Override
    public void handleDestroy() {
        mTimestamp = null;
    }

    /**
     * Merges a fresh server list into the cached list, first restoring the cache from ACache when
     * nothing is in memory; if still nothing is cached, the server list is adopted as is.
     */
    private void updateData(ArrayList<StoreCourse> storeCourses) {
        if (mMyStoreCourses == null)
            restoreData();
        if (mMyStoreCourses != null) {
            synchronized (mMyStoreCourses) {
                ArrayList<StoreCourse> copyCourseList = new ArrayList<StoreCourse>();
                // The result follows server order, matching courses by id, and cached courses
                // absent from the server list are dropped: cached [A, B] with server [C, A] gives
                // [C, merged A], and B is removed.
                for (int i = 0; i < storeCourses.size(); i++) {
                    boolean isNewCourse = true;
                    StoreCourse storeCourse = storeCourses.get(i);
                    String id = storeCourse.getId();
                    for (int j = 0; j < mMyStoreCourses.size(); j++) {
                        StoreCourse cacheStoreCourse = mMyStoreCourses.get(j);
                        String cachedId = cacheStoreCourse.getId();
                        if (!id.equals(cachedId))
                            continue;
                        // The cached object is kept, along with its download paths and parsed
                        // Course, and only the listed fields are copied onto it; code and price
                        // keep their cached values.
                        cacheStoreCourse.setCover(storeCourse.getCover());
                        cacheStoreCourse.setTitle(storeCourse.getTitle());
                        cacheStoreCourse.setLink(storeCourse.getLink());
                        cacheStoreCourse.setIntroduction(storeCourse.getIntroduction());
                        cacheStoreCourse.setObjective(storeCourse.getObjective());
                        cacheStoreCourse.setLimit(storeCourse.getLimit());
                        cacheStoreCourse.setCourseType(storeCourse.getCourseType());
                        cacheStoreCourse.setInUCC(storeCourse.getInUCC());
                        cacheStoreCourse.setIndex(storeCourse.getIndex());
                        // A cached READY_FOR_DOWNLOAD status is left alone, and LOCKING takes the
                        // server status. Any other status becomes UPDATE when the structure date
                        // strings differ; they are compared only for equality, so any change
                        // counts, even one to an earlier date.
                        if (!(cacheStoreCourse.getStatus() == StoreCourse.COURSE_STATUS_READY_FOR_DOWNLOAD)) {
                            if (cacheStoreCourse.getStatus() == StoreCourse.COURSE_STATUS_LOCKING) {
                                cacheStoreCourse.setStatus(storeCourse.getStatus());
                            } else if (!cacheStoreCourse.getStructModifyDate().equals(
                                    storeCourse.getStructModifyDate())) {
                                cacheStoreCourse.setStatus(StoreCourse.COURSE_STATUS_UPDATE);
                            }
                        }
                        // The date is overwritten only after the comparison above; copying it
                        // earlier would hide every structure change.
                        cacheStoreCourse.setStructModifyDate(storeCourse.getStructModifyDate());
                        copyCourseList.add(cacheStoreCourse);
                        isNewCourse = false;
                        break;
                    }
                    if (isNewCourse)
                        copyCourseList.add(storeCourse);
                }
                // Clearing and refilling keeps the same list object, so every holder of
                // mMyStoreCourses sees the merged result.
                mMyStoreCourses.clear();
                mMyStoreCourses.addAll(copyCourseList);
            }
        } else {
            mMyStoreCourses = storeCourses;
        }
        // Saving after every merge keeps ACache in step with memory, including the case where the
        // server list was adopted directly.
        storeData();
    }

    /**
     * The old entry is removed before writing; a failed write is reported to MobclickAgent and
     * swallowed, which can leave no saved list for this user.
     */
    @Override
    synchronized public void storeData() {
        ACache.get(mContext).remove(String.format(COURSE_LIST_STORE_KEY_FORMAT, mUserId));
        try {
            ACache.get(mContext).put(String.format(COURSE_LIST_STORE_KEY_FORMAT, mUserId), mMyStoreCourses);
        } catch (Exception e) {
            MobclickAgent.reportError(mContext, e);
        }
    }

    /**
     * Overwrites mMyStoreCourses with the cached object for mUserId; the unchecked cast assumes
     * storeData wrote that entry.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void restoreData() {
        mMyStoreCourses = (ArrayList<StoreCourse>) ACache.get(mContext).getAsObject(
                String.format(COURSE_LIST_STORE_KEY_FORMAT, mUserId));
    }

    /**
     * Parses the structure array into a fresh Course for mStoreCourse, going from lessons to
     * sections to pages to items and counting pages on the course, lesson and section as it goes.
     */
    private void parseCourse(String response) throws JSONException {
        // Taken before setCourse replaces it, so lesson resource maps can be carried over by
        // lesson id.
        Course previousCourse = mStoreCourse.getCourse();
        JSONArray courseJsonArray = new JSONArray(response);
        if (courseJsonArray != null) {
            // Records are read before parsing; the course ID must parse as an Integer after
            // trimming, or NumberFormatException aborts the whole parse.
            List<StudyRecord> studyRecords = StudyRecordDao.getInstance(mContext).getStudyRecordsByCourseID(
                    Integer.valueOf(mStoreCourse.getId().trim()));
            List<StudyRecord> syncRecords = SyncRecordDao.getInstance(mContext).findByCourseID(
                    Integer.valueOf(mStoreCourse.getId().trim()));
            Course _course = new Course();
            mStoreCourse.setCourse(_course);
            _course.setId(mStoreCourse.getId());
            _course.setLessons(new ArrayList<>());
            // Starts empty, because getZxingMap clears it, so pages missing from the new structure
            // drop out of the map.
            HashMap<String, String> zxingMap = getZxingMap(mStoreCourse.getId());
            if (courseJsonArray != null) {
                for (int i = 0; i < courseJsonArray.length(); i++) {
                    JSONObject _lessonJsonObj = courseJsonArray.getJSONObject(i);
                    Lesson _lesson = new Lesson();
                    _course.getLessons().add(_lesson);
                    _lesson.setIndex(i);
                    // Lesson folders are numbered from 1 with two digits: index 0 gives
                    // "lesson-01" and index 11 gives "lesson-12".
                    String lessonPath = String.format("%s/lesson-%02d", mStoreCourse.getDownload(), i + 1);
                    File file = new File(lessonPath);
                    if (!file.exists())
                        file.mkdir();
                    _lesson.setExtract(lessonPath);
                    _lesson.setId(JsonUtil.getString(_lessonJsonObj, "id"));
                    _lesson.setTitle(JsonUtil.getString(_lessonJsonObj, "title"));
                    _lesson.setLessonStatus(JsonUtil.getInt(_lessonJsonObj, "status"));
                    _lesson.setResourceDownloadLink(JsonUtil.getString(_lessonJsonObj, "resourceDownloadLink"));
                    _lesson.setExpireDate(JsonUtil.getDate(_lessonJsonObj, "expireDate"));
                    _lesson.setSections(new ArrayList<>());
                    // Every parsed lesson starts as not downloaded, whatever its earlier state.
                    _lesson.setStatus(Lesson.DOWNLOAD_NO);
                    // Matching by lesson id keeps the known resource entries of an existing
                    // lesson; a lesson with a new id gets an empty map.
                    if (previousCourse != null && previousCourse.getLessons() != null) {
                        for (int j = 0; j < previousCourse.getLessons().size(); j++) {
                            if (previousCourse.getLessons().get(j).getId().equals(_lesson.getId())) {
                                _lesson.setLessonResourceMap(previousCourse.getLessons().get(j)
                                        .getLessonResourceMap());
                                break;
                            }
                        }
                    }
                    if (_lesson.getLessonResourceMap() == null)
                        _lesson.setLessonResourceMap(new HashMap<>());
                    JSONArray sections = _lessonJsonObj.has("sections") ? _lessonJsonObj
                            .getJSONArray("sections") : null;

                    LessonSection _section = null;
                    if (sections != null) {
                        for (int j = 0; j < sections.length(); j++) {
                            JSONObject _sectionObj = sections.getJSONObject(j);
                            // Entries whose id is present but JSON null are skipped, yet indexes
                            // still come from the loop counter, so for sections [null id, s] the
                            // section s gets index 1; pages and items below behave the same.
                            if (_sectionObj.has("id") && _sectionObj.isNull("id"))
                                continue;
                            _section = new LessonSection();
                            _lesson.getSections().add(_section);
                            _section.setTitle(JsonUtil.getString(_sectionObj, "title"));
                            _section.setIndex(j);
                            _section.setId(JsonUtil.getInt(_sectionObj, "id"));
                            _section.setPages(new ArrayList<>());
                            JSONArray pages = _sectionObj.has("pages") ? _sectionObj.getJSONArray("pages") : null;
                            LessonSection _page = null;
                            if (pages != null) {
                                for (int k = 0; k < pages.length(); k++) {
                                    JSONObject pageObj = pages.getJSONObject(k);
                                    if (pageObj.has("id") && pageObj.isNull("id"))
                                        continue;
                                    // Only pages that are kept are counted, on all three levels at
                                    // once.
                                    mStoreCourse.addPageSize();
                                    _lesson.addPageSize();
                                    _section.addPageSize();
                                    _page = new LessonSection();
                                    _section.getPages().add(_page);
                                    _page.setIndex(k);
                                    _page.setId(JsonUtil.getInt(pageObj, "id"));
                                    _page.setTitle(JsonUtil.getString(pageObj, "title"));
                                    _page.setItems(new ArrayList<>());
                                    JSONArray itemsArray = pageObj.has("items") ? pageObj.getJSONArray("items") : null;
                                    LessonSectionItem _item = null;
                                    if (itemsArray != null) {
                                        for (int l = 0; l < itemsArray.length(); l++) {
                                            JSONObject itemJson = itemsArray.getJSONObject(l);
                                            // Items with a null type or id are skipped; unknown
                                            // types reach default and are skipped too, before any
                                            // id or index is set.
                                            if ((itemJson.has("type") && itemJson.isNull("type"))
                                                    || (itemJson.has("id") && itemJson.isNull("id")))
                                                continue;
                                            int type = JsonUtil.getInt(itemJson, "type");
                                            int itemID = JsonUtil.getInt(itemJson, "id");
                                            String content = JsonUtil.getString(itemJson, "content");
                                            switch (type) {
                                                // Types 1 and 2 both become plain text items.
                                                case 1:
                                                case 2:
                                                    _item = new LessonPlainTextItem();
                                                    ((LessonPlainTextItem) _item).setText(content);
                                                    break;
                                                case 3:
                                                    _item = new LessonImageItem();
                                                    ((LessonImageItem) _item).setImage(content);
                                                    // Each new resource URL is registered with a null
                                                    // value; existing entries, possibly carried over
                                                    // from the previous course, are kept.
                                                    if (!_lesson.getLessonResourceMap().containsKey(content))
                                                        _lesson.getLessonResourceMap().put(content, null);
                                                    // The page type keeps the strongest media: practice
                                                    // 6 beats video 4 and audio 5, which beat image 3.
                                                    // Between video and audio the later item wins, so
                                                    // items [image, video, audio] leave type 5, while
                                                    // [video, image] leaves 4.
                                                    if (_page.getType() != 6
                                                            && _page.getType() != 4
                                                            && _page.getType() != 5)
                                                        _page.setType(3);
                                                    break;
                                                case 4:
                                                    _item = new LessonLEIVideoItem();
                                                    ((LessonLEIVideoItem) _item).setVideo(content);
                                                    if (!_lesson.getLessonResourceMap().containsKey(content))
                                                        _lesson.getLessonResourceMap().put(content, null);
                                                    if (_page.getType() != 6)
                                                        _page.setType(4);
                                                    break;
                                                case 5:
                                                    _item = new LessonLEIAudioItem();
                                                    ((LessonLEIAudioItem) _item).setAudio(content);
                                                    if (!_lesson.getLessonResourceMap().containsKey(content))
                                                        _lesson.getLessonResourceMap().put(content, null);
                                                    if (_page.getType() != 6)
                                                        _page.setType(5);
                                                    break;
                                                case 6:
                                                    // A practice item flags both its section and its
                                                    // page as practice.
                                                    _section.setIsPracticeSection(true);
                                                    _page.setIsPracticeSection(true);
                                                    _item = new LessonLEIPracticeItem();
                                                    ArrayList<Question> questions = new ArrayList<Question>();
                                                    JSONArray questionsArray = itemJson.has("questions") ? itemJson
                                                            .getJSONArray("questions") : null;

                                                    if (questionsArray != null) {
                                                        // The count is the number of top-level questions,
                                                        // but only entries in each "subquestionlist" become
                                                        // Question objects: two questions with three
                                                        // sub-questions each give count 2 and six Questions,
                                                        // and a question without that list adds none.
                                                        _section.setPracticeCount(questionsArray.length());
                                                        for (int m = 0; m < questionsArray.length(); m++) {
                                                            JSONObject questionObj = questionsArray.getJSONObject(m);
                                                            if (questionObj.has("subquestionlist")) {
                                                                JSONArray _subQuestionListJsonArray = questionObj
                                                                        .getJSONArray("subquestionlist");
                                                                for (int n = 0; n < _subQuestionListJsonArray.length(); n++) {
                                                                    JSONObject _subQuestionJsonObj = _subQuestionListJsonArray
                                                                            .getJSONObject(n);
                                                                    Question subQuestion = new Question();
                                                                    subQuestion.setQuestionID(JsonUtil.getInt(
                                                                            _subQuestionJsonObj, "questionid"));
                                                                    subQuestion.setContent(JsonUtil.getString(
                                                                            _subQuestionJsonObj, "question"));
                                                                    subQuestion.setScore(JsonUtil.getInt(
                                                                            _subQuestionJsonObj, "score"));
                                                                    subQuestion.setAnswerJiex(JsonUtil.getString(
                                                                            _subQuestionJsonObj, "analysis"));
                                                                    subQuestion.setType(JsonUtil.getInt(
                                                                            _subQuestionJsonObj, "type"));
                                                                    subQuestion.setItems(new ArrayList<>());
                                                                    subQuestion.setRightAnswer(JsonUtil.getString(
                                                                            _subQuestionJsonObj, "answers"));
                                                                    JSONArray subOptions = _subQuestionJsonObj
                                                                            .has("options") ? _subQuestionJsonObj
                                                                            .getJSONArray("options") : null;
                                                                    if (subOptions != null) {
                                                                        // Each option becomes a QuestionItem holding its
                                                                        // text and its position in the options array.
                                                                        for (int n1 = 0; n1 < subOptions.length(); n1++) {
                                                                            subQuestion.getItems().add(
                                                                                    new QuestionItem(subOptions
                                                                                            .getString(n1), n1));
                                                                        }
                                                                    }
                                                                    questions.add(subQuestion);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    ((LessonLEIPracticeItem) _item).setTskQuestions(questions);
                                                    // Practice always sets page type 6, overriding any
                                                    // media type set before it on this page.
                                                    _page.setType(6);
                                                    break;
                                                case 8:
                                                    _item = new LessonHtmlItem();
                                                    ((LessonHtmlItem) _item).setHtmlUrl(content);
                                                    break;
                                                case 9:
                                                    _item = new LessonFlashItem();
                                                    ((LessonFlashItem) _item).setFlashUrl(content);
                                                    break;
                                                default:
                                                    continue;
                                            }
                                            _item.setId(itemID);
                                            _item.setIndex(l);
                                            _page.getItems().add(_item);
                                        }
                                    }
                                    // Maps the page key to a "course-lesson-section-page" index
                                    // string; course "12", lesson 0, section 2, page 1 gives
                                    // "12-0-2-1".
                                    String _idKey = ApplicationUtil.getPageErWeiMaKey(mStoreCourse.getId(), ""
                                            + _page.getId());
                                    String _indexValue = String.format("%s-%s-%s-%s", mStoreCourse.getId(),
                                            _lesson.getIndex(), _section.getIndex(), _page.getIndex());
                                    zxingMap.put(_idKey, _indexValue);
                                }
                            }
                        }
                    }
                }
            }
            // The map is stored before updateRecord runs, because updateRecord reads it back from
            // ACache to decide which records still match a page.
            storeZxingMap(mStoreCourse.getId(), zxingMap);
            updateRecord(_course, studyRecords, syncRecords);
        }
    }

    /**
     * Deletes study and sync records whose page key is missing from the stored map for this
     * account and course; if no map is stored, every record is treated as missing and deleted.
     */
    @SuppressWarnings("unchecked")
    private void updateRecord(Course course, List<StudyRecord> studyRecords, List<StudyRecord> syncRecords) {
        // Read the stored page map as is; getZxingMap() hands back an emptied map
        HashMap<String, String> pages = (HashMap<String, String>) ACache.get(mContext).getAsObject(
                String.format("zxing_userID=%d_courseID=%s", ManagerFactory.managerFactory().accountManager()
                        .getUserId(), course.getId()));
        if (pages == null)
            pages = new HashMap<String, String>();
        if (studyRecords != null) {
            List<StudyRecord> delStudyRecords = new ArrayList<StudyRecord>();
            for (StudyRecord record : studyRecords) {
                if (!pages.containsKey(ApplicationUtil.getPageErWeiMaKey(course.getId(), "" + record.getPageID()))) {
                    delStudyRecords.add(record);
                }
            }
            if (delStudyRecords.size() > 0)
                StudyRecordDao.getInstance(mContext).delStudyRecords(delStudyRecords);
        }
        // Sync records follow the same rule but are removed through deleteSyncSuccessedRecords.
        if (syncRecords != null) {
            List<StudyRecord> delStudyRecords = new ArrayList<StudyRecord>();
            for (StudyRecord record : syncRecords) {
                if (!pages.containsKey(ApplicationUtil.getPageErWeiMaKey(course.getId(), "" + record.getPageID()))) {
                    delStudyRecords.add(record);
                }
            }
            if (delStudyRecords.size() > 0)
                SyncRecordDao.getInstance(mContext).deleteSyncSuccessedRecords(delStudyRecords);
        }
    }

    /**
     * Always returns an empty map, either a new one when nothing is cached or the cached one
     * cleared. The key uses the account manager's user ID formatted with %d, not mUserId.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, String> getZxingMap(String courseID) {
        HashMap<String, String> mErWeiMaMap = (HashMap<String, String>) ACache.get(mContext).getAsObject(
                String.format("zxing_userID=%d_courseID=%s", ManagerFactory.managerFactory().accountManager()
                        .getUserId(), courseID));
        if (mErWeiMaMap == null)
            mErWeiMaMap = new HashMap<String, String>();
        else
            mErWeiMaMap.clear();
        return mErWeiMaMap;
    }

    /**
     * Replaces the stored page map under the same key format that getZxingMap and updateRecord
     * read.
     */
    public void storeZxingMap(String courseID, HashMap<String, String> value) {
        String key = String.format("zxing_userID=%d_courseID=%s", ManagerFactory.managerFactory().accountManager()
                .getUserId(), courseID);
        ACache.get(mContext).remove(key);
        ACache.get(mContext).put(key, value);
    }

}
