/*
 * Each test starts signed in, with the GPS provider on, the moving flag set and an active trip
 * holding one earlier fix. It opens the reassessment screen and either taps "not driving", or taps
 * recheck and feeds simulated fixes through the shadow LocationManager. The result is then read
 * back from the notification, the trip database and the preferences.
 */
package com.obrivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.lib.Constants;
import com.obrivio.android.lib.SqliteAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TripReassessmentActivityTest extends AppTest {
	private SqliteAdapter db;
	private LocationManager location;

	@Before
	public void tripUnderWay() throws Exception {
		signIn(0);
		location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Without an enabled GPS provider the shadow would not pass the simulated fixes to the
		// activity's listener.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		db = SqliteAdapter.getInstance(app);
		Preferences.set(SpeedReceiver.DATA_KEY_mMoving, true);
		db.startTrip();
		// The fix is dated 600 before now(), so the trip already has a point before the screen
		// opens.
		db.addGps(now() - 600, 40, -75, 0, 0, 30, 5, false, 0);
	}

	private ActivityController<TripReassessmentActivity> open() {
		return Robolectric.buildActivity(TripReassessmentActivity.class).setup();
	}

	private void deliver(double mph, long time) {
		shadowOf(location).simulateLocation(SpeedReceiverTest.fix(mph, time));
		// Idling the main looper delivers the fix to the listeners before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void notDrivingFlagsTheTrip() throws Exception {
		TripReassessmentActivity screen = open().get();
		screen.findViewById(R.id.reassess_notdriving).performClick();
		assertTrue(screen.isFinishing());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ongoing moving notification switches to the disabled icon.
		assertEquals(R.drawable.ic_stat_disabled, shadowOf(notifications).getNotification(Constants.ONGOING_MOVING_ID).icon);
		// The trip is finished first so that fetchTrips returns it with its notDrivingDate.
		db.finishTrip();
		assertTrue(db.fetchTrips(false).getJSONObject(0).getDouble("notDrivingDate") > 0);
	}

	@Test
	public void recheckEndsTheTripOnlyWithoutMovement() throws Exception {
		ActivityController<TripReassessmentActivity> moving = open();
		moving.get().findViewById(R.id.reassess_button).performClick();
		// A 20 mph fix counts as movement: the screen shows the toast and closes, and the trip
		// stays active.
		deliver(20, 1000);
		assertEquals("Failed to end trip...  Movement is still detected!", ShadowToast.getTextOfLatestToast());
		assertTrue(moving.get().isFinishing());
		assertTrue(db.isTripActive());
		// Destroying the first screen lets only the second one react to the fixes below.
		moving.destroy();

		TripReassessmentActivity screen = open().get();
		screen.findViewById(R.id.reassess_button).performClick();
		deliver(0, 2000);
		// A single stationary fix is not enough to end the trip.
		assertTrue(db.isTripActive());
		// A second stationary fix, one DELAY_BEFORE_VALID_MS later, ends the trip.
		deliver(0, 2000 + TripReassessmentActivity.DELAY_BEFORE_VALID_MS);
		assertFalse(db.isTripActive());
		// The default true means a false result was really written.
		assertFalse(Preferences.get(SpeedReceiver.DATA_KEY_mMoving, true));
		assertTrue(screen.isFinishing());
	}
}
