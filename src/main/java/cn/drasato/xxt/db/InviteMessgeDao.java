/*
 * Deletes invitation rows from new_friends_msgs by sender username, using the shared DBOpenHelper
 * instance.
 */
package cn.drasato.xxt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 好友/群组邀请消息（new_friends_msgs 表）数据库操作类
 */
public class InviteMessgeDao {
	public static final String TABLE_NAME = "new_friends_msgs";
	public static final String COLUMN_NAME_FROM = "username";

	private DBOpenHelper dbHelper;

	public InviteMessgeDao(Context context) {
		dbHelper = DBOpenHelper.getInstance(context);
	}

	/**
	 * 删除该用户的邀请消息
	 * @param from
	 */
	public void deleteMessage(String from) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete(TABLE_NAME, COLUMN_NAME_FROM + " = ?", new String[] { from });
		} finally {
			// The helper is closed after every delete, even one that throws; the next call reopens
			// it through getWritableDatabase.
			dbHelper.close();
		}
	}
}
