package com.app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载记录数据库：每个用户一个数据库文件和一张同名的表，名字都是 dbName。
 * RecordDao sets dbName before it builds the helper.
 */
public class RecordDBOpenHelper extends SQLiteOpenHelper {
	public static String dbName = "";
	private static final int VERSION = 1;
	/** The table name taken at construction, since onCreate runs later. */
	private final String table;

	public RecordDBOpenHelper(Context context) {
		super(context, dbName, null, VERSION);
		table = dbName;
	}

	/**
	 * record_id is unique, so adding the same record twice fails. The name is quoted as RecordDao
	 * quotes it: Chinese names need no quotes, but '-' and a leading digit do.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "record_id VARCHAR(20) UNIQUE, "
				+ "record_begin_time VARCHAR(20), "
				+ "record_end_time VARCHAR(20), "
				+ "is_down VARCHAR(2), "
				+ "path VARCHAR(200))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
