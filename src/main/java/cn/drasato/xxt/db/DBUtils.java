/*
 * Lazily builds and caches a greenDAO DAO for offline file entities, backed by a database file
 * named after the stored user's uid plus _notes-db.
 */
package cn.drasato.xxt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;

public class DBUtils {

    private static OffLineFileEntityDao dao = null;

    /**
     * Synchronized so two first calls cannot build two stacks. The cached DAO stays tied to the
     * first user's file until clearDao.
     */
    public static synchronized OffLineFileEntityDao getOffLineFileEntityDao(Context context){
        if (dao == null) {
            XXTUser xuser = UserStoreUtil.getXXTUser(context);
            String uid = xuser.getUid();
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, uid+"_notes-db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            DaoSession daoSession = daoMaster.newSession();
            dao = daoSession.getOffLineFileEntityDao();
        }
        return dao;
    }

    /**
     * Only drops the cached reference; the underlying database is not closed here.
     */
    public static void clearDao(){
        if (dao != null) {
            dao = null;
        }
    }

}
