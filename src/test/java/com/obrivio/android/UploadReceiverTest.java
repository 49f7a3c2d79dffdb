/*
 * Records trips straight into the SQLite store, then sends UploadReceiver's broadcasts and checks
 * the /add-trip requests that reach the test server. The tests also read the upload time
 * preferences and the alarm scheduled for ACTION_UPLOAD. Uploading runs off the main thread, so
 * the tests wait for request counts rather than asserting right away.
 */
package com.obrivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.lib.SqliteAdapter;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class UploadReceiverTest extends AppTest {
	private SqliteAdapter db;

	@Before
	public void signedIn() throws Exception {
		signIn(0);
		db = SqliteAdapter.getInstance(app);
		// the server stores what it gets and answers with the trip ids
		server.answers.put("/add-trip", body -> "{\"success\": true, \"ids\": [" + body.getJSONObject("trips").keys().next() + "]}");
	}

	/** A finished trip with two fixes, one acceleration sample, and a call and a text during it. */
	private void recordTrip(double start) {
		// The flags passed to addCall and addMessage are opposite here, which gives one of each
		// kind.
		db.startTrip();
		db.addGps(start, 40, -75, 0, 0, 30, 5, false, 0);
		db.addAcceleration(1, 0, 0, 0, 0, 9.8, 1, 0, 0, 1, start + 1, -1);
		db.addCall(start + 2, "5550001", true);
		// This ends the call three seconds after the trip's first fix, inside the trip.
		db.endActiveCalls(start + 3);
		db.addMessage(start + 4, "5550002", false);
		db.addGps(start + 60, 40.01, -75, 0, 0, 0, 5, false, 0);
		db.finishTrip();
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the receiver, and any upload it starts still finishes in the background.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void endTripUploadsFinishedTripsOnce() throws Exception {
		// Two trips give two /add-trip requests, one per trip; the server's answer confirms only
		// the first key of each request's trips object.
		recordTrip(now() - 7200);
		recordTrip(now() - 3600);
		broadcast(new Intent(UploadReceiver.ACTION_ENDTRIP));
		waitFor(() -> server.count("/add-trip") == 2 && Preferences.get(UploadReceiver.DATA_KEY_mLastUpload, 0.0) > 0);
		JSONObject trips = server.last("/add-trip").getJSONObject("trips");
		JSONObject trip = trips.getJSONObject(trips.keys().next());
		assertEquals(2, trip.getJSONArray("gps").length());
		// Acceleration is sent as a JSON object, so its length counts keys, here one sample.
		assertEquals(1, trip.getJSONObject("acceleration").length());
		assertEquals(1, trip.getJSONArray("calls").length());
		assertEquals(1, trip.getJSONArray("messages").length());
		// Once every trip is uploaded, fetchTrips(true) gives null.
		assertNull(db.fetchTrips(true));

		broadcast(new Intent(UploadReceiver.ACTION_FORCE_UPLOAD));
		// There is nothing to wait for when nothing should be sent, so a fixed pause stands in
		// before the count is checked.
		Thread.sleep(200);
		assertEquals(2, server.count("/add-trip"));

		// With ignoreUploaded false, both trips that were already uploaded are sent again, which
		// gives 2 + 2 = 4 requests.
		broadcast(new Intent(UploadReceiver.ACTION_FORCE_UPLOAD).putExtra("ignoreUploaded", false));
		waitFor(() -> server.count("/add-trip") == 4);
	}

	@Test
	public void retryWindowAndWifiRuleHoldTheUploadBack() throws Exception {
		recordTrip(now() - 7200);
		double lastAttempt = now() - 60;
		// An attempt 60 before now lies inside the retry window, so the upload is skipped and the
		// attempt time stays the same.
		Preferences.set(UploadReceiver.DATA_KEY_mLastUploadAttempt, lastAttempt);
		broadcast(new Intent(UploadReceiver.ACTION_UPLOAD));
		assertEquals(lastAttempt, Preferences.get(UploadReceiver.DATA_KEY_mLastUploadAttempt, 0.0), 0);
		// the held-back trip gets a check once the window is over
		ShadowAlarmManager.ScheduledAlarm next = alarmFor(UploadReceiver.ACTION_UPLOAD);
		// The window is in seconds and the alarm time in milliseconds, hence the factor of 1000.
		assertTrue(next.triggerAtTime >= (long) ((lastAttempt + UploadReceiver.UPLOAD_RETRY_MIN_DELAY) * 1000));

		// past the window, but the trip is younger than upload_max_delay (3 hours) and there is no Wi-Fi
		lastAttempt = now() - 600;
		Preferences.set(UploadReceiver.DATA_KEY_mLastUploadAttempt, lastAttempt);
		// The preference is stored as a string. The trip, 7200 old, is two hours old and so
		// younger than three hours.
		Preferences.set("upload_max_delay", "3");
		broadcast(new Intent(UploadReceiver.ACTION_UPLOAD));
		assertEquals(lastAttempt, Preferences.get(UploadReceiver.DATA_KEY_mLastUploadAttempt, 0.0), 0);
		assertTrue(alarmFor(UploadReceiver.ACTION_UPLOAD).triggerAtTime > System.currentTimeMillis());

		// once the trip is older than upload_max_delay (1 hour) any network will do
		Preferences.set("upload_max_delay", "1");
		broadcast(new Intent(UploadReceiver.ACTION_UPLOAD));
		// At two hours old the trip is past the one-hour limit, so it is sent without Wi-Fi.
		waitFor(() -> server.count("/add-trip") == 1);
	}

	@Test
	public void aFailedUploadStaysOutstandingAndIsCheckedAgain() throws Exception {
		recordTrip(now() - 3600);
		server.answer("/add-trip", "{\"success\": false}");
		broadcast(new Intent(UploadReceiver.ACTION_ENDTRIP));
		waitFor(() -> server.count("/add-trip") == 1 && alarmFor(UploadReceiver.ACTION_UPLOAD) != null);
		// The failed answer leaves the last-upload time unset and the trip still outstanding.
		assertEquals(0.0, Preferences.get(UploadReceiver.DATA_KEY_mLastUpload, 0.0), 0);
		assertEquals(1, db.fetchTrips(true).length());
	}

	@Test
	public void aCallStartedBeforeTheTripJoinsItUnderACommaLocale() throws Exception {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			double t = now() - 1000;
			// The call starts 30 before the trip's first fix and ends 10 after it, and it still
			// counts as part of the trip.
			db.addCall(t - 30, "5550001", false);
			db.startTrip();
			db.addGps(t, 40, -75, 0, 0, 30, 5, false, 0);
			db.endActiveCalls(t + 10);
			db.addMessage(t + 20, "5550002", true);
			db.addGps(t + 60, 40.01, -75, 0, 0, 0, 5, false, 0);
			db.finishTrip();
			broadcast(new Intent(UploadReceiver.ACTION_ENDTRIP));
			waitFor(() -> server.count("/add-trip") == 1);
			JSONObject trips = server.last("/add-trip").getJSONObject("trips");
			JSONObject trip = trips.getJSONObject(trips.keys().next());
			assertEquals(1, trip.getJSONArray("calls").length());
			assertEquals(1, trip.getJSONArray("messages").length());
		} finally {
			Locale.setDefault(saved);
		}
	}
}
