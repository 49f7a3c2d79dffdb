/*
 * Keeps a repeating wake-up alarm whose period depends on whether a trip is in progress. On each
 * wake it uploads pending data, asks for a settings refresh when the last one is stale, and starts
 * GpsService. The service turns GPS fixes into trips: a fast fix starts a trip, the optional
 * acceleration tracker and an ongoing notification; every fix is stored while a trip is active;
 * and slow fixes for longer than STOP_DELAY_MS end the trip. The moving flag in Preferences is the
 * state shared between the alarm schedule, the service and the next wake.
 */
package com.obrivio.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.ContextManager.SystemServices;
import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.lib.Constants;
import com.obrivio.android.lib.Login;
import com.obrivio.android.lib.SqliteAdapter;

import java.util.Date;

/**
 * Woken by a repeating alarm while the speed tracker is on; starts GpsService, which starts a trip
 * once the phone moves and ends it once movement stops.
 */
public class SpeedReceiver extends BroadcastReceiver {
	protected static final String DATA_KEY_PREFIX = SpeedReceiver.class.getSimpleName() + ".";
	public static final String DATA_KEY_mMoving = DATA_KEY_PREFIX + "mMoving";

	// miles per hour; TripReassessmentActivity treats the same speed as movement
	public static final double MOVING_MPH = 6.0;
	// milliseconds of fix time without movement before the trip ends
	public static final long STOP_DELAY_MS = 3 * 60 * 1000;
	// milliseconds between checks
	public static final long ALARM_INTERVAL_MOVING_MS = 60 * 1000;
	public static final long ALARM_INTERVAL_STILL_MS = 5 * 60 * 1000;

	public static void refreshAlarm(Context context) {
		ContextManager.ensureContext(context);
		// The same request code and intent always give the same PendingIntent, so setRepeating
		// replaces an earlier schedule and cancel removes it.
		PendingIntent pi = PendingIntent.getBroadcast(ContextManager.getContext(), 0, new Intent(ContextManager.getContext(), SpeedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		if (Login.isLoggedIn() && Preferences.get("speed_tracker", false)) {
			// Example: while moving, the first wake comes 60 s from now and then every 60 s; when
			// still, every 5 minutes.
			long interval = Preferences.get(DATA_KEY_mMoving, false) ? ALARM_INTERVAL_MOVING_MS : ALARM_INTERVAL_STILL_MS;
			SystemServices.alarm().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pi);
		} else {
			SystemServices.alarm().cancel(pi);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ContextManager.ensureContext(context);
		if (!Login.isLoggedIn()) {
			refreshAlarm(context);
		} else {
			UploadReceiver.sendUploadIntent();
			// Both sides are in seconds; a missing value defaults to 0.0 and so always triggers a
			// refresh.
			if (Preferences.get(UploadReceiver.DATA_KEY_mLastSettingsRefresh, 0.0) + UploadReceiver.REFRESH_SETTINGS_DELAY < new Date().getTime() / 1000.0) {
				context.sendBroadcast(new Intent(UploadReceiver.ACTION_REFRESH_SETTINGS));
			}
			context.startService(new Intent(context, GpsService.class));
		}
	}

	/**
	 * Listens to GPS fixes while it runs and records them into the active trip.
	 */
	public static class GpsService extends Service implements LocationListener {
		private AccelerationListener mTracker = null;
		// fix time of the last fix at or above MOVING_MPH, or of the first fix
		private long mLastMovingTime = 0;

		public static void printGpsUpdate(Location loc, Double mph, Boolean moving, String reason, int numSatellites) {
			Constants.debugLog(String.format("gps (%s): %s, %s mph, moving %s, %d satellites", reason, loc, mph, moving, numSatellites));
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			ContextManager.ensureContext(this);
			// started with a trip under way (Debug "force trip start"): record it the same way
			if (Preferences.get(DATA_KEY_mMoving, false) && SqliteAdapter.getInstance(this).isTripActive()) {
				startTracker();
			}
			// A minimum time and distance of 0 ask for every fix the provider produces.
			SystemServices.location().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}

		@Override
		public void onDestroy() {
			SystemServices.location().removeUpdates(this);
			stopTracker();
			super.onDestroy();
		}

		private void startTracker() {
			// Guarded so a repeated start never creates a second listener, and a listener is
			// created only when the accel_tracker preference is on.
			if (mTracker == null && Preferences.get("accel_tracker", false)) {
				mTracker = new AccelerationListener(this);
				mTracker.start();
			}
		}

		private void stopTracker() {
			if (mTracker != null) {
				mTracker.stop();
				mTracker = null;
			}
		}

		@Override
		public void onLocationChanged(Location loc) {
			final double speed = loc.getSpeed() * Constants.CONVERT_MPH;
			// Read once before the branches below, so a fix that starts the trip is not also
			// judged as a stop within the same call.
			final boolean moving = Preferences.get(DATA_KEY_mMoving, false);
			final SqliteAdapter db = SqliteAdapter.getInstance(this);
			printGpsUpdate(loc, speed, moving, "fix", 0);

			// The first fix sets the stop clock even when it is slow, so a service started during
			// a trip measures the stop delay from its first fix.
			if (mLastMovingTime == 0 || speed >= MOVING_MPH) {
				mLastMovingTime = loc.getTime();
			}

			if (speed >= MOVING_MPH && !moving) {
				Preferences.set(DATA_KEY_mMoving, true);
				db.startTrip();
				startTracker();

				Notification notification = new Notification();
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, TripReassessmentActivity.class), 0);
				notification.icon = android.R.drawable.ic_menu_mylocation;
				notification.setLatestEventInfo(this, "Obrivio: Trip in Progress", "Tap if you are not the driver.", pendingIntent);
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				SystemServices.notification().notify(Constants.ONGOING_MOVING_ID, notification);
				// Switches the alarm to the moving interval now that the flag is set.
				refreshAlarm(this);
			}

			if (db.isTripActive()) {
				// Runs after a start and before a stop, so both the first fast fix and the final
				// slow fix are saved in the trip.
				db.addGps(loc.getTime() / 1000.0, loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getBearing(), speed, loc.getAccuracy(), false, 0);
			}

			if (speed < MOVING_MPH) {
				// Example: with the last fast fix at t, a slow fix at t+60 s keeps the trip going
				// (60 000 ms < 180 000 ms), and one at t+240 s ends it.
				if (moving && loc.getTime() - mLastMovingTime >= STOP_DELAY_MS) {
					Preferences.set(DATA_KEY_mMoving, false);
					stopTracker();
					db.finishTrip();
					SystemServices.notification().cancel(Constants.ONGOING_MOVING_ID);
					// Back to the still interval, since the flag is now false.
					refreshAlarm(this);
					stopSelf();
				} else if (!moving) {
					// not moving and a slow fix: this check is done
					stopSelf();
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
}
