/*
 * Ties an analytics session's lifetime to an Activity. onCreate builds the session with a key read
 * from a string resource, then opens and uploads it. onResume reopens it, and onPause closes and
 * uploads it. onCreate must run first, since the other two use the session it creates.
 */
package com.cyvavo.android.lib;

import android.app.Activity;

import com.localytics.android.LocalyticsSession;

public class LocalyticsHelper {
	public final Activity parentActivity;
	public final int keyResourceId;
	public String key;
	public LocalyticsSession session;

	public LocalyticsHelper(final Activity parent, final int keyResourceId) {
		parentActivity = parent;
		this.keyResourceId = keyResourceId;
	}

	private void ensureSession() {
		// Ensures the shared application Context exists before the session is built from it.
		ContextManager.ensureContext(parentActivity);
		session = new LocalyticsSession(ContextManager.getContext(), key = parentActivity.getString(keyResourceId));
	}

	public void onCreate() {
		ensureSession();
		session.open();
		session.upload();
	}

	public void onResume() {
		session.open();
	}

	public void onPause() {
		session.close();
		session.upload();
	}
}
