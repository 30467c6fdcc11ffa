/*
 * Holds one download-table row, with every value set once by the constructor and no setters;
 * getters expose the record id, begin time, is_down state and path.
 */
package com.app.download.domian;

/**
 * One row of the download table. is_down: "0" queued, "1" downloading, "2" done, "3" failed or
 * waiting again.
 */
public class Record {
	private int id;
	private String recordId;
	private String recordBeginTime;
	private String recordEndTime;
	private String isDown;
	private String path;

	public Record(int id, String recordId, String recordBeginTime,
			String recordEndTime, String isDown, String path) {
		this.id = id;
		this.recordId = recordId;
		this.recordBeginTime = recordBeginTime;
		this.recordEndTime = recordEndTime;
		this.isDown = isDown;
		this.path = path;
	}

	public String getRecordId() {
		return recordId;
	}

	public String getRecordBeginTime() {
		return recordBeginTime;
	}

	/**
	 * Returns the state as the text code stored in the table, so callers compare strings such as
	 * "2", not numbers.
	 */
	public String getIsDown() {
		return isDown;
	}

	public String getPath() {
		return path;
	}
}
