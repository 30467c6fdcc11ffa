/*
 * One Robolectric test checks RecordDao, which keeps download records per user name. add rejects a
 * duplicate id, update and delete report whether a row matched, and one user's records are
 * invisible to another. The guest name mixes non-ASCII letters and a hyphen yet still gets records
 * of its own.
 */
package com.app.download.dao;

import static org.junit.Assert.*;

import com.app.download.domian.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordDaoTest {

	@Test
	public void oneTablePerUserWithUniqueRecords() {
		RecordDao demo = new RecordDao(RuntimeEnvironment.getApplication(), "demo");
		assertTrue(demo.add("7", "2026-01-01 10:00:00", "2026-01-01 10:01:30", "0", "/x/7.mp4"));
		// Adding the same id again returns false.
		assertFalse(demo.add("7", "2026-01-01 10:00:00", "2026-01-01 10:01:30", "0", "/x/7.mp4"));
		assertTrue(demo.add("8", "b", "e", "0", "/x/8.mp4"));

		RecordDao guest = new RecordDao(RuntimeEnvironment.getApplication(), "游客-1");
		assertTrue(guest.findAll().isEmpty());
		assertTrue(guest.add("7", "b", "e", "0", "/y/7.mp4"));

		assertTrue(demo.update("2", "7"));
		// update returns false for an id that is absent.
		assertFalse(demo.update("2", "99"));
		Record r = demo.find("7");
		assertEquals("2", r.getIsDown());
		assertEquals("2026-01-01 10:00:00", r.getRecordBeginTime());
		assertEquals("/x/7.mp4", r.getPath());
		// The guest's record with the same id keeps its own status.
		assertEquals("0", guest.find("7").getIsDown());

		assertTrue(demo.delete("7"));
		// A second delete returns false, and only record 8 remains.
		assertFalse(demo.delete("7"));
		assertNull(demo.find("7"));
		assertEquals(1, demo.findAll().size());
		assertEquals("8", demo.findAll().get(0).getRecordId());
	}
}
