/*
 * Stores and reads note rows in the SQLite table notes through the helper from
 * DBOpenHelper.getInstance, mapping each row to a Note column by column. Writes skip null fields,
 * so those columns stay NULL, and reads copy every column back by name. Each list method opens the
 * database, runs one query, collects rows into a new list and calls close on the helper in
 * finally. On any exception a list method prints the trace and returns the rows read so far. The
 * two cursor methods instead hand the open Cursor to the caller.
 */
package cn.drasato.xxt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import cn.drasato.xxt.domain.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * 学习攻略 数据库操作类
 */
public class NoteDao {
	/**
	 * Table and column names shared by NOTE_TABLE_CREATE and by every insert and query here; rows
	 * are read back by these names through getColumnIndex.
	 */
	public static final String TABLE_NAME = "notes";
	public static final String NOTE_ID = "_id";
	public static final String NOTE_NAME = "notename";
	public static final String ISSUER = "issuer";
	public static final String HEAD_PORTRAIT = "portrait";
	public static final String TITLE = "title";
	public static final String CONTENT = "content";
	public static final String TIME = "time";
	public static final String IMAGE_URL = "image";
	/**
	 * SRC holds a source number; the javadoc of getNoteListBySrc lists 0 to 5, and the save
	 * methods store it only inside a range.
	 */
	public static final String SRC = "src";
	public static final String DETAIL = "detail";

	/**
	 * Plain DROP TABLE without IF EXISTS, so running it when the table is absent raises an
	 * SQLiteException.
	 */
	public static final String NOTE_TABLE_DELETE = "DROP TABLE "
			+ TABLE_NAME;
	/**
	 * _id is an autoincrementing key that no method here reads or sets; SRC is the only INTEGER
	 * data column and TIME is TEXT, so ordering by TIME sorts the stored strings.
	 */
	public static final String NOTE_TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
			+ " (" + NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ NOTE_NAME + " TEXT, " + ISSUER + " TEXT, " + HEAD_PORTRAIT
			+ " TEXT, " + TITLE + " TEXT, " + CONTENT + " TEXT, " + TIME
			+ " TEXT, " + IMAGE_URL + " TEXT, " + SRC + " INTEGER, " + DETAIL
			+ " TEXT); ";
	/**
	 * Helper used by every method to open the database, and closed in each finally block.
	 */
	private DBOpenHelper openHelper;

	public NoteDao(Context context) {
		openHelper = DBOpenHelper.getInstance(context);
	}

	/**
	 * 保存一条学习攻略记录
	 * 
	 * @return true:成功 false:失败
	 */
	public boolean saveNote(Note note) {
		// A null note is rejected before the database is opened, so nothing is inserted.
		if (note == null) {
			return false;
		}
		try {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Only non-null fields are put, so a missing field leaves its column NULL instead of
			// failing the insert.
			if (note.getPortrait() != null)
				values.put(HEAD_PORTRAIT, note.getPortrait());
			if (note.getNoteName() != null)
				values.put(NOTE_NAME, note.getNoteName());
			if (note.getIssuer() != null)
				values.put(ISSUER, note.getIssuer());
			if (note.getTitle() != null)
				values.put(TITLE, note.getTitle());
			if (note.getContent() != null)
				values.put(CONTENT, note.getContent());
			if (note.getTime() != null)
				values.put(TIME, note.getTime());
			if (note.getDetail() != null)
				values.put(DETAIL, note.getDetail());
			if (note.getImageUrl() != null)
				values.put(IMAGE_URL, note.getImageUrl());
			// SRC is put only for 0 to 5 inclusive; for example src 7 or -1 leaves the column
			// NULL.
			if (note.getSrc() >= 0 && note.getSrc() <= 5)
				values.put(SRC, note.getSrc());
			if (!db.isOpen()) {
				return false;
			}
			// insert returns the new row id, or -1 when the row could not be written, which turns
			// into false.
			long result = db.insert(TABLE_NAME, null, values);
			if (result >= 0)
				return true;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The shared helper keeps its connection open (DBOpenHelper.close does nothing), so a
			// Cursor handed out by getCursor stays usable.
			openHelper.close();
		}
	}

