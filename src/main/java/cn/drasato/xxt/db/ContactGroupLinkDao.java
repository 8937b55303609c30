/*
 * Stores which contacts belong to which group, one row per group and contact pair, with the
 * contact's avatar and name copied in. insert adds a pair, delete takes one of the WHERE-clause
 * constants, count checks a pair with COUNT, and findByGroupId lists a group's members with
 * FIND_BY_GROUP_ID. Each method closes the helper in finally and turns any exception into a log
 * line and a fallback value.
 */
package cn.drasato.xxt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.drasato.xxt.domain.ContactGroupLink;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人与组关联实例对象数据库操作类
 */
public class ContactGroupLinkDao {

	/**
	 * Static, so every instance uses the helper set by the latest constructor.
	 */
	private static DBOpenHelper dbHelper;
	public static final String LOG_TAG = ContactGroupLinkDao.class.getName();

	public static final String TABLE_NAME = "contact_group_link";

	public static final String GROUP_ID = "group_id";
	public static final String OKAY_ID = "okay_id";
	public static final String AVATAR = "avatar";
	public static final String NAME = "name";

	/**
	 * The table has no key or unique constraint, so the same pair can be stored twice; COUNT
	 * reports how many rows hold a pair.
	 */
	public static final String CONTACT_GROUP_LINK_TABLE_CREATE = " CREATE TABLE contact_group_link ( "
			+ "group_id BIGINT,"
			+ "okay_id BIGINT,"
			+ "avatar TEXT, "
			+ "name TEXT );";

	public static final String FIND_BY_GROUP_ID = "select * from contact_group_link where group_id = ?";
	/**
	 * These two are WHERE clauses for delete, not full statements; DELETE_BY_ID binds group_id
	 * first, then okay_id, and DELETE removes a whole group.
	 */
	public static final String DELETE_BY_ID = " group_id = ? AND okay_id = ? ";
	public static final String DELETE = " group_id = ? ";
	public static final String COUNT = "select count(*) from contact_group_link where group_id = ? AND okay_id = ?";

	public ContactGroupLinkDao(Context context) {
		dbHelper = DBOpenHelper.getInstance(context);
	}

	/*
	 * 插入分组与联系人的关联
	 */
	public boolean insert(ContactGroupLink contactGroupLink) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(GROUP_ID, contactGroupLink.getGroupId());
			values.put(OKAY_ID, contactGroupLink.getOkayId());
			values.put(AVATAR, contactGroupLink.getAvatar());
			values.put(NAME, contactGroupLink.getName());
			// -1 means the insert failed; any stored row gets a rowid of at least 1.
			Long i = db.insert(TABLE_NAME, null, values);
			if (i > 0) return true;
		} catch (Exception e) {
			Log.e(LOG_TAG,
					" insert contactgrouplink is error message:"
							+ e.getMessage());
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return false;
	}

	/*
	 * 删除分组链接的成员联系人
	 */
	public boolean delete(String clause, String[] param) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Returns true only if at least one row matched the clause; a null clause deletes
			// every row of the table.
			int i = db.delete(TABLE_NAME, clause, param);
			if (i > 0) return true;
		} catch (Exception e) {
			Log.e(LOG_TAG,
					" delete contactgrouplink is error message:"
							+ e.getMessage());
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return false;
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
			// A count(*) query gives one row, so the loop ends holding that number; no row leaves
			// 0.
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG,
					" count contactgrouplink is error message:"
							+ e.getMessage());
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return count;
	}

	/*
	 * 按给定语句查询分组关联的联系人
	 */
	public List<ContactGroupLink> findByGroupId(String sql, String[] param) {
		List<ContactGroupLink> list = new ArrayList<ContactGroupLink>();
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, param);
			// Each row becomes one ContactGroupLink in cursor order; the query must return all
			// four columns, as select * does.
			while (cursor.moveToNext()) {
				ContactGroupLink contactGroupLink = new ContactGroupLink();
				contactGroupLink.setAvatar(cursor.getString(cursor
						.getColumnIndex(AVATAR)));
				contactGroupLink.setGroupId(cursor.getLong(cursor
						.getColumnIndex(GROUP_ID)));
				contactGroupLink.setName(cursor.getString(cursor
						.getColumnIndex(NAME)));
				contactGroupLink.setOkayId(cursor.getLong(cursor
						.getColumnIndex(OKAY_ID)));
				list.add(contactGroupLink);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, " findByGroupId contactgrouplink is error message:"
					+ e.getMessage());
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
		return list;
	}
}
