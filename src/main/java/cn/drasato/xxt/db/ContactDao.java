/*
 * Stores contacts in a SQLite table and maps them to and from Contact objects. Writes build
 * ContentValues from the Contact getters. Reads run a caller-supplied SQL string, normally one of
 * the constants here, and copy each cursor row into a new Contact through the same column mapping.
 * Every method catches any exception, logs it and returns a fallback instead of throwing: false,
 * an empty list, null or 0. count with SELECT_COUNT tells whether an okay_id is already stored.
 */
package cn.drasato.xxt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.drasato.xxt.Constant;
import cn.drasato.xxt.domain.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method opens the shared helper and calls its close() in finally; the helper keeps its one
 * connection open for every thread (see DBOpenHelper.close).
 */
public class ContactDao {

	/**
	 * Fully qualified class name, used as the tag for every error log here.
	 */
	private static String LOG_TAG = ContactDao.class.getName();

	/**
	 * Static and set by each constructor, so all ContactDao instances use whichever helper the
	 * latest one obtained.
	 */
	private static DBOpenHelper dbHelper;
	public static final String TABLE_NAME = "contact";

	public static final String ID = "id";
	public static final String OKAY_ID = "okay_id";
	public static final String NAME = "name";
	public static final String MOBILE = "mobile";
	public static final String HEADER = "header";
	public static final String AVATAR = "avatar";
	public static final String GENDER = "gender";
	public static final String EASEMOB_ID = "easemob_id";
	public static final String PARENT_NAME = "parent_name";
	public static final String SCHOOL_NAME = "school_name";
	public static final String CLASS_ID = "class_id";
	public static final String CLASS_NAME = "class_name";
	public static final String STUDENT_NAME = "student_name";
	public static final String SUBJECT_NAME = "subject_name";
	public static final String SRC = "src";
	public static final String REMARK = "remark";
	public static final String ROLE = "role";
	public static final String TYPE = "type";
	public static final String IS_FRIEND = "is_friend";
	public static final String VERSION = "version";
	// 联系人表建表语句
	public static final String CONTACT_TABLE_CREATE = " CREATE TABLE  contact ( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "okay_id TEXT, "
			+ "avatar TEXT, "
			+ "role INTEGER, "
			+ "class_name TEXT,  "
			+ "class_id TEXT, "
			+ "easemob_id TEXT, "
			+ "gender TEXT, "
			+ "header TEXT, "
			+ "is_friend INT, "
			+ "mobile TEXT, "
			+ "name TEXT, "
			+ "parent_name TEXT, "
			+ "school_name TEXT, "
			+ "student_name TEXT, "
			+ "subject_name TEXT, "
			+ "type INTEGER, "
			+ "remark TEXT, "
			+ "src TEXT, "
			+ "version BIGINT " + ");";

	/**
	 * Query strings for findById, findAll and count; each takes its one value through the ?
	 * placeholder, which keeps that value out of the SQL text.
	 */
	public static final String FIND_BY_ID = " select * from contact where okay_id = ?";
	public static final String FIND_BY_EASEMOB = "select * from contact where easemob_id = ?";
	public static final String DELETE_ID = " delete from contact where okay_id = ?";
	public static final String FIND_BY_ISFRIEND = " select * from contact where is_friend = ? ";
	/**
	 * Selects contacts whose okay_id appears in contact_klass_link under the given klass_id;
	 * COUNT_KLASS counts the same set.
	 */
	public static final String FIND_BY_KLASS = " select * from contact where okay_id in (select okay_id from contact_klass_link where klass_id = ?) ";
	public static final String COUNT_KLASS = " select count(*) from contact where okay_id in (select okay_id from contact_klass_link where klass_id = ?) ";
	public static final String SELECT_COUNT = " select count(*) from contact where okay_id = ?";
	public static final String SELECT_FRIEND_COUNT = " select count(*) from contact where is_friend = ? ";
	public static final String FIND_BY_TEACHER = " select * from contact where role = ?";
	public static final String FIND_BY_TYPE = " select * from contact where type = ?";
	

	/**
	 * Rebinds the shared static helper; the DAO holds no other state.
	 */
	public ContactDao(Context context) {
		dbHelper = DBOpenHelper.getInstance(context);
	}

