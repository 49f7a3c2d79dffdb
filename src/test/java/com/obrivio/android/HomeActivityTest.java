/*
 * Drives HomeActivity as the launcher starts it once the user is signed in. It checks the home
 * tab's user and label texts, the analytics session calls, and the info tab's links and share
 * text. It also runs each debug tab button and checks the request that follows on the test server.
 */
package com.obrivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.lib.SqliteAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class HomeActivityTest extends AppTest {
	private String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsTabsUserAndLabelWithAnAnalyticsSession() throws Exception {
		signIn(0);
		ActivityController<HomeActivity> controller = launch();
		HomeActivity home = controller.get();
		assertEquals(4, home.getTabHost().getTabWidget().getTabCount());
		assertEquals("Current User: driver@example.com", text(home, R.id.main_home_usertext));
		assertEquals("Dana's phone", text(home, R.id.main_home_phone_label));

		controller.pause();
		List<String> session = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalyticsSession"))
			session.add(item.msg);
		// The list is compared as a whole, so an extra or moved open, close or upload entry fails
		// the test.
		assertEquals(List.of("new session obrivio-dev", "open obrivio-dev", "upload obrivio-dev", "open obrivio-dev", "close obrivio-dev", "upload obrivio-dev"), session);
	}

	@Test
	public void infoTabOpensTermsPrivacyAndShare() throws Exception {
		signIn(0);
		HomeActivity home = launch().get();
		home.findViewById(R.id.main_info_terms).performClick();
		// Links are built from the configured server address, here the local test server.
		assertEquals(server.url + "/terms", shadowOf(app).getNextStartedActivity().getDataString());
		home.findViewById(R.id.main_info_privacy).performClick();
		assertEquals(server.url + "/privacy", shadowOf(app).getNextStartedActivity().getDataString());
		home.findViewById(R.id.main_info_share).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Taking safety mobile: " + server.url + "\n\nI'm using Obrivio, and think you should too!", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void debugTabButtonsDoWhatTheirHandlersSay() throws Exception {
		signIn(0);
		Preferences.set("speed_tracker", true);
		// The fake /add-trip echoes back the first trip key of the request as the saved id.
		server.answers.put("/add-trip", body -> "{\"success\": true, \"ids\": [" + body.getJSONObject("trips").keys().next() + "]}");
		HomeActivity home = launch().get();
		assertEquals(server.url, text(home, R.id.main_debug_server));

		home.findViewById(R.id.main_trip_force_start).performClick();
		SqliteAdapter db = SqliteAdapter.getInstance();
		assertTrue(db.isTripActive());
		assertTrue(Preferences.get(SpeedReceiver.DATA_KEY_mMoving, false));
		// Force start sets the moving flag, so refreshAlarm picks the 60 s moving interval.
		assertEquals(SpeedReceiver.ALARM_INTERVAL_MOVING_MS, alarmFor(SpeedReceiver.class.getName()).interval);
		db.addGps(now() - 60, 40, -75, 0, 0, 30, 5, false, 0);
		// A fix and a finish give the upload a completed trip to send.
		db.finishTrip();

		home.findViewById(R.id.main_trip_done).performClick();
		// The buttons only schedule work; the test fires each scheduled alarm itself and then
		// waits for the request on the server.
		fire(UploadReceiver.ACTION_FORCE_UPLOAD);
		waitFor(() -> server.count("/add-trip") == 1);
		home.findViewById(R.id.main_trip_reupload_all).performClick();
		fire(UploadReceiver.ACTION_FORCE_UPLOAD);
		// Reupload all sends the already uploaded trip again, so the count reaches 2.
		waitFor(() -> server.count("/add-trip") == 2);

		home.findViewById(R.id.main_settings_refresh).performClick();
		fire(UploadReceiver.ACTION_REFRESH_SETTINGS);
		waitFor(() -> server.count("/get-settings") == 1);
		home.findViewById(R.id.main_settings_save).performClick();
		fire(UploadReceiver.ACTION_SAVE_SETTINGS);
		waitFor(() -> server.count("/save-settings") == 1);
		// The saved label is the one from the sign-in answer, which shows that save sends the
		// stored phone settings.
		assertEquals("Dana's phone", server.last("/save-settings").getJSONObject("phoneSettings").getString("label"));

		home.findViewById(R.id.main_trip_reassess).performClick();
		assertEquals(TripReassessmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
