/*
 * Stores synced StudyRecord rows in a separate per-login database named
 * "<loginName>_syncRecordhistory_db". getInstance overwrites the static mUser on every call but
 * reuses any existing instance. As a result, the database stays bound to the user who was current
 * when the instance was first built, until destroy is called.
 */
package com.syrarel.umooctea.record.dao;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.record.table.StudyRecord;

import java.util.List;

public class SyncRecordHistoryDao {
	private DbUtils mDbutils;
	private Context mContext;
	private static SyncRecordHistoryDao mSyncRecordHistoryDao;
	/**
	 * Overwritten on each getInstance call, even when the cached instance is returned.
	 */
	public static UserInfo mUser;

	public synchronized static SyncRecordHistoryDao getInstance(Context context) {
		mUser = ManagerFactory.managerFactory().accountManager().getUser();

		// Unlike SyncRecordDao, this does not check whether the user changed; callers must call
		// destroy when the user scope ends.
		if (mSyncRecordHistoryDao == null) {
			mSyncRecordHistoryDao = new SyncRecordHistoryDao(context);
		}
		return mSyncRecordHistoryDao;
	}

	/**
	 * 如果用户作用域销毁，必须手动调用此方法
	 */
	public static void destroy() {
		mSyncRecordHistoryDao = null;
	}

	private SyncRecordHistoryDao(Context context) {
		this.mContext = context;
		// mUser must be non-null here, which getInstance ensures only if the account manager
		// returns a user.
		String dbName = mUser.getLoginName();

		mDbutils = DbUtils.create(context, LEIApplication.getInstance()
				.getBaseDir() + "/.dbs", dbName + "_syncRecordhistory_db");
		try {
			mDbutils.createTableIfNotExist(StudyRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void saveSyncRecordHistory(StudyRecord studyRecord) {
		try {
			// Errors are printed and the record is not stored.
			mDbutils.save(studyRecord);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void saveSyncRecordsHistory(List<StudyRecord> studyRecords) {
		// A null list is ignored; on error the whole batch is reported through the printed
		// exception.
		if (studyRecords != null) {
			try {
				mDbutils.saveAll(studyRecords);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

	}

}
