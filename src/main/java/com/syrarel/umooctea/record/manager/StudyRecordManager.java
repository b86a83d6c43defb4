/*
 * Ties the main StudyRecordDao to the pending-sync SyncRecordDao. record writes one record into
 * each store, the get methods delegate reads, and syncRecordSuccessed copies synced records into
 * history before removing them from the pending table. Both DAOs are fetched in the constructor,
 * so they belong to the account that was active then.
 */
package com.syrarel.umooctea.record.manager;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.umooctea.manager.BaseManager;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.dao.SyncRecordDao;
import com.syrarel.umooctea.record.dao.SyncRecordHistoryDao;
import com.syrarel.umooctea.record.table.StudyRecord;

import java.util.List;

public class StudyRecordManager extends BaseManager {
	private StudyRecordDao mStudyRecordDao;
	private SyncRecordDao mSyncRecordDao;
	public StudyRecordManager(Context context) {
		super(context);
		
		mStudyRecordDao=StudyRecordDao.getInstance(context);
		mSyncRecordDao=SyncRecordDao.getInstance(context);
	}
	
	public void record(StudyRecord studyRecord,StudyRecord syncRecord) throws DbException {
		// The main store is written first; if it throws DbException, the sync record is not
		// written. SyncRecordDao catches its own errors.
		mStudyRecordDao.saveOrUpdateStudyRecord(studyRecord,false);
		mSyncRecordDao.saveOrUpdateSyncRecord(syncRecord);
	}
	
	public StudyRecord getStudyRecord(int courseID,int lessonID,int sectionID,int pageID) {
		return mStudyRecordDao.getStudyRecord(courseID, lessonID, sectionID, pageID);
	}
	public StudyRecord getSyncRecord(int courseID,int lessonID,int sectionID,int pageID) {
		// Get-or-create in the sync table, so a missing page row is inserted as a side effect.
		return mSyncRecordDao.getStudyRecord(courseID, lessonID, sectionID, pageID);
	}
	public void syncRecordSuccessed(List<StudyRecord> syncRecords) {
		//记录同步信息历史。
		SyncRecordHistoryDao historyDao=SyncRecordHistoryDao.getInstance(mContext);
		// History is saved before the pending rows are deleted, so the records are copied before
		// they are removed.
		historyDao.saveSyncRecordsHistory(syncRecords);
		
		//清除同步数据表。
		SyncRecordDao.getInstance(mContext).deleteSyncSuccessedRecords(syncRecords);
	}
	
	@Override
	public void onDestroy() {
		// After this, record and the get methods must not be called; the DAO singletons stay
		// cached until their static destroy methods run.
		mStudyRecordDao=null;
		mSyncRecordDao=null;
	}

}
