/*
 * Holds the table and column names of the study table and the SQL that creates it; no method here
 * runs a query.
 */
package cn.drasato.xxt.db;

/**
 * 学习资料 数据表定义
 */
public class StudyDao {
	public static final String TABLE_NAME = "study";
	public static final String STUDY_ID = "id";
	public static final String STUDY_TYPE = "type";
	public static final String ISSUER = "issuer";
	public static final String CLICKS = "clicks";
	public static final String TITLE = "title";
	public static final String LOCAL_URL = "local_url";
	public static final String REMOTE_URL = "remote_url";

	/**
	 * id is an autoincrementing key; type and clicks are INTEGER and the other columns are TEXT.
	 */
	public static final String STUDY_TABLE_CREATE = "CREATE TABLE " + TABLE_NAME
			+ " (" + STUDY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ STUDY_TYPE + " INTEGER, " + ISSUER + " TEXT, " + CLICKS
			+ " INTEGER, " + TITLE + " TEXT, " + LOCAL_URL + " TEXT, "
			+ REMOTE_URL + " TEXT); ";

}
