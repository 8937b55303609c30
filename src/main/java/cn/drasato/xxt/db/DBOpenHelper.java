/*
 * Owns the per-user SQLite database that the hand-written DAOs share. One lazily made helper opens
 * a file named after the current user's EaseId and, on first creation, runs every table's CREATE
 * statement. close() does nothing, so one DAO cannot close the connection under another. closeDB
 * is the one call that really closes it and drops the helper, so the next getInstance opens the
 * database of whichever user is current then.
 */
package cn.drasato.xxt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.drasato.xxt.ApplicationContext;

public class DBOpenHelper extends SQLiteOpenHelper {

	/**
	 * When an existing file has a lower version than this, the framework calls onUpgrade before
	 * the database is used.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String USERNAME_TABLE_CREATE = "CREATE TABLE users (nick TEXT, username TEXT PRIMARY KEY);"; 
	
	private static final String NEW_FRIENDS_MSGS_TABLE_CREATE =	"CREATE TABLE new_friends_msgs ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, groupid TEXT, "
			+ "groupname TEXT, reason TEXT, status INTEGER, "
			+ "isInviteFromMe INTEGER, time TEXT); ";
    
    private static final String NOTES_TABLE_CREATE = "CREATE TABLE notes ("   +                
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, "    +
                "notename TEXT, "   +     
                "issuer TEXT, "   +
                "portrait TEXT, "   +
                "title TEXT, "   +
                "content TEXT, "   +
                "time TEXT, "   +
                "image TEXT, "   +
                "src INTEGER, "   +
                "detail TEXT"    +      
                "); ";
    
    private static final String STUDY_TABLE_CREATE = "CREATE TABLE study ("   +                
                "id INTEGER PRIMARY KEY AUTOINCREMENT, "    +
                "type INTEGER, "   +     
    			"issuer TEXT, "   +     
    			"clicks INTEGER, "   +     
                "title TEXT, "   +
                "local_url TEXT, "   +
                "remote_url TEXT"    +
                "); ";
    private final static String  SQL_CREATE_CONTACT_TABLE=
            " CREATE TABLE  contact ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "okay_id TEXT, " +
                    "avatar TEXT, "+
                    "role INTEGER, "+
                    "class_name TEXT,  "+
                    "class_id TEXT, "+
                    "easemob_id TEXT, "+
                    "gender TEXT, "+
                    "header TEXT, "+
                    "is_friend INT, "+
                    "mobile TEXT, "+
                    "name TEXT, "+
                    "parent_name TEXT, "+
                    "school_name TEXT, "+
                    "student_name TEXT, "+
                    "subject_name TEXT, "+
                    "type INTEGER, "+
                    "remark TEXT, "+
                    "src TEXT, "+
                    "version BIGINT" +
                    " );";

    private final static String  SQL_CREATE_CONTACT_GROUP_TABLE=
    		GroupDao.GROUP_TABLE_CREATE;

    private final static String  SQL_CREATE_CONTACT_GROUP_LINK_TABLE=
    		" CREATE TABLE contact_group_link ( group_id BIGINT,okay_id BIGINT,avatar TEXT, name TEXT );";

    private final static String  SQL_CREATE_REQUEST_TABLE=
    		" CREATE TABLE request ( id BIGINT, okay_id BIGINT, easemob_id TEXT, avatar TEXT, name TEXT, remark TEXT, state INT ) ;";

    private final static String  SQL_CREATE_KLASS_TABLE=
    		KlassDao.KLASS_TABLE_CREATE;

    private final static String  SQL_CREATE_CONTACT_KLASS_LINK_TABLE=
    		ContactKlassLinkDao.CONTACTKLASSLINK_TABLE_CREATE;
    
    private static DBOpenHelper instance;

    /**
     * Returns the shared helper, creating it on the first call. With a null context and no helper
     * yet it returns null, and later contexts are ignored while a helper exists.
     */
    public static DBOpenHelper getInstance(Context context) {
        if (instance == null && context!=null) {
            // The application context is used so the long-lived singleton does not keep an
            // activity alive.
            instance = new DBOpenHelper(context.getApplicationContext());
        }
        return instance;
    }
	
	private DBOpenHelper(Context context) {
		super(context, getUserDatabaseName(), null, DATABASE_VERSION);
	}
	
	/**
	 * Read only once, when the helper is built; for example, EaseId abc gives abc_demo.db, so each
	 * user gets a separate file.
	 */
	private static String getUserDatabaseName() {
        return ApplicationContext.getInstance().getEaseId() + "_demo.db";
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(USERNAME_TABLE_CREATE);
		db.execSQL(NEW_FRIENDS_MSGS_TABLE_CREATE);
		
		db.execSQL(NOTES_TABLE_CREATE);
		db.execSQL(STUDY_TABLE_CREATE);
        db.execSQL(SQL_CREATE_CONTACT_TABLE);
        // The contact_group, klass and contact_klass_link statements come from their DAOs, so the
        // columns those DAOs read and write match the schema created here.
        db.execSQL(SQL_CREATE_CONTACT_GROUP_TABLE);
        db.execSQL(SQL_CREATE_CONTACT_GROUP_LINK_TABLE);
        db.execSQL(SQL_CREATE_KLASS_TABLE);
        db.execSQL(SQL_CREATE_CONTACT_KLASS_LINK_TABLE);
        db.execSQL(SQL_CREATE_REQUEST_TABLE);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No case matches any old version, so raising DATABASE_VERSION leaves existing tables
		// unchanged.
		switch(oldVersion){

		default:
		    break;
		}
	}
	//实际并没有使用
	private void upgradeFrom1To2(SQLiteDatabase db){
		db.beginTransaction();
		//删除、重建表
		db.execSQL("DROP TABLE notes");
		db.execSQL(NOTES_TABLE_CREATE);
		//设置当前版本
		db.setVersion(2);
		db.endTransaction();
	}
    /**
     * 各 DAO 每次用完都调用 close()，而多个线程共用这一个连接（列表在子线程读、网络应答在主线程写），
     * 一个线程关掉的库会在另一个线程手里失效；所以这里不关，换用户时由 closeDB 关闭
     */
    @Override
    public synchronized void close() {
    }

    //关闭数据库
    public void closeDB() {
        // The database is closed directly because this class's close() does nothing. instance is
        // cleared even if closing throws, so the next getInstance builds a new helper.
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
                instance.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance = null;
        }
    }
}
