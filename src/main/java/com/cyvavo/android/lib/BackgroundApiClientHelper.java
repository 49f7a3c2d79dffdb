/*
 * Runs an ApiClient POST on a new thread and reports to a Handler. It always sends WHAT_START
 * first. It then sends either WHAT_FINISH carrying the parsed JSONObject or WHAT_EXCEPTION
 * carrying whatever was thrown.
 */
package com.cyvavo.android.lib;

import android.os.Handler;

import org.json.JSONObject;

public class BackgroundApiClientHelper {
	public static final int
		WHAT_START = 0,
		WHAT_FINISH = 1,
		WHAT_EXCEPTION = 2;

	static public void post(final ApiClient client, final String url, final JSONObject params, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendMessage(handler.obtainMessage(WHAT_START));
				try {
					JSONObject ret = client.post(url, params);
					handler.sendMessage(handler.obtainMessage(WHAT_FINISH, ret));
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(WHAT_EXCEPTION, e));
				}
			}
		}).start();
	}

	static public void post(final ApiClient client, final String url, final Handler handler) {
		post(client, url, null, handler);
	}
}
