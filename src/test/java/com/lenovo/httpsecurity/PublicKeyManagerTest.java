/*
 * Checks that PublicKeyManager needs a URL before it can build an instance, and that the key it
 * reports comes from the JSON its URL returns, with DEFAULT_VALUE as the result when that fetch
 * fails. A local HTTP server answers only /key, and it puts the request's Content-Security header
 * into leass.key_str.
 */
package com.lenovo.httpsecurity;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicKeyManagerTest {

	@Test
	public void keyComesFromTheUrlWithTheDefaultUntilItDoes() throws Exception {
		// With an empty URL, getInstance is expected to throw NullPointerException.
		PublicKeyManager.URL = "";
		try {
			PublicKeyManager.getInstance();
			fail("an instance without URL");
		} catch (NullPointerException expected) {
		}
		// Port 0 lets the system pick a free loopback port; the test reads the chosen port back
		// from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/key", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// the manager marks its own request as not encrypted
				byte[] body = ("{\"leass\":{\"key_str\":\"KEY-" + ex.getRequestHeaders().getFirst("Content-Security")
						+ "\"}}").getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		PublicKeyManager.DEFAULT_VALUE = "DEFAULT";
		// No context matches /missing, so the server answers 404 and the manager is expected to
		// fall back to DEFAULT.
		PublicKeyManager.URL = "http://localhost:" + server.getAddress().getPort() + "/missing";
		server.start();
		try {
			assertEquals("DEFAULT", PublicKeyManager.getInstance().getPublicKey());
			PublicKeyManager.URL = "http://localhost:" + server.getAddress().getPort() + "/key";
			// "KEY-0" shows that the manager sent Content-Security: 0. It also shows that
			// getInstance uses the new URL set just above.
			assertEquals("KEY-0", PublicKeyManager.getInstance().getPublicKey());
		} finally {
			server.stop(0);
		}
	}
}
