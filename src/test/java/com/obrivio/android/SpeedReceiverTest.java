/*
 * Covers trip recording end to end. It upgrades a version-1 trips database. It has an alarm start
 * GpsService, which records a fast fix, acceleration and slow fixes into one trip and ends it
 * after the stop delay. It also checks the upload and settings-refresh decisions made on each
 * wake, and whether the speed alarm is scheduled at all.
 */
package com.obrivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.lib.Constants;
import com.obrivio.android.lib.SqliteAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class SpeedReceiverTest extends AppTest {
	/**
	 * A fixed fix time in milliseconds, so the stop delay is measured on fix times and not on the
	 * clock.
	 */
	private final long t0 = 1700000000000L;

	static Location fix(double mph, long time) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		// Latitude shifts slightly with time so successive fixes differ in position.
		loc.setLatitude(40.0 + time / 1e9);
		loc.setLongitude(-75.0);
		loc.setAccuracy(5);
		// Divides by CONVERT_MPH, the inverse of the service's conversion, so the service reads
		// back about the mph given.
		loc.setSpeed((float) (mph / Constants.CONVERT_MPH));
		loc.setTime(time);
		return loc;
	}

	private void deliver(Location loc) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aVersionOneDatabaseIsUpgradedWithItsFixes() throws Exception {
		SQLiteDatabase old = app.openOrCreateDatabase("trips.db", 0, null);
		// Tables as a version-1 database had them, with one fix row for trip 0.
		old.execSQL("create table gps(id integer primary key autoincrement, latitude decimal(11,8), longitude decimal(11,8), altitude decimal(8,2), timestamp double, speed decimal(5,2), accuracy decimal(5,2), isCalculated boolean, trip integer)");
		old.execSQL("create table accel(id integer primary key autoincrement, x double, y double, z double, updates integer, timestamp double, trip integer, accelGroup integer)");
		old.execSQL("create table call(id integer primary key autoincrement, who text, timestampStart double, timestampEnd double, isIncoming boolean, trip integer)");
		old.execSQL("create table message(id integer primary key autoincrement, who text, isIncoming boolean, timestamp double, trip integer)");
		old.execSQL("insert into gps(latitude, longitude, timestamp, speed, accuracy, trip) values (40, -75, 1700000000, 30, 5, 0)");
		old.setVersion(1);
		old.close();
		// Opening through the adapter sees version 1 and upgrades it; the old fix must survive as
		// one trip.
		SqliteAdapter db = SqliteAdapter.getInstance(app);
		assertEquals(1, db.fetchTrips(false).length());
	}

	@Test
	public void alarmStartsServiceWhichRecordsATripAndEndsIt() throws Exception {
		signIn(0);
		Preferences.set("speed_tracker", true);
		Preferences.set("accel_tracker", true);
		Preferences.set("alert_accel", "0.5");
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// accel_tracker is on, so the trip start also starts the acceleration tracker, which needs
		// a sensor to listen to.
		shadowOf(sensors).addSensor(accelerometer);

		// Signed in with the tracker on, so this schedules the alarm that the next line fires.
		SpeedReceiver.refreshAlarm(app);
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SpeedReceiver.GpsService.class.getName(), started.getComponent().getClassName());
		// The started service is only recorded, so the test builds and runs it from the started
		// intent.
		ServiceController<SpeedReceiver.GpsService> service = Robolectric.buildService(SpeedReceiver.GpsService.class, started).create().startCommand(0, 1);

		// 30 mph is at least MOVING_MPH, so this first fix starts the trip, sets the flag and
		// posts the ongoing notification.
		deliver(fix(30, t0));
		SqliteAdapter db = SqliteAdapter.getInstance();
		assertTrue(db.isTripActive());
		assertTrue(Preferences.get(SpeedReceiver.DATA_KEY_mMoving, false));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(notifications).getNotification(Constants.ONGOING_MOVING_ID);
		assertEquals(TripReassessmentActivity.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

		// a jolt of about 1 g beside gravity
		long ns = 1000000000L;
		for (float x : new float[] {0, 10, 10}) {
			// Sensor timestamps are in nanoseconds, here 100 ms apart.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, 0, 9.8f}).setTimestamp(ns += 100000000L).build());
		}

		// Slow, but only 60 s after the last fast fix, short of STOP_DELAY_MS, so the trip goes
		// on.
		deliver(fix(0, t0 + 60000));
		assertTrue(db.isTripActive());
		// 240 s after the last fast fix is at least 180 s, so the trip ends and the service stops
		// itself.
		deliver(fix(0, t0 + 60000 + SpeedReceiver.STOP_DELAY_MS));
		assertFalse(db.isTripActive());
		assertFalse(Preferences.get(SpeedReceiver.DATA_KEY_mMoving, false));
		assertNull(shadowOf(notifications).getNotification(Constants.ONGOING_MOVING_ID));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNotNull(alarmFor(UploadReceiver.ACTION_ENDTRIP));

		JSONArray trips = db.fetchTrips(false);
		assertEquals(1, trips.length());
		long trip = trips.getJSONObject(0).getLong("tripId");
		// All three fixes were stored, the last one before the trip ended.
		assertEquals(3, db.fetchGps(trip).length());
		JSONObject acceleration = db.fetchAcceleration(trip);
		assertEquals(1, acceleration.length());
		// the row that the tracker's stop flushes lands in the trip too
		assertEquals(3, ((JSONArray) acceleration.opt((String) acceleration.names().opt(0))).length());
	}

	private void wake() {
		fire(SpeedReceiver.class.getName());
		// Fires the speed alarm, then the alarm for the upload action that the wake leads to.
		fire(UploadReceiver.ACTION_UPLOAD);
	}

	@Test
	public void eachWakeChecksForUploadsAndRefreshesStaleSettings() throws Exception {
		signIn(0);
		Preferences.set("speed_tracker", true);
		server.answer("/get-settings", "{\"success\": true, \"phoneSettings\": {\"label\": \"Work phone\"}}");
		SqliteAdapter db = SqliteAdapter.getInstance(app);
		db.startTrip();
		db.addGps(now() - 60, 40, -75, 0, 0, 30, 5, false, 0);
		db.finishTrip();
		SpeedReceiver.refreshAlarm(app);

		// the trip ended inside the retry window, and the settings are fresh
		Preferences.set(UploadReceiver.DATA_KEY_mLastUploadAttempt, now() - 2);
		Preferences.set(UploadReceiver.DATA_KEY_mLastSettingsRefresh, now() - 60);
		wake();
		// Gives any request that did start time to reach the server before the counts are checked.
		Thread.sleep(200);
		assertEquals(0, server.count("/add-trip") + server.count("/get-settings"));
		assertEquals("Dana's phone", Preferences.get("label", ""));

		// One second past each delay, so both checks now pass.
		Preferences.set(UploadReceiver.DATA_KEY_mLastUploadAttempt, now() - UploadReceiver.UPLOAD_RETRY_MIN_DELAY - 1);
		Preferences.set(UploadReceiver.DATA_KEY_mLastSettingsRefresh, now() - UploadReceiver.REFRESH_SETTINGS_DELAY - 1);
		wake();
		waitFor(() -> server.count("/add-trip") == 1 && "Work phone".equals(Preferences.get("label", "")));
	}

	@Test
	public void noAlarmWhenTrackerOffOrSignedOut() throws Exception {
		// The tracker is on but the user is not signed in, so refreshAlarm cancels instead of
		// scheduling.
		Preferences.set("speed_tracker", true);
		SpeedReceiver.refreshAlarm(app);
		assertNull(alarmFor(SpeedReceiver.class.getName()));
		signIn(0);
		SpeedReceiver.refreshAlarm(app);
		assertNotNull(alarmFor(SpeedReceiver.class.getName()));
		Preferences.set("speed_tracker", false);
		// Signed in but with the tracker off, refreshAlarm cancels the scheduled alarm again.
		SpeedReceiver.refreshAlarm(app);
		assertNull(alarmFor(SpeedReceiver.class.getName()));
	}
}
