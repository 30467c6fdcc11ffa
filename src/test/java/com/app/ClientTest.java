/*
 * Exercises Client sign-in and sign-out under Robolectric. A client without a user gets -3 from
 * login. A guest signs in and loads five devices. After logout the refreshed device list is empty,
 * and the snapshot path ends in its fixed folder.
 */
package com.app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

	@Test
	public void logoutDropsTheDevicesAndSnapshotsLiveUnderLelink() {
		assertEquals(-3, new Client(null).login());
		User user = new User();
		user.name = "guest";
		user.password = "guest";
		Client client = new Client(user);
		assertEquals(0, client.login());
		client.updateDevices();
		assertEquals(5, client.getDeviceList().size());
		assertTrue(client.logout());
		client.updateDevices();
		assertTrue(client.getDeviceList().isEmpty());
		assertTrue(Client.getSnapPath().endsWith("/lelink"));
	}
}