	/**
	 * 保存一组学习攻略
	 */
	public void saveNoteList(List<Note> list) {
		try {
			// A null list throws at the loop; the exception is caught and printed, and nothing is
			// saved.
			SQLiteDatabase db = openHelper.getWritableDatabase();
			if (!db.isOpen()) {
				return;
			}
			// Rows are inserted one by one outside a transaction, so an exception on one note
			// stops the loop but keeps the rows already inserted; an insert that returns -1 is
			// ignored and the loop goes on.
			for (Note note : list) {
				ContentValues values = new ContentValues();
				if (note.getPortrait() != null)
					values.put(HEAD_PORTRAIT, note.getPortrait());
				if (note.getNoteName() != null)
					values.put(NOTE_NAME, note.getNoteName());
				if (note.getIssuer() != null)
					values.put(ISSUER, note.getIssuer());
				if (note.getTitle() != null)
					values.put(TITLE, note.getTitle());
				if (note.getContent() != null)
					values.put(CONTENT, note.getContent());
				if (note.getTime() != null)
					values.put(TIME, note.getTime());
				if (note.getDetail() != null)
					values.put(DETAIL, note.getDetail());
				if (note.getImageUrl() != null)
					values.put(IMAGE_URL, note.getImageUrl());
				// Here only 1 to 5 is accepted, so a note with src 0 is saved with SRC NULL,
				// unlike in saveNote.
				if (note.getSrc() > 0 && note.getSrc() <= 5)
					values.put(SRC, note.getSrc());
				if (db.isOpen()) {
					db.insert(TABLE_NAME, null, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			openHelper.close();
		}
	}

	/**
	 * 获取所有学习攻略
	 */
	public List<Note> getNoteList() {
		// The list is created before the try so the catch can return the rows read up to the
		// failure; if the database is not open it stays empty.
		List<Note> list = new ArrayList<Note>();
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			if (db.isOpen()) {
				Cursor cursor = db.rawQuery("select * from " + TABLE_NAME,
						null);
				while (cursor.moveToNext()) {
					Note note = new Note();
					note.setPortrait(cursor.getString(cursor
							.getColumnIndex(HEAD_PORTRAIT)));
					note.setTime(cursor.getString(cursor.getColumnIndex(TIME)));
					note.setNoteName(cursor.getString(cursor.getColumnIndex(NOTE_NAME)));
					note.setIssuer(cursor.getString(cursor
							.getColumnIndex(ISSUER)));
					note.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
					note.setContent(cursor.getString(cursor
							.getColumnIndex(CONTENT)));
					note.setDetail(cursor.getString(cursor
							.getColumnIndex(DETAIL)));
					note.setImageUrl(cursor.getString(cursor
							.getColumnIndex(IMAGE_URL)));
					note.setSrc(cursor.getInt(cursor.getColumnIndex(SRC)));
					list.add(note);
				}
				cursor.close();
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			openHelper.close();
		}
	}

	/**
	 * 以分页的形式获取学习攻略
	 * 
	 * @param page
	 *            页码(0,1,2,3,4.....)
	 */
	public List<Note> getNoteListByPage(int page) {
		List<Note> list = new ArrayList<Note>();
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			Cursor cursor = null;
			if (db.isOpen()) {
				try {
					// Rows are sorted by TIME descending, then limit offset,count skips page*15
					// rows and takes 15; page 2 gives limit 30,15, the 31st to 45th rows.
					cursor = db.rawQuery("select * from " + TABLE_NAME
							+ " order by " + TIME
							+ " desc limit " + page
							* 15 + ","
							+ 15, null);
				} catch (SQLiteException e) {
					// 表不存在时重新建表
					db.execSQL(NOTE_TABLE_CREATE);
					// Any SQLiteException from the query lands here, not only a missing table; if
					// the table already exists, NOTE_TABLE_CREATE throws again and the outer catch
					// returns the empty list.
					return list;
				}
				while (cursor.moveToNext()) {
					Note note = new Note();
					note.setPortrait(cursor.getString(cursor
							.getColumnIndex(HEAD_PORTRAIT)));
					note.setNoteName(cursor.getString(cursor
							.getColumnIndex(NOTE_NAME)));
					note.setIssuer(cursor.getString(cursor
							.getColumnIndex(ISSUER)));
					note.setTitle(cursor
							.getString(cursor.getColumnIndex(TITLE)));
					note.setContent(cursor.getString(cursor
							.getColumnIndex(CONTENT)));
					note.setDetail(cursor.getString(cursor
							.getColumnIndex(DETAIL)));

					note.setTime(cursor
							.getString(cursor.getColumnIndex(TIME)));
					note.setImageUrl(cursor.getString(cursor
							.getColumnIndex(IMAGE_URL)));
					note.setSrc(cursor.getInt(cursor.getColumnIndex(SRC)));
					list.add(note);
				}
				cursor.close();
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			openHelper.close();
		}
	}

	/**
	 * 获取某一来源的全部通知(按时间倒序)
	 * 
	 * @param src
	 *            来源(0学校 1平台 2区 3市 4省 5班级)
	 */
	public List<Note> getNoteListBySrc(int src) {
		List<Note> list = new ArrayList<Note>();
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			if (db.isOpen()) {
				// src is bound as a string argument; SQLite compares it numerically against the
				// INTEGER column, and rows with SRC NULL never match.
				Cursor cursor = db.rawQuery("select * from " + TABLE_NAME
						+ " where " + SRC + " = ? order by " + TIME + " desc",
						new String[] { String.valueOf(src) });
				while (cursor.moveToNext()) {
					Note note = new Note();
					note.setPortrait(cursor.getString(cursor
							.getColumnIndex(HEAD_PORTRAIT)));
					note.setNoteName(cursor.getString(cursor
							.getColumnIndex(NOTE_NAME)));
					note.setIssuer(cursor.getString(cursor
							.getColumnIndex(ISSUER)));
					note.setTitle(cursor
							.getString(cursor.getColumnIndex(TITLE)));
					note.setContent(cursor.getString(cursor
							.getColumnIndex(CONTENT)));
					note.setDetail(cursor.getString(cursor
							.getColumnIndex(DETAIL)));
					note.setTime(cursor
							.getString(cursor.getColumnIndex(TIME)));
					note.setImageUrl(cursor.getString(cursor
							.getColumnIndex(IMAGE_URL)));
					note.setSrc(cursor.getInt(cursor.getColumnIndex(SRC)));
					list.add(note);
				}
				cursor.close();
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			openHelper.close();
		}
	}

	/**
	 * 获取所有不重复的攻略名称及来源
	 */
	public List<Note> getAllNoteName() {
		List<Note> list = new ArrayList<Note>();
		try {
			SQLiteDatabase db = openHelper.getReadableDatabase();
			if (db.isOpen()) {
				// Each distinct pair of name and src comes back once, so two rows named A with src
				// 1 and one named A with src 2 give two entries; the other Note fields keep their
				// defaults.
				Cursor cursor = db.rawQuery("select distinct " + NOTE_NAME
						+ "," + SRC + " from " + TABLE_NAME, null);
				while (cursor.moveToNext()) {
					Note note = new Note();
					note.setSrc(cursor.getInt(cursor.getColumnIndex(SRC)));
					note.setNoteName(cursor.getString(cursor.getColumnIndex(NOTE_NAME)));
					list.add(note);
				}
				cursor.close();
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			openHelper.close();
		}
	}
	
	/**
	 * 获取所有学习攻略指针
	 */
	public Cursor getCursor() {
		// The caller owns the returned Cursor and must close it.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// All rows, in no set order; the Cursor depends on the database staying open after this
		// method returns.
		return db.rawQuery("select * from " + TABLE_NAME, null);
	}

	/**
	 * 获取学习攻略指针(分页形式)
	 * 
	 * @param page
	 *            页码(0,1,2,3,4.....)
	 */
	public Cursor getCursorByPage(int page) {
		// There is no order by here, so pages follow the table's stored order rather than TIME;
		// page 1 gives limit 15,15.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// 15 rows a page, as in getNoteListByPage.
		return db.rawQuery("select * from " + TABLE_NAME + " limit "
				+ page * 15 + "," + 15, null);
	}
}