	/*
	 * 插入联系人
	 */
	public boolean insert(Contact contact) {
		try {
			// The class, parent, school, student and subject name columns are not written here and
			// stay NULL in a new row.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(OKAY_ID, contact.getOkayId());
			values.put(AVATAR, contact.getAvatar());
			values.put(ROLE, contact.getRole());
			values.put(EASEMOB_ID, contact.getEasemobId());
			values.put(GENDER, contact.getGender());
			values.put(HEADER, contact.getHeader());
			values.put(IS_FRIEND, contact.getIsFriend());
			values.put(MOBILE, contact.getMobile());
			values.put(NAME, contact.getName());
			values.put(TYPE, contact.getType());
			values.put(REMARK, contact.getRemark());
			values.put(SRC, contact.getSrc());
			values.put(VERSION, contact.getVersion());
			// insert returns the new row id, or -1 on failure; with AUTOINCREMENT ids start at 1,
			// so any success passes the > 0 test.
			Long i = db.insert(TABLE_NAME, null, values);
			if (i > 0) {
				return true;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, " insert contact is error message:" + e.getMessage());
			e.printStackTrace();
		} finally {
			// The finally block runs even after the return inside try, so close is reached on
			// every path.
			dbHelper.close();
		}
		return false;
	}
	
	/*
	 * 按 okay_id 模糊查询联系人
	 */
	public List<Contact> findLike(String name) {
		String sql = "select * from contact where okay_id like ? ";
		List<Contact> list = new ArrayList<Contact>();
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The pattern wraps the argument in %, so "12" matches okay_id values such as "3124";
			// a null argument becomes the text "%null%".
			Cursor cursor = db.rawQuery(sql, new String[]{"%" + name + "%"});
			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				// Reads back only the columns insert writes; the class and school columns are not
				// copied into the Contact.
				contact.setOkayId(cursor.getLong(cursor
						.getColumnIndex(OKAY_ID)));
				contact.setAvatar(cursor.getString(cursor.getColumnIndex(AVATAR)));
				contact.setRole(cursor.getInt(cursor.getColumnIndex(ROLE)));
				contact.setEasemobId(cursor.getString(cursor.getColumnIndex(EASEMOB_ID)));
				contact.setGender(cursor.getInt(cursor.getColumnIndex(GENDER)));
				contact.setHeader(cursor.getString(cursor.getColumnIndex(HEADER)));
				contact.setMobile(cursor.getString(cursor.getColumnIndex(MOBILE)));
				contact.setName(cursor.getString(cursor.getColumnIndex(NAME)));
				contact.setIsFriend(cursor.getInt(cursor.getColumnIndex(IS_FRIEND)));
				contact.setSrc(cursor.getString(cursor.getColumnIndex(SRC)));
				contact.setRemark(cursor.getString(cursor.getColumnIndex(REMARK)));
				contact.setVersion(cursor.getLong(cursor.getColumnIndex(VERSION)));
			
				list.add(contact);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, " findAll contact is error message:" + e.getMessage());
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return list;
	}
	
	
	/*
	 * 按给定语句查询联系人列表
	 */
	public List<Contact> findAll(String sql, String[] param) {
		List<Contact> list = new ArrayList<Contact>();
		// The SQL must return every mapped column, as the select * constants do; one Contact is
		// built per cursor row and appended in cursor order, and an empty result gives an empty
		// list.
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, param);
			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				contact.setOkayId(cursor.getLong(cursor
						.getColumnIndex(OKAY_ID)));
				contact.setAvatar(cursor.getString(cursor.getColumnIndex(AVATAR)));
				contact.setRole(cursor.getInt(cursor.getColumnIndex(ROLE)));
				contact.setEasemobId(cursor.getString(cursor.getColumnIndex(EASEMOB_ID)));
				contact.setGender(cursor.getInt(cursor.getColumnIndex(GENDER)));
				contact.setHeader(cursor.getString(cursor.getColumnIndex(HEADER)));
				contact.setMobile(cursor.getString(cursor.getColumnIndex(MOBILE)));
				contact.setName(cursor.getString(cursor.getColumnIndex(NAME)));
				contact.setIsFriend(cursor.getInt(cursor.getColumnIndex(IS_FRIEND)));
				contact.setSrc(cursor.getString(cursor.getColumnIndex(SRC)));
				contact.setRemark(cursor.getString(cursor.getColumnIndex(REMARK)));
				contact.setVersion(cursor.getLong(cursor.getColumnIndex(VERSION)));
			
				list.add(contact);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, " findAll contact is error message:" + e.getMessage());
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return list;
	}
	

	/*
	 * 按 okay_id 删除联系人
	 */
	public boolean delete(Long okay_id) {
        try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The id becomes a string by concatenation for the bound argument; true only if at
                // least one row was removed, so a missing id and an error both give false.
                int i = db.delete(TABLE_NAME, OKAY_ID + " = ?", new String[]{okay_id+""});
                if (i > 0) return true;
             } catch (Exception e) {
                  Log.e(LOG_TAG,
                       " delete contact is error message:" + e.getMessage());
                   e.printStackTrace();
               } finally {
                dbHelper.close();
              }
              return false;
	}
	
	/*
	 * 按好友标记删除联系人
	 */
	public boolean delete(int flag) {
        try {
        		SQLiteDatabase db = dbHelper.getWritableDatabase();
        		// Removes every contact whose is_friend equals flag; zero matches returns false.
        		int i = db.delete(TABLE_NAME, IS_FRIEND + " = ? ", new String[]{flag+""});
        		if(i > 0) return true;
        } catch(Exception e){
               Log.e(LOG_TAG, " delete contact is error message:" + e.getMessage());
               e.printStackTrace();
        } finally {
            dbHelper.close();
        }
         return false;
	}

	/*
	 * 将联系人标记为好友
	 */
	public boolean update(Long okay_id) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Sets only the friend flag to ISFRIEND_YES, on every row with that okay_id.
			values.put(IS_FRIEND, Constant.Contact.ISFRIEND_YES);
			int i = db.update(TABLE_NAME, values, OKAY_ID + " = ? ", new String[]{okay_id+""});
			if (i > 0)	return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, " update contact is error message:" + e.getMessage());
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return false;
	}
	
	/*
	 * 更新联系人信息
	 */
	public boolean update(Contact contact) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Overwrites only avatar, header, gender, mobile, name, remark and version; role,
			// type, is_friend, easemob_id and src keep their stored values.
			values.put(AVATAR, contact.getAvatar());
			values.put(HEADER, contact.getHeader());
			values.put(GENDER, contact.getGender());
			values.put(MOBILE, contact.getMobile());
			values.put(NAME, contact.getName());
			values.put(REMARK, contact.getRemark());
			values.put(VERSION, contact.getVersion());
			
			// Rows are matched on the contact's okay_id; if none match, update returns 0 and the
			// method gives false.
			int i = db.update(TABLE_NAME, values, OKAY_ID + " = ? ", new String[]{contact.getOkayId()+""});
			if (i > 0)	return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, " update contact is error message:" + e.getMessage());
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return false;
	}

	/*
	 * 按给定语句查询单个联系人，多条时取最后一条
	 */
	public Contact findById(String sql, String[] param) {
		Contact contact = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, param);
			// When the query matches no row, contact stays null; null is also returned after an
			// error.
			while (cursor.moveToNext()) {
				contact = new Contact();
				contact.setOkayId(cursor.getLong(cursor
						.getColumnIndex(OKAY_ID)));
				contact.setAvatar(cursor.getString(cursor.getColumnIndex(AVATAR)));
				contact.setRole(cursor.getInt(cursor.getColumnIndex(ROLE)));
				contact.setEasemobId(cursor.getString(cursor.getColumnIndex(EASEMOB_ID)));
				contact.setGender(cursor.getInt(cursor.getColumnIndex(GENDER)));
				contact.setHeader(cursor.getString(cursor.getColumnIndex(HEADER)));
				contact.setMobile(cursor.getString(cursor.getColumnIndex(MOBILE)));
				contact.setName(cursor.getString(cursor.getColumnIndex(NAME)));
				contact.setIsFriend(cursor.getInt(cursor.getColumnIndex(IS_FRIEND)));
				contact.setSrc(cursor.getString(cursor.getColumnIndex(SRC)));
				contact.setRemark(cursor.getString(cursor.getColumnIndex(REMARK)));
				contact.setVersion(cursor.getLong(cursor.getColumnIndex(VERSION)));
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, " findById contact is error message:" + e.getMessage());
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return contact;
	}


	/**
	 * 查询形成结果数量
	 * 
	 * @param sql
	 * @param param
	 * @return
	 */
	public int count(String sql, String[] param) {
		int count = 0;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, param);
			// Keeps the first column of the last row; a count(*) query gives one row, so three
			// matching contacts return 3, and an empty cursor leaves 0.
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, " findById contact is error message:" + e.getMessage());
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return count;
	}
}
