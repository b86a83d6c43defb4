package com.syrarel.umooctea.manager;

import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.dao.SyncRecordDao;
import com.syrarel.umooctea.record.dao.SyncRecordHistoryDao;

/**
 * Drops the per-user record DAOs on logout, so the next user opens his own databases.
 */
public class RecordManager
{
    public static void onDestroy()
    {
        StudyRecordDao.destroy();
        SyncRecordDao.destroy();
        SyncRecordHistoryDao.destroy();
    }
}
