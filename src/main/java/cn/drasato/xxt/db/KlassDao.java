/*
 * Inserts rows into the klass table, which maps a numeric id to a name, and provides that table's
 * CREATE statement for DBOpenHelper.onCreate.
 */
package cn.drasato.xxt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.drasato.xxt.domain.Klass;

public class KlassDao {

    public static final String TABLE_NAME = "klass";
    public static final String ID = "id";
    public static final String NAME = "name";
    /**
     * Static and shared by all KlassDao objects; each constructor sets it to DBOpenHelper's single
     * instance.
     */
    private static DBOpenHelper dbHelper;
    private static String LOG_TAG = KlassDao.class.getName();
    
    public static final String KLASS_TABLE_CREATE =
    		" CREATE TABLE  " + TABLE_NAME + " ( " + 
					ID 	+ " BIGINT, " + 
					NAME + " TEXT );";
    
    public KlassDao(Context context){
    	dbHelper = DBOpenHelper.getInstance(context);
    }
    
    /**
     * 添加
     * @param klass
     * @return
     */
    public boolean insert(Klass klass){
    	SQLiteDatabase db;
        try {
        	db = dbHelper.getWritableDatabase();
        	ContentValues values = new ContentValues();
    		values.put(ID, klass.getId());
    		values.put(NAME, klass.getName());
            // The table has no key, so an id already present is added again. A positive row id is
            // success, and -1 from a failed insert returns false.
            Long result = db.insert(TABLE_NAME, null, values);
            if(result > 0){
            	return true;
            }
        } catch (Exception e) {
			Log.e(LOG_TAG, " insert " + TABLE_NAME + " is error message:" + e.getMessage());
			e.printStackTrace();
		}
		return false;
    }

}
