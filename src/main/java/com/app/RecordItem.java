package com.app;

/**
 * One recorded clip, filled in place by JvMediaPlayer.nativeGetRecordClipPageList.
 */
public class RecordItem {
	public int id;
	public String beginTime = "", endTime = "", vodHost = "";
	public int vodPort;

	public RecordItem() {
	}

	public int getId() {
		return id;
	}

	public String getBeginTime() {
		return beginTime;
	}
}
