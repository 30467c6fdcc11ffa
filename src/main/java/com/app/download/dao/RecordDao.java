/*
 * Keeps download records in a SQLite table named after the user and reads them back as Record
 * objects. Every method opens a database from the helper, runs one insert, delete, update or query
 * against that table, and closes it before returning, so no connection stays open between calls.
 * The status in the is_down column is a plain string chosen by the caller.
 */
package com.app.download.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.download.RecordDBOpenHelper;
import com.app.download.domian.Record;

import java.util.ArrayList;
import java.util.List;

public class RecordDao {
	private RecordDBOpenHelper dbHelper;
	/**
	 * Table name used by every query; it is empty until the constructor sets it.
	 */
	String dbName = "";
	public RecordDao(Context context,String userName) {
		// The helper's dbName is static, so each new RecordDao overwrites it for every helper, and
		// it is set before the helper is built.
		RecordDBOpenHelper.dbName=userName;
		dbHelper = new RecordDBOpenHelper(context);
		// Quoted, since the login allows names with '-' that SQL would read as an operator.
		this.dbName="\""+userName+"\"";
	}
	public boolean add(String recordId, String recordBeginTime, String recordEndTime,String isDown,String path) {
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("record_id", recordId);
		values.put("record_begin_time", recordBeginTime);
		values.put("record_end_time", recordEndTime);
		values.put("is_down", isDown);
		values.put("path",path);
		// insert returns the new row id, or -1 on error, and -1 is the only case that yields
		// false.
		long result = db.insert(dbName, null, values);
		if (result != -1) {
			flag = true;
		}
		db.close();
		return flag;

	}

	public boolean delete(String recordId) {
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes every row with this record_id; returns true if at least one row was removed and
		// false when none matched.
		int number = db.delete(dbName, "record_id=?", new String[] {recordId});
		if (number > 0) {
			flag = true;
		}
		db.close();
		return flag;
	}

	public boolean update(String isDown,String recordId) {
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("is_down", isDown);
		// Only is_down changes; all rows sharing the record_id are updated, and false means none
		// matched.
		int number = db.update(dbName, values,
				"record_id=? ", new String[] {recordId});
		if (number > 0) {
			flag = true;
		}
		db.close();
		return flag;
	}

	public Record find(String Id) {
		Record record = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(dbName, null,
				"record_id=?", new String[] {Id}, null, null, null);
		// Only the first matching row is read; with no match the method returns null.
		if (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String recordId = cursor.getString(cursor
					.getColumnIndex("record_id"));
			String recordBeginTime = cursor.getString(cursor
					.getColumnIndex("record_begin_time"));
			String recordEndTime = cursor.getString(cursor
					.getColumnIndex("record_end_time"));
			String isDown = cursor.getString(cursor
					.getColumnIndex("is_down"));
			String path = cursor.getString(cursor
					.getColumnIndex("path"));
			record = new Record(id,recordId, recordBeginTime, recordEndTime,isDown,path);

		}
		cursor.close();
		db.close();
		return record;

	}
	public List<Record> findAll() {
		   List<Record> records = new ArrayList<Record>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No selection or order is given, so all rows come back in the order SQLite returns them;
		// an empty table gives an empty list, never null.
		Cursor cursor = db.query(dbName, null,
				null, null, null, null, null);
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String recordId = cursor.getString(cursor
					.getColumnIndex("record_id"));
			String recordBeginTime = cursor.getString(cursor
					.getColumnIndex("record_begin_time"));
			String recordEndTime = cursor.getString(cursor
					.getColumnIndex("record_end_time"));
			String isDown = cursor.getString(cursor
					.getColumnIndex("is_down"));
			String path = cursor.getString(cursor
					.getColumnIndex("path"));
			Record record = new Record(id,recordId, recordBeginTime, recordEndTime,isDown,path);
		    records.add(record);

		}
		cursor.close();
		db.close();
		return records;

	}
}
