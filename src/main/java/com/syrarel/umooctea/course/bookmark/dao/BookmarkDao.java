/*
 * Reads and writes page bookmarks in a per-user SQLite database through xUtils DbUtils.
 * getInstance checks the logged-in user on every call and builds a fresh DAO when the login name
 * changes, so each account uses its own database file named after its login name. Save and delete
 * only print database errors, while the two finders pass DbException on to the caller.
 */
package com.syrarel.umooctea.course.bookmark.dao;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.course.bookmark.model.BookMarkModel;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.manager.ManagerFactory;

import java.util.List;

/**
 * Page bookmarks, kept in the same per-user course database as the notes (see NoteDao).
 */
public class BookmarkDao {
    static private BookmarkDao mBookmarkDao;
    private DbUtils mDbutils;

    /**
     * Public and static because the constructor reads it, so getInstance must set it before it
     * builds a new DAO.
     */
    public static UserInfo mUser;

    public static synchronized BookmarkDao getInstance(Context context) {

        UserInfo user = ManagerFactory.managerFactory().accountManager().getUser();
        // A null cached user or a different login name drops the old instance; the account manager
        // must return a user here, because its login name is read.
        if (mUser == null || !mUser.getLoginName().equals(user.getLoginName())) {
            mBookmarkDao = null;
        }
        mUser = user;

        if (mBookmarkDao == null) {
            mBookmarkDao = new BookmarkDao(context);
        }

        return mBookmarkDao;
    }

    private BookmarkDao(Context context) {
        String dbName = mUser.getLoginName();
        // The file sits in the hidden .dbs folder under the base directory, so the login "user1"
        // gives "user1_course_db".
        mDbutils = DbUtils.create(context, LEIApplication.getInstance().getBaseDir() + "/.dbs", dbName + "_course_db");
        try {
            // Creating the table here lets the finders run on a brand-new database file.
            mDbutils.createTableIfNotExist(BookMarkModel.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveBookmark(BookMarkModel bookMarkModel) {
        try {
            // Errors are only printed, so the caller can't tell that a save failed.
            mDbutils.save(bookMarkModel);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void deleteBookmark(BookMarkModel bookMarkModel) {
        try {
            mDbutils.delete(bookMarkModel);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public List<BookMarkModel> findByCourseId(int courseID) throws DbException {
        // Returns every bookmark of the course, with no ordering set.
        return mDbutils.findAll(Selector.from(BookMarkModel.class).where("courseId", "=", courseID));
    }

    /**
     * Returns null when no bookmark matches all four ids.
     */
    public BookMarkModel findOne(int courseID, int lessonID, int sectionID, int pageID) throws DbException {
        return mDbutils.findFirst(Selector.from(BookMarkModel.class).
                where("courseId", "=", courseID).and("lessonId", "=", lessonID).and("sectionId", "=", sectionID).and("pageId", "=", pageID));
    }
}
