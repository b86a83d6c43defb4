/*
 * Stores course notes for the signed-in account in an SQLite database through xUtils DbUtils, with
 * one database per login name. Callers get the DAO through getInstance, which re-reads the current
 * account on each call and opens a new store when the login changes, so an instance should not be
 * kept across account switches. Each note row carries a sync flag. saveNoteModel writes rows and
 * resets the flag to 0 when the text changes, the findSync queries return rows still at 0, and
 * syncNote sets them to 1.
 */
package com.syrarel.umooctea.course.note.dao;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.course.note.model.NoteModel;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.manager.ManagerFactory;

import java.util.List;

public class NoteDao {
    static private NoteDao mNoteDao;
    private Context mContext;
    private DbUtils mDbutils;

    /**
     * Login of the account the cached instance was opened for. It is static so getInstance can
     * compare it across calls, and the constructor reads it, so it must be assigned before
     * construction.
     */
    public static UserInfo mUser;

    /**
     * Refreshes mUser on every call. When the login name changes, the cached instance is dropped
     * so a database named after the new login is opened.
     */
    public static synchronized NoteDao getInstance(Context context) {

        UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
        if (mUser == null || !mUser.getLoginName().equals(user.getLoginName())) {
            mNoteDao = null;
        }
        mUser = user;

        if (mNoteDao == null) {
            mNoteDao = new NoteDao(context);
        }

        return mNoteDao;
    }

    private NoteDao(Context context) {
        mContext = context;

        String dbName = mUser.getLoginName();
        // Opens the database file "<loginName>_course_db" in the ".dbs" folder under the app base
        // directory, so the same login always reopens the same file.
        mDbutils = DbUtils.create(context, LEIApplication.getInstance().getBaseDir() + "/.dbs", dbName + "_course_db");
        try {
            // The note table is created on first open; a failure here is only printed.
            mDbutils.createTableIfNotExist(NoteModel.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveNoteModel(NoteModel notemodel) {
        try {
            // Inserts or updates a note, keyed on course, lesson, section and page ids. An
            // existing row gets its note and date rewritten. A changed text sets sync back to 0, so
            // the edit is uploaded again; an unchanged one keeps the stored sync value. Errors are
            // printed, not thrown.
            NoteModel model = mDbutils.findFirst(Selector.from(NoteModel.class)
                    .where("courseId", "=", notemodel.getCourseId()).and("lessonId", "=", notemodel.getLessonId())
                    .and("sectionId", "=", notemodel.getSectionId()).and("pageId", "=", notemodel.getPageId()));
            if (model != null) {
                notemodel.setSync(TextUtils.equals(model.getNote(), notemodel.getNote()) ? model.getSync() : 0);
                mDbutils.update(notemodel,
                        WhereBuilder.b("courseId", "=", notemodel.getCourseId()).and("lessonId", "=", notemodel.getLessonId())
                                .and("sectionId", "=", notemodel.getSectionId()).and("pageId", "=", notemodel.getPageId()),
                        "note","date","sync");
            } else {
                mDbutils.save(notemodel);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the stored row for this model; database errors are printed and swallowed.
     */
    public void deleteNoteModel(NoteModel notemodel) {
        try {
            mDbutils.delete(notemodel);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls saveNoteModel for each element in list order, so a later entry with the same course,
     * lesson, section and page ids overwrites an earlier one. A database error on one element does
     * not stop the rest.
     */
    public void saveNoteModels(List<NoteModel> noteModels) {
        for (NoteModel noteModel : noteModels) {
            saveNoteModel(noteModel);
        }
    }



    public List<NoteModel> findByCourseId(int courseID) throws DbException {
            List<NoteModel> models =  mDbutils.findAll(Selector.from(NoteModel.class).
                    where("courseId", "=", courseID));
            return models;

    }


    public List<NoteModel> findAll() throws DbException {
        List<NoteModel> models =  mDbutils.findAll(NoteModel.class);
        return models;

    }

    /**
     * Notes of one course whose sync flag is still 0, meaning they are new or were edited since
     * they were last marked synced.
     */
    public List<NoteModel> findSyncNoteByCourseId(int courseID) throws DbException{
        List<NoteModel> models =  mDbutils.findAll(Selector.from(NoteModel.class).
                where("courseId", "=", courseID).and("sync", "=", 0));
        return models;
    }

    /**
     * The flags are set on the given objects before the database update, so they read 1 in memory
     * even if updateAll throws. Only the sync column is written, and a null list does nothing.
     */
    public void syncNote(List<NoteModel> notelist) throws DbException{
        if(notelist != null){
            for(NoteModel noteModel : notelist){
                noteModel.setSync(1);
            }
            mDbutils.updateAll(notelist,"sync");
        }


    }

    public  List<NoteModel> findSyncNoteAll() throws DbException{
        List<NoteModel> models =  mDbutils.findAll(Selector.from(NoteModel.class).
                where("sync", "=", 0));
        return models;
    }

    /**
     * Returns the single note at this page position, or null if there is none; saveNoteModel
     * matches rows on the same four ids.
     */
    public NoteModel findOne(int courseID,int lessonID,int sectionID,int pageID) throws DbException{
        NoteModel model = mDbutils.findFirst(Selector.from(NoteModel.class).
                where("courseId", "=", courseID).and("lessonId","=",lessonID).and("sectionId","=",sectionID).and("pageId","=",pageID));
        return model;
    }


}
