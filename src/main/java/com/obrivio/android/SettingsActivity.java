/*
 * Shows the preference screen from R.xml.preferences and, on each resume, hands control to the
 * unlock flow when Login.requireUnlock says so. On pause it pushes a changed configuration out by
 * broadcasting ACTION_SAVE_SETTINGS and rescheduling the speed alarm.
 */
package com.obrivio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.LocalyticsHelper;
import com.cyvavo.android.lib.SettingsMagicSummariesActivity;
import com.obrivio.android.lib.Login;

/**
 * The settings screen, behind the unlock. Leaving it after a change saves the settings to the
 * server.
 */
public class SettingsActivity extends SettingsMagicSummariesActivity {
	private LocalyticsHelper mLocalytics = new LocalyticsHelper(this, R.string.localytics);

	public static void ensureDefaultPreferenceValuesAreSet(Context context) {
		ContextManager.ensureContext(context);
		// With readAgain false, the framework applies the XML defaults only the first time, so
		// values the user already set are kept.
		PreferenceManager.setDefaultValues(ContextManager.getContext(), R.xml.preferences, false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		addPreferencesFromResource(R.xml.preferences);
		mLocalytics.onCreate();
	}

	@Override
	public void onResume() {
		super.onResume();
		mLocalytics.onResume();
		if (Login.requireUnlock(this)) {
			Login.handleUnlockBanner(this);
		}
	}

	@Override
	public void onPause() {
		mLocalytics.onPause();
		super.onPause();
		if (preferenceWasChanged) {
			// Cleared first so a later pause with no new change does not save again.
			preferenceWasChanged = false;
			sendBroadcast(new Intent(UploadReceiver.ACTION_SAVE_SETTINGS));
			// The speed_tracker switch may have changed, and it decides whether the alarm runs at
			// all.
			SpeedReceiver.refreshAlarm(this);
		}
	}
}
