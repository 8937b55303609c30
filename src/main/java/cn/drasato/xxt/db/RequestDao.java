/*
 * Keeps request rows in the SQLite table request, one Request per row, through the helper from
 * DBOpenHelper.getInstance. Write methods build ContentValues from a Request and report success
 * from the row id or the update count. Read methods take their SQL and arguments from the caller,
 * usually the FIND_ALL, FIND_BY_ID and COUNT constants, and map columns by name. Every method
 * calls close on the helper in finally. On an exception a method logs it under LOG_TAG and returns
 * false, 0, or what it has read so far.
 */
package cn.drasato.xxt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.drasato.xxt.domain.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求操作类
 */
public class RequestDao {
    public static final String  TABLE_NAME           = "request";
    /**
     * OKAY_ID holds the value passed through getOkyId and setOkyId on Request.
     */
    public static final String  OKAY_ID = "okay_id";
    public static final String  ID                   = "id";
    public static final String  EASEMOB_ID                   = "easemob_id";
    public static final String  AVATAR               = "avatar";
    public static final String  NAME                 = "name";
    public static final String  REMARK               = "remark";
    public static final String  STATE                = "state";

    /**
     * ID is a plain BIGINT with no primary key or unique constraint, so the table can hold several
     * rows with the same id.
     */
    public static final String  REQUEST_TABLE_CREATE = " CREATE TABLE " + TABLE_NAME + " ( " + ID + " BIGINT, " + OKAY_ID
                                                             + " BIGINT, " + EASEMOB_ID + " TEXT, " + AVATAR + " TEXT, " + NAME + " TEXT, " + REMARK
                                                             + " TEXT, " + STATE + " INT ) ;";

    /**
     * Lists every request whose state is not 2, highest id first; rows with a NULL state are left
     * out too, since NULL != 2 is not true.
     */
    public static final String  FIND_ALL             = " select * from " + TABLE_NAME + " where "
                                                             + STATE + " != 2 order by "
                                                             + ID + " desc";

    /**
     * FIND_BY_ID and COUNT each take one argument, the id as a string.
     */
    public static final String  FIND_BY_ID           = " select " + " * from " + TABLE_NAME
                                                             + " where " + ID + " = ? ";

    /**
     * Yields one row holding the number of rows with that id, which count reads from column 0.
     */
    public static final String  COUNT                = " select count(*) from " + TABLE_NAME
                                                             + " where " + ID + " = ?";

    /**
     * Static, so each new RequestDao replaces the helper for all instances; every method reads it
     * at call time.
     */
    private static DBOpenHelper dbHelper;

    private static String       LOG_TAG              = RequestDao.class.getName();

    public RequestDao(Context context) {
        dbHelper = DBOpenHelper.getInstance(context);
    }

    public boolean insert(Request request) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            // Every column is written, including nulls from the Request; the id comes from the
            // caller, not from the database.
            cv.put(ID, request.getId());
            cv.put(OKAY_ID, request.getOkyId());
            cv.put(EASEMOB_ID, request.getEasemobId());
            cv.put(AVATAR, request.getAvatar());
            cv.put(NAME, request.getName());
            cv.put(REMARK, request.getRemark());
            cv.put(STATE, request.getState());
            Long insert = db.insert(TABLE_NAME, null, cv);
            // insert returns the new row id, or -1 on failure; only an id above 0 counts as
            // success.
            if (insert > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, " insert request is error message:" + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * sql must return the columns named below, as select * does; if a column is missing,
     * getColumnIndex gives -1, the read throws, and the rows mapped so far are returned.
     */
    public List<Request> findAll(String sql, String[] param) {
        List<Request> requestList = new ArrayList<Request>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, param);
            while (cursor.moveToNext()) {
                Request request = new Request();
                request.setAvatar(cursor.getString(cursor.getColumnIndex(AVATAR)));
                request.setEasemobId(cursor.getString(cursor.getColumnIndex(EASEMOB_ID)));
                request.setId(cursor.getLong(cursor.getColumnIndex(ID)));
                request.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                request.setRemark(cursor.getString(cursor.getColumnIndex(REMARK)));
                request.setOkyId(cursor.getLong(cursor.getColumnIndex(OKAY_ID)));
                request.setState(cursor.getInt(cursor.getColumnIndex(STATE)));
                requestList.add(request);
            }
            cursor.close();

            return requestList;

        } catch (Exception e) {
            Log.e(LOG_TAG, " findAll request is error message:" + e.getMessage());
            e.printStackTrace();
            return requestList;
        } finally {
            dbHelper.close();
        }

    }

    /**
     * Sets state on every row with the given id, since ids are not unique; a null id becomes the
     * string null, matches no row and returns false.
     */
    public boolean update(Long id, int state) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(STATE, state);
            String[] param = { id + "" };
            int count = db.update(TABLE_NAME, cv, " " + ID + " = ? ", param);
            if (count > 0)
                return true;
            return false;
        } catch (Exception e) {
            Log.e(LOG_TAG, " update request is error message:" + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Rewrites every column except ID on all rows whose id equals request.getId(); ID is only the
     * match key and is not changed.
     */
    public boolean update(Request request) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(OKAY_ID, request.getOkyId());
            cv.put(EASEMOB_ID, request.getEasemobId());
            cv.put(AVATAR, request.getAvatar());
            cv.put(NAME, request.getName());
            cv.put(REMARK, request.getRemark());
            cv.put(STATE, request.getState());

            String[] param = { request.getId() + "" };
            int count = db.update(TABLE_NAME, cv, " " + ID + " = ? ", param);
            if (count > 0)
                return true;
            return false;
        } catch (Exception e) {
            Log.e(LOG_TAG, " insert request is error message:" + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Returns the integer in the first column of the first row, such as the total from COUNT; the
     * loop returns on its first pass, and with no rows the result is 0, the same as on an
     * exception.
     */
    public int count(String sql, String[] param) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, param);
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return 0;

        } catch (Exception e) {
            Log.e(LOG_TAG, " findById request is error message:" + e.getMessage());
            e.printStackTrace();
            return 0;
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Returns only the first matching row even when several share the id, or null when none match.
     */
    public Request findById(String sql, String[] param) {
        Request request = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, param);
            while (cursor.moveToNext()) {
                request = new Request();
                request.setAvatar(cursor.getString(cursor.getColumnIndex(AVATAR)));
                request.setEasemobId(cursor.getString(cursor.getColumnIndex(EASEMOB_ID)));
                request.setId(cursor.getLong(cursor.getColumnIndex(ID)));
                request.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                request.setRemark(cursor.getString(cursor.getColumnIndex(REMARK)));
                request.setOkyId(cursor.getLong(cursor.getColumnIndex(OKAY_ID)));
                request.setState(cursor.getInt(cursor.getColumnIndex(STATE)));
                return request;
            }
            return null;
        } catch (Exception e) {
            Log.e(LOG_TAG, " findAll request is error message:" + e.getMessage());
            e.printStackTrace();
            // If the exception comes after the Request was created, it is returned with only some
            // fields set; before that point it is null.
            return request;
        } finally {
            dbHelper.close();
        }

    }
}
