/*
 * Stand-in for the Localytics analytics SDK's session, which is not served: it sends nothing and
 * only logs each call, so the screens' session lifecycle can be followed in the log.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

public class LocalyticsSession {
	private static final String TAG = "LocalyticsSession";
	private final String key;

	public LocalyticsSession(Context context, String key) {
		this.key = key;
		Log.i(TAG, "new session " + key);
	}

	public void open() {
		Log.i(TAG, "open " + key);
	}

	/**
	 * This only logs, whereas the real SDK's upload sends the stored session data.
	 */
	public void upload() {
		Log.i(TAG, "upload " + key);
	}

	public void close() {
		Log.i(TAG, "close " + key);
	}
}
