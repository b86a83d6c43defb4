/*
 * Keeps a per-account SQLite store, through xUtils DbUtils, of StudyRecord rows waiting to be
 * synced, each identified by its course, lesson, section and page ids. getInstance caches one
 * instance and rebuilds it whenever the current account's user ID differs from the cached account,
 * so the private constructor only runs after mAccount is set. The public constructor instead opens
 * a database for a given user name under external storage and leaves the cached instance alone.
 * Most methods wrap a single DbUtils call, print any DbException and return a fallback: a fresh
 * record, null or zero.
 */
package com.syrarel.umooctea.record.dao;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.record.table.StudyRecord;

import java.util.List;

public class SyncRecordDao {
	private DbUtils mDbutils;
	private Context mContext;
	private static SyncRecordDao mSyncRecordDao;
	/**
	 * Shared by every instance; only getInstance assigns it, and the private constructor reads it
	 * to name the database file.
	 */
	private static UserInfo mAccount;

	// 目前存放的是当前同学的所有章节的同步学习记录
	private SyncRecordDao(Context context) {
		this.mContext = context;
		// mAccount must be non-null here, so the account manager has to return an account before
		// the first getInstance call.
		String dbName = mAccount.getLoginName();
		
		// The file is named "<loginName>_syncRecord_db", so each login name gets its own database.
		mDbutils = DbUtils.create(context, LEIApplication.getInstance()
				.getBaseDir() + "/.dbs", dbName + "_syncRecord_db");
		try {
			// A failure here is only printed; later queries on the missing table then fail inside
			// each method's own catch.
			mDbutils.createTableIfNotExist(StudyRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	public SyncRecordDao(Context context,String userName) {
		mContext = context;
		// The database sits in a per-user folder built from userName rather than the application's
		// base directory.
		String userDir = Environment.getExternalStorageDirectory()
				.toString() + "/syrarel/leistu/"+userName;
		mDbutils = DbUtils.create(context, userDir + "/.dbs",
				userName + "_syncRecord_db");
		try {
			mDbutils.createTableIfNotExist(StudyRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static SyncRecordDao getInstance(Context context) {
		UserInfo account = ManagerFactory.managerFactory().accountManager()
				.getAccount();
		
		// When no account is cached yet, or the user ID has changed, the cached instance is
		// dropped so the next step opens the new account's database.
		if (mAccount == null || mAccount.getUserID() != account.getUserID()) {
			mAccount = account;
			mSyncRecordDao = null;
		}
		
		if (mSyncRecordDao == null) {
			mSyncRecordDao = new SyncRecordDao(context);
		}
		return mSyncRecordDao;
	}
	
	/**
	 * 如果用户作用域销毁，必须手动调用此方法
	 */
	public static void destroy() {
		// mAccount is left set, so the next getInstance call for the same account builds a new
		// instance on the same file.
		mSyncRecordDao = null;
	}
	
	/**
	 * Get-or-create: returns the matching row with the highest id, or inserts and returns a new
	 * one. For example, if rows 5 and 9 both match (1,2,3,4), row 9 comes back.
	 */
	public StudyRecord getStudyRecord(int courseID,int lessonID,int sectionID,int pageID) {
		StudyRecord record ;
		try {
			record = mDbutils.findFirst(
					Selector.from(StudyRecord.class).where("courseID", "=", courseID)
							.and("lessonID", "=", lessonID)
							.and("sectionID", "=", sectionID)
							.and("pageID", "=", pageID).orderBy("id",true));
				if(null==record){
				record=new StudyRecord();
				record.setCourseID(courseID);
				record.setLessonID(lessonID);
				record.setSectionID(sectionID);
				record.setPageID(pageID);
				
				// The new row is saved so later lookups for the same page find it.
				mDbutils.save(record);
			}
		} catch (DbException e) {
			e.printStackTrace();
			// On a database error, the returned record carries the ids but is not stored.
			record=new StudyRecord();
			record.setCourseID(courseID);
			record.setLessonID(lessonID);
			record.setSectionID(sectionID);
			record.setPageID(pageID);
		}
		return record;
	}
	public List<StudyRecord> findPageStudyRecords(int courseID,int lessonID,int sectionID,int pageID) {
		List<StudyRecord> records;
		try {
			// orderBy with false sorts by ascending id, so the oldest row comes first; null is
			// returned on error.
			records = mDbutils.findAll(
					Selector.from(StudyRecord.class).where("courseID", "=", courseID)
							.and("lessonID", "=", lessonID)
							.and("sectionID", "=", sectionID)
							.and("pageID", "=", pageID).orderBy("id",false));
		} catch (DbException e) {
			e.printStackTrace();
			records=null;
		}
		return records;
	}
	
	/**
	 * Inserts every time without checking for an existing row, so one page can hold several rows;
	 * that is why getStudyRecord picks the newest.
	 */
	public StudyRecord newStudyRecord(int courseID,int lessonID,int sectionID,int pageID) {
		StudyRecord studyrecord=new StudyRecord();
		studyrecord.setCourseID(courseID);
		studyrecord.setLessonID(lessonID);
		studyrecord.setSectionID(sectionID);
		studyrecord.setPageID(pageID);
		saveSyncRecord(studyrecord);
		return studyrecord;
	}
	
	/**
	 * Unlike getStudyRecord, this never inserts and uses no ordering; it returns null when nothing
	 * matches, and an empty record without ids on error.
	 */
	public StudyRecord findStudyRecord(int courseID,int lessonID,int sectionID,int pageID) {
		StudyRecord record;
		try {
			record = mDbutils.findFirst(
					Selector.from(StudyRecord.class).where("courseID", "=", courseID)
							.and("lessonID", "=", lessonID)
							.and("sectionID", "=", sectionID)
							.and("pageID", "=", pageID));
		} catch (DbException e) {
			e.printStackTrace();
			record=new StudyRecord();
		}
		return record;
	}
	
	public void saveOrUpdateSyncRecords(List<StudyRecord> syncStudyRecords) {
	}
	/*
	 * 保存新的同步记录
	 */
	public synchronized void saveSyncRecord(StudyRecord syncStudyRecord) {
		// A null record is ignored. The method is synchronized on the instance, so concurrent
		// saves through the same DAO run one at a time.
		if (syncStudyRecord != null) {
			try {
				mDbutils.save(syncStudyRecord);
				
				mDbutils.findFirst(Selector
						.from(StudyRecord.class).orderBy("id", true));
			} catch (DbException e) {
				// DbException 忽略
				e.printStackTrace();
			}
		}
		
	}
	/*
	 * 保存或更新同步记录
	 */
	public void saveOrUpdateSyncRecord(StudyRecord syncStudyRecord) {
		// If rows for the page exist, only the listed columns are updated; otherwise the record is
		// inserted. Either way, the section-wide fields are then copied to the whole section.
		if (syncStudyRecord != null) {
			try {
				int courseID=syncStudyRecord.getCourseID();
				int lessonID=syncStudyRecord.getLessonID();
				int sectionID=syncStudyRecord.getSectionID();
				int pageID=syncStudyRecord.getPageID();
				WhereBuilder whereBuilder=WhereBuilder.b("courseID", "=",
						courseID).and("lessonID", "=",
						lessonID).and("sectionID", "=",
						sectionID).and("pageID", "=",
						pageID);
				if (mDbutils.count(Selector
						.from(StudyRecord.class).where(whereBuilder)) > 0) {// 若存在,则更新，否则，生成
					// The update applies to every row matching all four ids, not to just one.
					mDbutils.update(syncStudyRecord, whereBuilder,
							"studyTime","score","complete","record",
							"answerRecord","sectionScore","sectionComplete","sectionStudyTime","videoRecord");
				} else {
					mDbutils.save(syncStudyRecord);
				}
				
				//更新同一section的分数和完成状态
				whereBuilder=WhereBuilder.b("courseID", "=",
						courseID).and("lessonID", "=",
						lessonID).and("sectionID", "=",
						sectionID);
				// The raw SQL names the table directly, so it must match StudyRecord's table. For
				// example, a sectionScore of 80 is written to every page row of that course,
				// lesson and section.
				mDbutils.execNonQuery("update s_studyrecord_tab set sectionScore = "+syncStudyRecord.getSectionScore()+" , sectionComplete = "+syncStudyRecord.getSectionComplete()+" where "+whereBuilder.toString());
			} catch (DbException e) {
				// DbException 忽略
				e.printStackTrace();
			}
		}

	}

	public void deleteSyncSuccessedRecordByCourseID(int courseID) {
		try {
			// Removes every pending row of the course, whatever its lesson, section or page.
			mDbutils.delete(StudyRecord.class,
					WhereBuilder.b("courseID", "=", courseID));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteSyncSuccessedRecord() {
		try {
			// Empties the whole sync table for this account.
			mDbutils.delete(StudyRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	public void deleteSyncSuccessedRecords(List<StudyRecord> studyrecords) {
		try {
			// Deletes the rows of the given entities; errors are printed and the remaining rows
			// stay.
			mDbutils.deleteAll(studyrecords);
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}

	public List<StudyRecord> findAll() {
		List<StudyRecord> all = null;
		try {
			// Stays null if the query fails.
			all = mDbutils.findAll(StudyRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return all;
	}

	public List<StudyRecord> findByCourseID(int courseID) {
		List<StudyRecord> records = null;
		try {
			records = mDbutils.findAll(Selector.from(StudyRecord.class).where(
					"courseID", "=", courseID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return records;
	}
	
	public int countSyncRecord(int courseID){
		int count=0;
		try {
			// DbUtils returns a long count, which is narrowed to int; 0 on error.
			count=(int) mDbutils.count(Selector.from(
					StudyRecord.class).where("courseID", "=",
					courseID));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	public int countSyncRecord(){
		int count=0;
		try {
			count=(int) mDbutils.count(Selector.from(
					StudyRecord.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return count;
	}

	public StudyRecord findByRecordID(int recordID) {
		StudyRecord record = null;
		try {
			// Looks up by primary key; returns null when the row is missing or the query fails.
			record = mDbutils.findById(StudyRecord.class, recordID);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return record;
	}

}
