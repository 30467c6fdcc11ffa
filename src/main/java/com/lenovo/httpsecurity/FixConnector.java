/*
 * Callback contract for adjusting an HttpURLConnection handed in by the caller.
 */
package com.lenovo.httpsecurity;

import java.net.HttpURLConnection;

public interface FixConnector {
	public void fixConnection(HttpURLConnection con);
}
