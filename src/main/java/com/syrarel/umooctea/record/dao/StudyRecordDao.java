/*
 * Stores per-page study records for the signed-in account in a per-user SQLite database through
 * xUtils DbUtils, and answers progress queries at course, lesson, section and page level.
 * getInstance keeps one shared instance and rebuilds it when the current account's user ID differs
 * from the cached one. Records come either from local study (saveOrUpdateStudyRecord with
 * fromServer false, reached through updateRecord) or from the server (saveOrUpdateStudyRecords),
 * where they are merged with the stored row and with pending rows held by SyncRecordDao. Each row
 * holds page columns (studyTime, score, complete) plus section columns repeated on every page row
 * of its section. Some queries sum the page columns, while others take the max of the section
 * columns per section before summing.
 */
package com.syrarel.umooctea.record.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.record.model.LearnProgress;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays") public class StudyRecordDao {
    /**
     * Handle to the opened study-record database; every read and write in this class goes through
     * it.
     */
    private DbUtils mDbutils;
    /**
     * Kept for SyncRecordDao.getInstance during server merges and for MobclickAgent error reports.
     */
    private Context mContext;

    /**
     * The account check runs on every call, so a switch to another user is picked up here without
     * calling destroy first: the cached instance is dropped and a new one opens that user's
     * database.
     */
    public static synchronized StudyRecordDao getInstance(Context context) {
        UserInfo _account = ManagerFactory.managerFactory().accountManager().getAccount();
        if (mAccount == null || mAccount.getUserID() != _account.getUserID()) {
            // mAccount has to be set before the constructor runs, because the private constructor
            // reads the login name from it to name the database file.
            mAccount = _account;
            mStudyRecordDao = null;
        }
        if (mStudyRecordDao == null) {
            mStudyRecordDao = new StudyRecordDao(context);
        }
        return mStudyRecordDao;
    }

    /**
     * Account whose database the cached instance has open; compared by user ID in getInstance.
     */
    private static UserInfo mAccount;
    /**
     * Shared instance handed out by getInstance; cleared on account change or by destroy.
     */
    private static StudyRecordDao mStudyRecordDao;

    /**
     * Clears only the cached instance and keeps mAccount, so the next getInstance for the same
     * user builds a fresh instance over the same database file.
     */
    public static void destroy() {
        mStudyRecordDao = null;
    }

    /**
     * Opens a database in the application base directory under ".dbs", with a file name of the
     * login name followed by "_studyrecord_db". If table creation fails, the error is only printed
     * and the instance is still built, so later queries raise DbException, which most methods here
     * catch.
     */
    private StudyRecordDao(Context context) {
        this.mContext = context;
        String dbName = mAccount.getLoginName();
        String userDir = LEIApplication.getInstance().getBaseDir();
        mDbutils = DbUtils.create(context, userDir + "/.dbs", dbName + "_studyrecord_db");
        try {
            mDbutils.createTableIfNotExist(StudyRecord.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a database picked by the given name under external storage instead of by the cached
     * account, and is not registered as the shared instance. For example, dbName "abc" gives the
     * directory .../syrarel/leistu/abc/.dbs and the file abc_studyrecord_db.
     */
    public StudyRecordDao(Context context, String dbName) {
        this.mContext = context;
        String userDir =
        Environment.getExternalStorageDirectory().toString() + "/syrarel/leistu/" + dbName;
        mDbutils = DbUtils.create(context, userDir + "/.dbs", dbName + "_studyrecord_db");
        try {
            mDbutils.createTableIfNotExist(StudyRecord.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Server batch path: each record is merged on its own, and a DbException on one record is
     * printed while the loop goes on with the next.
     */
    public void saveOrUpdateStudyRecords(List<StudyRecord> records) {
        for (final StudyRecord studyRecord : records) {
            try {
                saveOrUpdateStudyRecord(studyRecord, true);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存学习记录
     *
     * @param studyRecord
     * @throws DbException
     */
    public void saveOrUpdateStudyRecord(StudyRecord studyRecord, boolean fromServer)
    throws DbException {
        // A null record is ignored and nothing is written.
        if (studyRecord == null)
            return;
        int courseID = studyRecord.getCourseID();
        int lessonID = studyRecord.getLessonID();
        int sectionID = studyRecord.getSectionID();
        int pageID = studyRecord.getPageID();
        // The four IDs together identify one page row; both the local and the server paths match
        // on this key.
        WhereBuilder whereBuilder = WhereBuilder.b("courseID", "=", courseID)
        .and("lessonID", "=", lessonID).and("sectionID", "=", sectionID).and("pageID", "=", pageID);
        // Local path: the record overwrites its page row, or is inserted when no row matches, and
        // its section values are then copied to every row of the section.
        if (!fromServer) {
            if (mDbutils.count(Selector.from(StudyRecord.class).where(whereBuilder)) > 0) {
                // Only the listed columns are written, so the key columns of the matching row keep
                // their values.
                mDbutils.update(studyRecord, whereBuilder, "studyTime", "score" ,"complete", "record",
                                "answerRecord",
                                "sectionScore", "sectionComplete", "sectionStudyTime","videoRecord");
            } else {
                mDbutils.save(studyRecord);
            }
            // The filter is narrowed to the section so the next statement rewrites the section
            // columns on every page row of that section. This keeps the repeated values equal for
            // the max()-based queries. For example, saving page 2 with sectionScore 90 sets 90 on
            // pages 1, 2 and 3.
            whereBuilder = WhereBuilder.b("courseID", "=", courseID).and("lessonID", "=", lessonID)
            .and("sectionID", "=", sectionID);
            // This raw SQL names the table directly instead of going through the StudyRecord
            // mapping, so it and the aggregate queries below depend on that table name.
            mDbutils.execNonQuery("update s_studyrecord_tab set sectionScore = " +
                                          studyRecord.getSectionScore() + " , sectionComplete = " +
                                          studyRecord.getSectionComplete() + " , sectionStudyTime = " +
                                          studyRecord.getSectionStudyTime() + " where " + whereBuilder.toString());
        } else {
            // Server path: the stored row, if any, is the base that the server values are merged
            // into.
            StudyRecord dbStudyRecord =
            mDbutils.findFirst(Selector.from(StudyRecord.class).where(whereBuilder));
            // With no stored row there is nothing to merge, and the server record is saved as
            // given.
            if (dbStudyRecord == null) {
                mDbutils.save(studyRecord);
            } else {
                // Stays null unless the server reports more time, so the pending sync row is only
                // touched when a merge happens.
                StudyRecord syncRecord = null;
                int studyTime = dbStudyRecord.getStudyTime();
                int score = dbStudyRecord.getScore();
                int complete = dbStudyRecord.getComplete();
                int sectionScore = dbStudyRecord.getSectionScore();
                int sectionStudyTime = dbStudyRecord.getSectionStudyTime();
                int sectionComplete = dbStudyRecord.getSectionComplete();
                String answerRecord = dbStudyRecord.getAnswerRecord();
                boolean _update = false;
                // Server data is merged only when it reports more study time at page or section
                // level. Otherwise the stored row is kept unchanged, so an older server copy
                // cannot roll local progress back. Each time takes the server value only where it
                // is higher.
                if (studyRecord.getStudyTime() > studyTime ||
                    studyRecord.getSectionStudyTime() > sectionStudyTime) {
                    _update = true;
                    // This flag is taken before studyTime is replaced by the max, so pending time
                    // is added only when the page time itself came from the server. For example,
                    // stored 50, server 40 and a higher server section time leaves studyTime at 50
                    // with nothing added.
                    boolean serverStudyTime = studyRecord.getStudyTime() > studyTime;
                    studyTime = Math.max(studyTime, studyRecord.getStudyTime());
                    sectionStudyTime = Math.max(sectionStudyTime, studyRecord.getSectionStudyTime());
                    // Study time still waiting in the sync table is added to a taken server value,
                    // so locally recorded time that has not been uploaded is not lost. For example,
                    // with stored 30, server 50 and pending 10, the row becomes 60.
                    syncRecord = SyncRecordDao.getInstance(mContext)
                    .findStudyRecord(courseID, lessonID, sectionID, pageID);
                    if (syncRecord != null && serverStudyTime) {
                        studyTime += syncRecord.getStudyTime();
                    }
                    // Scores only go up: the higher of the stored and server values is kept.
                    if (studyRecord.getScore() > score) {
                        score = studyRecord.getScore();
                    }
                    // A stored complete of 1 is kept; any other stored value is replaced by the
                    // server value, even a lower one.
                    if (complete != 1) {
                        complete = studyRecord.getComplete();
                    }

                    if (studyRecord.getSectionScore() > sectionScore) {
                        sectionScore = studyRecord.getSectionScore();
                    }
                    // Section completion follows the same rule: a stored 1 stays, and anything
                    // else takes the server value.
                    if (sectionComplete != 1) {
                        sectionComplete = studyRecord.getSectionComplete();
                    }
                    // When a merge happens, the answer record is always taken from the server
                    // record.
                    answerRecord = studyRecord.getAnswerRecord();
                }
                if (_update) {
                    dbStudyRecord.setStudyTime(studyTime);
                    dbStudyRecord.setScore(score);
                    dbStudyRecord.setComplete(complete);
                    dbStudyRecord.setSectionScore(sectionScore);
                    dbStudyRecord.setSectionStudyTime(sectionStudyTime);
                    dbStudyRecord.setSectionComplete(sectionComplete);
                    dbStudyRecord.setAnswerRecord(answerRecord);
                    // Merged score and completion values are copied into the pending sync row so
                    // its later upload carries them. Its studyTime is left as it was.
                    if (syncRecord != null) {
                        syncRecord.setSectionScore(sectionScore);
                        syncRecord.setScore(score);
                        syncRecord.setComplete(complete);
                        syncRecord.setSectionComplete(sectionComplete);
                        syncRecord.setAnswerRecord(answerRecord);
                        SyncRecordDao.getInstance(mContext).saveOrUpdateSyncRecord(syncRecord);
                    }
                    // Writes the merged values onto the stored row that was loaded above. When
                    // neither time grew, this is skipped and the stored row stays as it was.
                    mDbutils.saveOrUpdate(dbStudyRecord);
                }
            }
        }
    }

    /**
     * 根据课程ID查询学习记录
     *
     * @param courseID
     * @return
     */
    public List<StudyRecord> getStudyRecordsByCourseID(int courseID) {
        // Stays null when the query throws, so callers get null rather than an empty list on
        // error.
        List<StudyRecord> records = null;
        try {
            records = mDbutils.findAll(
            Selector.from(StudyRecord.class).where("courseID", "=", courseID));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * 获取所有学习记录
     *
     * @return
     */
    public List<StudyRecord> getStudyRecords() {
        // Returns every stored row, or null when the query throws.
        List<StudyRecord> records = null;
        try {
            records = mDbutils.findAll(Selector.from(StudyRecord.class));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return records;
    }

    /*-----------------------------------------Progress Select---------------------------------------------*/

    /**
     * 获取所有课程的学习进度
     *
     * @return
     */
    public HashMap<Integer, LearnProgress> getCoursesProgress() {
        // Sums the page columns of all rows per course. Because the query groups by courseID, each
        // course gets one entry. For example, three pages with complete 1, 0 and 1 give
        // completePageSize 2. On DbException, null is returned instead of a partial map.
        HashMap<Integer, LearnProgress> coursesLearnProgress = null;
        try {
            coursesLearnProgress = new HashMap<Integer, LearnProgress>();
            String sql = "select courseID, sum(score) score, sum(studyTime) " +
                         "studyTime, sum(complete) complete from s_studyrecord_tab group by courseID";
            List<DbModel> models = mDbutils.findDbModelAll(new SqlInfo(sql));
            if (models != null) {
                for (DbModel dbModel : models) {
                    int courseID = dbModel.getInt("courseID");
                    LearnProgress progress;
                    if (coursesLearnProgress.containsKey(courseID)) {
                        progress = coursesLearnProgress.get(courseID);
                    } else {
                        progress = new LearnProgress();
                        coursesLearnProgress.put(courseID, progress);
                    }
                    progress.setCompletePageSize(dbModel.getInt("complete"));
                    progress.setScore(dbModel.getInt("score"));
                    progress.setStudyTime(dbModel.getInt("studyTime"));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
            coursesLearnProgress = null;
        }
        return coursesLearnProgress;
    }

    /**
     * 获取课程下所有课次的学习进度
     *
     * @return
     */
    public HashMap<Integer, LearnProgress> getLessonsProgress(int courseID) {
        // Same sums as the course query but per lesson of one course; the course ID is bound to
        // the "?" through SqlInfo. Null on error.
        HashMap<Integer, LearnProgress> lessonsLearnProgress = null;
        try {
            lessonsLearnProgress = new HashMap<Integer, LearnProgress>();
            String sql = "select courseID, lessonID, sum(score) score, sum(studyTime) " +
                         "studyTime, sum(complete) complete from s_studyrecord_tab where courseID = ? " +
                         "group by courseID,lessonID";
            List<DbModel> models =
            mDbutils.findDbModelAll(new SqlInfo(sql, courseID));
            if (models != null) {
                for (DbModel dbModel : models) {
                    int lessonID = dbModel.getInt("lessonID");
                    LearnProgress progress;
                    if (lessonsLearnProgress.containsKey(lessonID)) {
                        progress = lessonsLearnProgress.get(lessonID);
                    } else {
                        progress = new LearnProgress();
                        lessonsLearnProgress.put(lessonID, progress);
                    }
                    progress.setCompletePageSize(dbModel.getInt("complete"));
                    progress.setScore(dbModel.getInt("score"));
                    progress.setStudyTime(dbModel.getInt("studyTime"));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
            lessonsLearnProgress = null;
        }
        return lessonsLearnProgress;
    }

    /**
     * 获取课次的学习进度
     *
     * @param courseID
     * @param lessonID
     * @return
     */
    public LearnProgress getLessonProgress(int courseID, int lessonID) {
        // Grouping by course and lesson under a filter on both yields at most one row, so the
        // first row is returned directly. Null means no rows or a query error.
        try {
            String sql = "select courseID, lessonID, sum(score) score, sum(studyTime) " +
                         "studyTime, sum(complete) complete from s_studyrecord_tab where " +
                         "courseID = ? and lessonID = ? group by courseID,lessonID";
            List<DbModel> models =
            mDbutils.findDbModelAll(new SqlInfo(sql, courseID, lessonID));
            if (models != null) {
                for (DbModel dbModel : models) {
                    LearnProgress progress;
                    progress = new LearnProgress();
                    progress.setCompletePageSize(dbModel.getInt("complete"));
                    progress.setScore(dbModel.getInt("score"));
                    progress.setStudyTime(dbModel.getInt("studyTime"));
                    return progress;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取课次下所有小节的学习进度
     *
     * @param courseID
     * @param lessonID
     * @return
     */
    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, LearnProgress> getSectionsProgress(int courseID, int lessonID) {
        // Sums page columns per section of one lesson, keyed by section ID. Null on error.
        HashMap<Integer, LearnProgress> sectionsLearnProgress = null;
        try {
            sectionsLearnProgress = new HashMap<Integer, LearnProgress>();
            String sql = "select courseID, lessonID, sectionID, sum(score) score, sum(studyTime) " +
                         "studyTime, sum(complete) complete from s_studyrecord_tab where courseID = ? and " +
                         "lessonID = ? group by courseID,lessonID,sectionID";
            List<DbModel> models =
            mDbutils.findDbModelAll(new SqlInfo(sql, courseID, lessonID));
            if (models != null) {
                for (DbModel dbModel : models) {
                    int sectionID = dbModel.getInt("sectionID");
                    LearnProgress progress;
                    if (sectionsLearnProgress.containsKey(sectionID)) {
                        progress = sectionsLearnProgress.get(sectionID);
                    } else {
                        progress = new LearnProgress();
                        sectionsLearnProgress.put(sectionID, progress);
                    }
                    progress.setCompletePageSize(dbModel.getInt("complete"));
                    progress.setScore(dbModel.getInt("score"));
                    progress.setStudyTime(dbModel.getInt("studyTime"));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
            sectionsLearnProgress = null;
        }
        return sectionsLearnProgress;
    }

    /**
     * 获取小节下所有页的学习进度
     *
     * @return
     */
    public HashMap<Integer, LearnProgress> getPagesProgress(int courseID, int lessonID,
                                                            int sectionID) {
        // Groups by page, so each sum covers the rows of one page key, which the save paths keep
        // to a single row. Values are summed here, while the two-argument overload takes the max.
        HashMap<Integer, LearnProgress> pagesLearnProgress = null;
        try {
            pagesLearnProgress = new HashMap<Integer, LearnProgress>();
            String sql = "select courseID, lessonID, sectionID, pageID, sum(score) score, " +
                         "sum(studyTime) studyTime, sum(complete) complete from" +
                         " s_studyrecord_tab where courseID = ? and lessonID = ? and " +
                         "sectionID = ? group by courseID,lessonID,sectionID,pageID";
            List<DbModel> models =
            mDbutils.findDbModelAll(new SqlInfo(sql, courseID, lessonID, sectionID));
            if (models != null) {
                for (DbModel dbModel : models) {
                    int pageID = dbModel.getInt("pageID");
                    LearnProgress progress;
                    if (pagesLearnProgress.containsKey(pageID)) {
                        progress = pagesLearnProgress.get(pageID);
                    } else {
                        progress = new LearnProgress();
                        pagesLearnProgress.put(pageID, progress);
                    }
                    progress.setCompletePageSize(dbModel.getInt("complete"));
                    progress.setScore(dbModel.getInt("score"));
                    progress.setStudyTime(dbModel.getInt("studyTime"));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
            pagesLearnProgress = null;
        }
        return pagesLearnProgress;
    }

    /**
     * 获取一道题目的做题状态
     *
     * @param courseID
     * @param lessonID
     * @param sectionID
     * @return
     */
    public StudyRecord getStudyRecord(int courseID, int lessonID, int sectionID, int pageID) {
        // Reading has a side effect: a missing page row is created with only its four IDs set and
        // saved. The section fields of the returned object are then set from the section maxima.
        StudyRecord record = null;
        try {
            record = mDbutils.findFirst(
            Selector.from(StudyRecord.class).where("courseID", "=", courseID).and("lessonID", "=",
                                                                                  lessonID).and("sectionID",
                                                                                                "=",
                                                                                                sectionID).and(
            "pageID", "=", pageID));
            // The section maxima are read before the insert below. That insert adds only this
            // page's row and leaves the section columns of the other rows as they are.
            DbModel model = mDbutils.findDbModelFirst(new SqlInfo(
            "select max(sectionScore) score, max(sectionStudyTime) studyTime, max(sectionComplete) complete from s_studyrecord_tab where courseID = ? and lessonID = ? and sectionID = ? group by courseID,lessonID,sectionID",
            courseID, lessonID,
            sectionID));
            // The new row is saved with default section values; the maxima below are set only on
            // the returned object and are not written here.
            if (record == null) {
                record = new StudyRecord();
                record.setCourseID(courseID);
                record.setLessonID(lessonID);
                record.setSectionID(sectionID);
                record.setPageID(pageID);
                mDbutils.save(record);
            }
            // When the section had no rows before this call, model is null and the new record
            // keeps its default section values.
            if (model != null) {
                record.setSectionScore(model.getInt("score"));
                record.setSectionStudyTime(model.getInt("studyTime"));
                record.setSectionComplete(model.getInt("complete"));
            }
        } catch (DbException e) {
            // On error a blank record with no IDs is returned, so this method does not return
            // null.
            record = new StudyRecord();
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Copies the record field from the given record onto the stored page row, which getStudyRecord
     * creates if it is missing, then saves through the local path. That path also writes the
     * section maxima loaded by getStudyRecord onto every row of the section.
     */
    public void updateRecord(StudyRecord syncRecord) {
        StudyRecord studyRecord = getStudyRecord(syncRecord.getCourseID(), syncRecord.getLessonID(),
                                                 syncRecord.getSectionID(), syncRecord.getPageID());
        if (studyRecord != null) {
            studyRecord.setRecord(syncRecord.getRecord());
            try {
                saveOrUpdateStudyRecord(studyRecord, false);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    public void onCourseStructUpdate(StoreCourse storeCourse) {
        try {
            // The store ID is trimmed and parsed as an integer; a non-numeric ID throws
            // NumberFormatException, which the catch below handles.
            int courseID = Integer.valueOf(storeCourse.getId().trim());
            List<Lesson> lessons = storeCourse.getCourse().getLessons();
            List<StudyRecord> studyRecords = mDbutils.findAll(
            Selector.from(StudyRecord.class).where("courseID", "=", courseID));
            for (StudyRecord studyRecord : studyRecords) {
                int lessonID = studyRecord.getLessonID();
                int sectionID = studyRecord.getSectionID();
                int pageID = studyRecord.getPageID();
                if (lessons != null) {
                    for (Lesson lesson : lessons) {
                        List<LessonSection> sections = lesson.getSections();
                        if (sections != null) {
                            for (LessonSection section : sections) {
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any exception here, including a parse failure or a null course structure, is printed
            // and reported through MobclickAgent, not rethrown.
            e.printStackTrace();
            MobclickAgent.reportError(mContext, e);
        }
    }

    /**
     * Deletes the rows matching all four IDs; a DbException is printed and swallowed.
     */
    private void deleteStudyRecord(int courseID, int lessonID, int sectionID, int pageID) {
        WhereBuilder where = WhereBuilder.b("courseID", "=", courseID).and("lessonID", "=", lessonID)
        .and("sectionID", "=", sectionID).and("pageID", "=", pageID);
        try {
            mDbutils.delete(StudyRecord.class, where);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns 0 on error, which looks the same as an empty table; the long count is cast to int.
     */
    public int countStudyRecord() {
        int count = 0;
        try {
            count = (int) mDbutils.count(Selector.from(StudyRecord.class));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Deletes the given records; a failure is printed and nothing is rethrown.
     */
    public void delStudyRecords(List<StudyRecord> delStudyRecords) {
        try {
            mDbutils.deleteAll(delStudyRecords);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public HashMap<Integer, LearnProgress> getUCoursesProgress() {
        // Null on error, both for database failures and for NumberFormatException, and both are
        // also reported through MobclickAgent.
        HashMap<Integer, LearnProgress> coursesLearnProgress = null;
        try {
            coursesLearnProgress = new HashMap<Integer, LearnProgress>();
            // The inner query keeps one value per section of a lesson by taking the max of the
            // section columns that are repeated on each page row. The outer query then sums these
            // per course. For example, a section stored on 3 page rows with sectionScore 80 adds
            // 80, not 240.
            String sql =
            "SELECT t.courseID courseID, sum( t.studytime ) studyTime, sum( t.score ) score, sum( t.complete ) complete FROM (SELECT courseID, lessonID, sectionID, " +
            "max( sectionScore ) score, max( sectionStudyTime ) studyTime, max( sectionComplete ) complete FROM s_studyrecord_tab GROUP BY courseID,lessonID,sectionID ) t" +
            " GROUP BY t.courseID";
            List<DbModel> models = mDbutils.findDbModelAll(new SqlInfo(sql));
            if (models != null) {
                for (DbModel dbModel : models) {
                    int courseID = dbModel.getInt("courseID");
                    LearnProgress progress;
                    if (coursesLearnProgress.containsKey(courseID)) {
                        progress = coursesLearnProgress.get(courseID);
                    } else {
                        progress = new LearnProgress();
                        coursesLearnProgress.put(courseID, progress);
                    }
                    progress.setCompletePageSize(dbModel.getInt("complete"));
                    progress.setScore(dbModel.getInt("score"));
                    progress.setStudyTime(dbModel.getInt("studyTime"));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
            MobclickAgent.reportError(mContext, e);
            coursesLearnProgress = null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            MobclickAgent.reportError(mContext, e);
            coursesLearnProgress = null;
        }
        return coursesLearnProgress;
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, LearnProgress> getMoocLessonsProgress(int courseID) {
        // Like the course-level query but per lesson of one course: section maxima are taken per
        // section, then summed per lesson. For example, a lesson whose two sections have maxima 80
        // and 60 gets score 140. Null on error.
        HashMap<Integer, LearnProgress> lessonsLearnProgress = null;
        try {
            lessonsLearnProgress = new HashMap<Integer, LearnProgress>();
            String sql =
            "SELECT t.courseid courseID, t.lessonid lessonID, sum( t.studytime ) studyTime, sum( t.score ) score, sum( t.complete ) " +
            "complete FROM (SELECT courseID, lessonID, sectionID, max( sectionScore ) score, max( sectionStudyTime ) studyTime, max( sectionComplete ) complete " +
            "FROM s_studyrecord_tab WHERE courseID = ? GROUP BY courseID, lessonID,sectionID ) t GROUP BY t.courseid, t.lessonid";
            List<DbModel> models =
            mDbutils.findDbModelAll(new SqlInfo(sql, courseID));
            if (models != null) {
                for (DbModel dbModel : models) {
                    int lessonID = dbModel.getInt("lessonID");
                    LearnProgress progress;
                    if (lessonsLearnProgress.containsKey(lessonID)) {
                        progress = lessonsLearnProgress.get(lessonID);
                    } else {
                        progress = new LearnProgress();
                        lessonsLearnProgress.put(lessonID, progress);
                    }
                    progress.setCompletePageSize(dbModel.getInt("complete"));
                    progress.setScore(dbModel.getInt("score"));
                    progress.setStudyTime(dbModel.getInt("studyTime"));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
            lessonsLearnProgress = null;
        }
        return lessonsLearnProgress;
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, LearnProgress> getSectionsProgress(int courseID) {
        // Takes the section maxima for every section of a course in one level. Entries are keyed
        // by section ID alone, so when rows from different lessons share an ID, the later row's
        // values are written into the same entry.
        HashMap<Integer, LearnProgress> sectionsLearnProgress = null;
        try {
            sectionsLearnProgress = new HashMap<Integer, LearnProgress>();
            String sql =
            "select courseID, lessonID, sectionID, max(sectionScore) score, max(sectionStudyTime) " +
            "studyTime, max(sectionComplete) complete from s_studyrecord_tab where courseID = ? " +
            "group by courseID,lessonID,sectionID";
            List<DbModel> models =
            mDbutils.findDbModelAll(new SqlInfo(sql, courseID));
            if (models != null) {
                for (DbModel dbModel : models) {
                    int sectionID = dbModel.getInt("sectionID");
                    LearnProgress progress;
                    if (sectionsLearnProgress.containsKey(sectionID)) {
                        progress = sectionsLearnProgress.get(sectionID);
                    } else {
                        progress = new LearnProgress();
                        sectionsLearnProgress.put(sectionID, progress);
                    }
                    progress.setCompletePageSize(dbModel.getInt("complete"));
                    progress.setScore(dbModel.getInt("score"));
                    progress.setStudyTime(dbModel.getInt("studyTime"));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
            sectionsLearnProgress = null;
        }
        return sectionsLearnProgress;
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, LearnProgress> getPagesProgress(int courseID, int lessonID) {
        // Takes the max of the page columns per page across all sections of a lesson, keyed by
        // page ID alone. When rows from different sections share a page ID, the later row's values
        // are written into the same entry. Null on error.
        HashMap<Integer, LearnProgress> pagesLearnProgress = null;
        try {
            pagesLearnProgress = new HashMap<Integer, LearnProgress>();
            String sql = "select courseID, lessonID, sectionID, pageID, max(score) score, " +
                         "max(studyTime) studyTime, max(complete) complete from" +
                         " s_studyrecord_tab where courseID = ? and lessonID = ? " +
                         "group by courseID,lessonID,sectionID,pageID";
            List<DbModel> models =
            mDbutils.findDbModelAll(new SqlInfo(sql, courseID, lessonID));
            if (models != null) {
                for (DbModel dbModel : models) {
                    int pageID = dbModel.getInt("pageID");
                    LearnProgress progress;
                    if (pagesLearnProgress.containsKey(pageID)) {
                        progress = pagesLearnProgress.get(pageID);
                    } else {
                        progress = new LearnProgress();
                        pagesLearnProgress.put(pageID, progress);
                    }
                    progress.setCompletePageSize(dbModel.getInt("complete"));
                    progress.setScore(dbModel.getInt("score"));
                    progress.setStudyTime(dbModel.getInt("studyTime"));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
            pagesLearnProgress = null;
        }
        return pagesLearnProgress;
    }
}
