/*
 * Stores links between a klass id and an okay_id in the contact_klass_link table, and supplies
 * that table's CREATE statement, which DBOpenHelper runs when it first builds the database. The
 * constructor binds the shared helper, and each insert call then writes one row.
 */
package cn.drasato.xxt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.drasato.xxt.domain.ContactKlassLink;

public class ContactKlassLinkDao {

    public static final String TABLE_NAME = "contact_klass_link";
    public static final String KLASS_ID = "klass_id";
    public static final String OKAY_ID = "okay_id";
    /**
     * Static and reassigned by every constructor, but DBOpenHelper.getInstance hands back the same
     * helper until closeDB resets it.
     */
    private static DBOpenHelper dbHelper;
    private static String LOG_TAG = KlassDao.class.getName();
    
    public static final String CONTACTKLASSLINK_TABLE_CREATE =
    		" CREATE TABLE " + TABLE_NAME + " ( " + 
					KLASS_ID 	+ " BIGINT," + 
    				OKAY_ID + " BIGINT );";
    
    public ContactKlassLinkDao(Context context){
    	dbHelper = DBOpenHelper.getInstance(context);
    }
    
    /**
     * 添加
     * @param contactKlassLink
     * @return
     */
    public boolean insert(ContactKlassLink contactKlassLink){
    	SQLiteDatabase db;
        try {
        	db = dbHelper.getWritableDatabase();
        	ContentValues values = new ContentValues();
    		values.put(KLASS_ID, contactKlassLink.getKlassId());
    		values.put(OKAY_ID, contactKlassLink.getOkayId());
            Long result = db.insert(TABLE_NAME, null, values);
            // db.insert gives the new row id, or -1 when the insert fails, so only a positive id
            // counts as success.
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
