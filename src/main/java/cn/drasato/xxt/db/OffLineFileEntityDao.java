/*
 * Maps OffLineFileEntity objects to the OFF_LINE_FILE_ENTITY table for the greenDAO AbstractDao
 * base class, keyed by the URL text column. Properties gives each field's position, type and
 * column name. createTable builds the columns in that same order, bindValues writes an entity into
 * a statement at those positions plus one, and the two readEntity methods read a cursor row back
 * starting at an offset. Nullable columns map to null wrapper values, and the completed flag is
 * stored as the integer 1 or 0.
 */
package cn.drasato.xxt.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table OFF_LINE_FILE_ENTITY.
 */
public class OffLineFileEntityDao extends AbstractDao<OffLineFileEntity, String> {

    /**
     * Table name for the base class; it matches the name used in createTable and dropTable.
     */
    public static final String TABLENAME = "OFF_LINE_FILE_ENTITY";

    /**
     * Properties of entity OffLineFileEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives the column position, Java type, field name, whether it is the
         * primary key, and the column name; Url is the only key, and positions 0 to 8 must match
         * the column order in createTable and the offsets in readEntity.
         */
        public final static Property Url = new Property(0, String.class, "url", true, "URL");
        public final static Property File = new Property(1, String.class, "file", false, "FILE");
        public final static Property Tempfile = new Property(2, String.class, "tempfile", false, "TEMPFILE");
        public final static Property TotalSize = new Property(3, Long.class, "totalSize", false, "TOTAL_SIZE");
        public final static Property Status = new Property(4, Integer.class, "status", false, "STATUS");
        public final static Property Completed = new Property(5, Boolean.class, "completed", false, "COMPLETED");
        public final static Property PreviousFileSize = new Property(6, Long.class, "previousFileSize", false, "PREVIOUS_FILE_SIZE");
        public final static Property Ext = new Property(7, String.class, "ext", false, "EXT");
        public final static Property Time = new Property(8, Long.class, "time", false, "TIME");
    }


    /**
     * Builds the DAO from a DaoConfig alone, without a DaoSession.
     */
    public OffLineFileEntityDao(DaoConfig config) {
        super(config);
    }
    
    public OffLineFileEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // URL is the TEXT primary key, FILE and TEMPFILE are NOT NULL, and the rest may be NULL;
        // COMPLETED is an INTEGER holding 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "'OFF_LINE_FILE_ENTITY' (" +
                "'URL' TEXT PRIMARY KEY NOT NULL ," + // 0: url
                "'FILE' TEXT NOT NULL ," + // 1: file
                "'TEMPFILE' TEXT NOT NULL ," + // 2: tempFile
                "'TOTAL_SIZE' INTEGER," + // 3: totalSize
                "'STATUS' INTEGER," + // 4: status
                "'COMPLETED' INTEGER," + // 5: completed
                "'PREVIOUS_FILE_SIZE' INTEGER," + // 6: previousFileSize
                "'EXT' TEXT," + // 7: ext
                "'TIME' INTEGER);"); // 8: time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'OFF_LINE_FILE_ENTITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, OffLineFileEntity entity) {
        // The statement is reused between entities, so clearing it first makes every column
        // skipped below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        String url = entity.getUrl();
        if (url != null) {
            // Bind indexes are 1-based, one more than the Property position, so url goes to 1 and
            // time to 9.
            stmt.bindString(1, url);
        }
        // file and tempfile are bound with no null check; bindString rejects a null value with an
        // IllegalArgumentException, in line with their NOT NULL columns.
        stmt.bindString(2, entity.getFile());
        stmt.bindString(3, entity.getTempfile());
 
        Long totalSize = entity.getTotalSize();
        if (totalSize != null) {
            stmt.bindLong(4, totalSize);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(5, status);
        }
 
        Boolean completed = entity.getCompleted();
        if (completed != null) {
            // true is stored as 1 and false as 0; readEntity turns any nonzero value back into
            // true.
            stmt.bindLong(6, completed ? 1l: 0l);
        }
 
        Long previousFileSize = entity.getPreviousFileSize();
        if (previousFileSize != null) {
            stmt.bindLong(7, previousFileSize);
        }
 
        String ext = entity.getExt();
        if (ext != null) {
            stmt.bindString(8, ext);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(9, time);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the URL column at the row's offset, or null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OffLineFileEntity readEntity(Cursor cursor, int offset) {
        // Reads the nine columns from offset to offset+8 in Property order; FILE and TEMPFILE are
        // read without a NULL check, and each other column becomes null when NULL, so a NULL
        // COMPLETED gives null rather than false.
        OffLineFileEntity entity = new OffLineFileEntity(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // url
            cursor.getString(offset + 1), // file
            cursor.getString(offset + 2), // tempFile
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // totalSize
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // status
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // completed
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // previousFileSize
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // ext
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OffLineFileEntity entity, int offset) {
        // Fills an existing entity from the same nine columns, with the same NULL rules as the
        // readEntity above.
        entity.setUrl(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setFile(cursor.getString(offset + 1));
        entity.setTempfile(cursor.getString(offset + 2));
        entity.setTotalSize(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setCompleted(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setPreviousFileSize(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setExt(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTime(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(OffLineFileEntity entity, long rowId) {
        // The key is the URL text, not the SQLite row id, so rowId is ignored and the entity's own
        // url is returned.
        return entity.getUrl();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(OffLineFileEntity entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getUrl();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True tells the base class that an entity's fields can be set after creation, as the
        // second readEntity does.
        return true;
    }
    
}
