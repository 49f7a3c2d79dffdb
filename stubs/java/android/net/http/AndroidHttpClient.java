/*
 * Stand-in for Android's legacy HTTP client (android.net.http.AndroidHttpClient), which the
 * Android 15 runtime no longer carries. Only what RestClient calls: newInstance, handing on to
 * Apache HttpClient 4.5 with the user agent set. Plain http only.
 */
package android.net.http;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
	private AndroidHttpClient() {}

	/**
	 * A client that several threads may share, as RestClient's callers do.
	 */
	public static HttpClient newInstance(String userAgent, Context context) {
		// The context is ignored here, whereas Android's version uses it for an SSL session cache.
		DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}
}
