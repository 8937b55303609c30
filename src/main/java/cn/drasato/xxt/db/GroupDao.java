/*
 * Reads and writes groups in the contact_group table of the shared per-user database, and supplies
 * its CREATE statement to DBOpenHelper. Each method opens the helper's database, runs one query or
 * change, catches and logs any exception, then calls dbHelper.close(), which does nothing here, so
 * the shared connection stays open. Failures show only through the fallback result: an empty or
 * partial list, null, zero or false.
 */
package cn.drasato.xxt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.drasato.xxt.domain.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupDao {

    public static final String TABLE_NAME = "contact_group";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String EASEMOB_GROUP_ID = "easemob_group_id";
    public static final String OWNER_OKAY_ID = "owner_okay_id";
    public static final String OWNER_EASEMOB_ID = "owner_easemob_id";
    public static final String VERSION = "version";
    /**
     * Static and overwritten by each constructor, so every GroupDao ends up using the same helper
     * instance.
     */
    private static DBOpenHelper dbHelper;
    private final static String LOG_TAG = GroupDao.class.getName();

    public static final String GROUP_TABLE_CREATE = " CREATE TABLE "+TABLE_NAME+" (" +
    		" "+ID+" BIGINT, " +
    		NAME+" TEXT, " +
    		EASEMOB_GROUP_ID+" TEXT, " +
    		OWNER_OKAY_ID+" BIGINT, " +
    		OWNER_EASEMOB_ID+" TEXT, " +
    		VERSION+" BIGINT" +
    		" );";

    /**
     * findAll and count accept any query string with its arguments; FIND_ALL needs none, COUNT
     * needs one id.
     */
    public static final String FIND_ALL = "select * from "+TABLE_NAME;
    /**
     * Matches on easemob_group_id, not on the numeric id column.
     */
    public static final String FIND_BY_ID = "select * from "+TABLE_NAME+" where "+EASEMOB_GROUP_ID+" = ?";
    /**
     * Counts rows with a given numeric id. This tells whether a group id is already stored, so a
     * caller can choose between insert and update.
     */
    public static final String COUNT = " select count(*) from "+TABLE_NAME+" where "+ID+" = ? ";
    
    public GroupDao(Context context){
    	dbHelper = DBOpenHelper.getInstance(context);
    }
    
    /**
     * 查询列表
     * @param query
     * @param condition
     * @return
     */
    public List<Group> findAll(String query, String[] condition){
    	List<Group> result = new ArrayList<Group>();
    	Cursor cursor = null;
        try {
        	SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(query, condition);
	        if (cursor != null) {
	            // Each row is mapped by column name, so the query must return all six columns.
	            // Rows read before an exception are still returned.
	            while (cursor.moveToNext()) {
	            	Group group = new Group();
	                // The index is looked up again for every row, though it is the same for all
	                // rows of one cursor.
	                int id = cursor.getColumnIndex(ID);
	                // Android's SQLite cursor gives 0 from getLong on a NULL column, so a missing
	                // id, owner id or version reads as 0.
	                group.setId(cursor.getLong(id));
	                id = cursor.getColumnIndex(NAME);
	                group.setName(cursor.getString(id));
	                id = cursor.getColumnIndex(EASEMOB_GROUP_ID);
	                group.setEasemobGroupId(cursor.getString(id));
	                id = cursor.getColumnIndex(OWNER_OKAY_ID);
	                group.setOwnerOkayId(cursor.getLong(id));
	                id = cursor.getColumnIndex(OWNER_EASEMOB_ID);
	                group.setOwnerEasemobId(cursor.getString(id));
	                id = cursor.getColumnIndex(VERSION);
	                group.setVersion(cursor.getLong(id));
	                result.add(group);
	            }
	            cursor.close();
	        }
		} catch (Exception e) {
			Log.e(LOG_TAG, " findAll " + TABLE_NAME + " is error message:" + e.getMessage());
			e.printStackTrace();
		}
        finally{
        	try {
				// The shared helper keeps its connection open (DBOpenHelper.close does nothing), so
				// other threads' queries are not cut off.
				dbHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return result;
    }
    
    /**
     * 查询一个
     * @param easemob_group_id
     * @return
     */
    public Group findById(String easemob_group_id){
    	SQLiteDatabase db;
    	Group group = null;
        try {
        	db = dbHelper.getReadableDatabase();
        	Cursor cursor = db.rawQuery(FIND_BY_ID, new String[]{easemob_group_id});
            // Nothing in the schema makes easemob_group_id unique, so with duplicates the last
            // matching row wins; with no match, group stays null.
            while (cursor.moveToNext()) {
            	group = new Group();
                int id = cursor.getColumnIndex(ID);
                group.setId(cursor.getLong(id));
                id = cursor.getColumnIndex(NAME);
                group.setName(cursor.getString(id));
                id = cursor.getColumnIndex(EASEMOB_GROUP_ID);
                group.setEasemobGroupId(cursor.getString(id));
                id = cursor.getColumnIndex(OWNER_OKAY_ID);
                group.setOwnerOkayId(cursor.getLong(id));
                id = cursor.getColumnIndex(OWNER_EASEMOB_ID);
                group.setOwnerEasemobId(cursor.getString(id));
                id = cursor.getColumnIndex(VERSION);
                group.setVersion(cursor.getLong(id));
            }
            cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, " findById " + TABLE_NAME + " is error message:" + e.getMessage());
			e.printStackTrace();
		}
        finally{
        	try {
				dbHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		return group;
    }
    
    /**
     * 计数
     * @param query
     * @param condition
     * @return
     */
    public int count(String query, String[] condition){
    	Cursor cursor = null;
    	int count = 0;
        try {
        	SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(query, condition);
	        // Keeps the first column of the last row. For COUNT that is the single count row; for
	        // example, 3 rows with the id give 3. A failed query leaves 0.
	        while (cursor.moveToNext()) {
	        	count = cursor.getInt(0);
	        }
            cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, " findById " + TABLE_NAME + " is error message:" + e.getMessage());
			e.printStackTrace();
		}
        finally{
        	try {
				dbHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return count;
    }
    
    /**
     * 添加
     * @param group
     * @return
     */
    public boolean insert(Group group){
    	SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
    		// The id comes from the caller and the table has no key, so inserting an existing id
    		// adds a second row rather than failing.
    		values.put(ID, group.getId());
    		values.put(NAME, group.getName());
    		values.put(EASEMOB_GROUP_ID, group.getEasemobGroupId());
    		values.put(OWNER_OKAY_ID, group.getOwnerOkayId());
    		values.put(OWNER_EASEMOB_ID, group.getOwnerEasemobId());
    		values.put(VERSION, group.getVersion());
            Long result = db.insert(TABLE_NAME, null, values);
            // A positive row id means SQLite stored the row; -1 marks a failed insert.
            if(result > 0){
            	return true;
            }
        } catch (Exception e) {
			Log.e(LOG_TAG, " insert " + TABLE_NAME + " is error message:" + e.getMessage());
			e.printStackTrace();
		}
        finally{
    		try {
				dbHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		return false;
    }
    
    /**
     * 更新
     * @param group
     * @return
     */
    public boolean update(Group group){
    	SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
    		values.put(NAME, group.getName());
    		values.put(EASEMOB_GROUP_ID, group.getEasemobGroupId());
    		values.put(OWNER_OKAY_ID, group.getOwnerOkayId());
    		values.put(OWNER_EASEMOB_ID, group.getOwnerEasemobId());
    		values.put(VERSION, group.getVersion());
            // id is left out of values and used only in the WHERE clause, as text. For example, id
            // 42 becomes "42" and updates every row with that id. When nothing matches, the method
            // returns false.
            int rows = db.update(TABLE_NAME, values, " " + ID + "=? ", new String[] { group.getId() + "" });
            if(rows > 0){
            	return true;
            }
        } catch (Exception e) {
			Log.e(LOG_TAG, " insert " + TABLE_NAME + " is error message:" + e.getMessage());
			e.printStackTrace();
		}
        finally{
    		try {
				dbHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		return false;
    }
    
    /**
     * 删除
     * @param id
     * @return
     */
    public boolean delete(Long id){
    	SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
            // Removes every row sharing this id, and returns true when at least one row was
            // removed.
            int rows = db.delete(TABLE_NAME, " " + ID + " = ? ", new String[] { id + "" });
            if(rows > 0){
                return true;
            }
        } catch (Exception e) {
			Log.e(LOG_TAG, " delete " + TABLE_NAME + " is error message:" + e.getMessage());
			e.printStackTrace();
		}
        finally{
    		try {
				dbHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		return false;
    }

}
