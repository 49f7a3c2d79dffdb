package com.obrivio.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvavo.android.lib.BackgroundApiClientHelper;
import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.lib.Constants;
import com.obrivio.android.lib.Login;
import com.obrivio.android.lib.SqliteAdapter;
import com.obrivio.android.lib.ObrivioApiClient;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the upload, end-trip and settings broadcasts, plus location provider changes. Nothing is
 * done unless a user is logged in.
 */
public class UploadReceiver extends BroadcastReceiver {
	public static final String ACTION_UPLOAD = "com.obrivio.android.action.UPLOAD";
	public static final String ACTION_ENDTRIP = "com.obrivio.android.action.ENDTRIP";
	public static final String ACTION_SAVE_SETTINGS = "com.obrivio.android.action.SAVE_SETTINGS";
	public static final String ACTION_REFRESH_SETTINGS = "com.obrivio.android.action.REFRESH_SETTINGS";
	public static final String ACTION_FORCE_UPLOAD = "com.obrivio.android.action.FORCE_UPLOAD";

	protected static final String UPLOAD_MAX_DELAY = "upload_max_delay";
	
	// seconds
	public static final long REFRESH_SETTINGS_DELAY = 60 * 60;
	public static final long UPLOAD_RETRY_MIN_DELAY = 5 * 60;

	// context specific strings
	protected static final String DATA_KEY_PREFIX = UploadReceiver.class.getSimpleName() + ".";
	protected static final String DATA_KEY_mLastUpload = DATA_KEY_PREFIX + "mLastUpload";
	protected static final String DATA_KEY_mLastUploadAttempt = DATA_KEY_PREFIX + "mLastAttempt";
	protected static final String DATA_KEY_mLastSettingsRefresh = DATA_KEY_PREFIX + "mLastSettingsRefresh";

	// created lazily by setupGlobals()
	private static PendingIntent mEndTripPi, mUploadPi;

	// current time in seconds, set before each upload
	private double now;

	@Override
	public void onReceive(Context context, Intent intent) {
		// This has to run before setupGlobals(), which reads ContextManager.getContext() to build
		// the pending intents.
		ContextManager.ensureContext(context);
		setupGlobals();
		String action = intent.getAction();
		Constants.debugLog(action);

		// ensure login
		if(!Login.isLoggedIn()) {
			// When logged out, nothing is refreshed or uploaded, and no alarm is scheduled.
			return;
		}

		// A provider change only triggers a refresh when GPS has just become disabled.
		if (action.equals(ACTION_REFRESH_SETTINGS) ||
			(action.equals(LocationManager.PROVIDERS_CHANGED_ACTION) && !ContextManager.SystemServices.location().isProviderEnabled(LocationManager.GPS_PROVIDER) )) {
			// refresh settings
			Preferences.set(DATA_KEY_mLastSettingsRefresh, new Date().getTime()/1000.0);
			// Only WHAT_FINISH is handled, with msg.obj cast to a JSONObject. Every other code is
			// dropped without changing any state.
			BackgroundApiClientHelper.post(Login.getApiClient(), "/get-settings", new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case BackgroundApiClientHelper.WHAT_FINISH:
							JSONObject data = (JSONObject)msg.obj;
							Login.handleGlobalCookie(data.optJSONObject("settings"));
							Login.handlePhoneSettings(data.optJSONObject("phoneSettings"));
							// The speed alarm is rebuilt after the settings are stored, so it
							// picks up the new tracker values.
							SpeedReceiver.refreshAlarm(context);
							break;
						default:
							break;
					}
				}
			});
		} else if (action.equals(ACTION_SAVE_SETTINGS)) {
			try {
				// mark as refreshed
				Preferences.set(DATA_KEY_mLastSettingsRefresh, new Date().getTime()/1000.0);
				JSONObject data = new JSONObject();
				// first settings
				JSONObject settings = new JSONObject();
				settings.put("firstName", Preferences.getNonEmpty("first_name", ""));
				settings.put("lastName", Preferences.getNonEmpty("last_name", ""));
				settings.put("email", Preferences.getNonEmpty("email", ""));
				settings.put("phoneNumber", Preferences.getNonEmpty("phone_number", ""));
					// then settings.settings
					JSONObject settings_settings = new JSONObject();
						settings_settings.put("unlockTimeout", Preferences.getNonEmpty("unlock_timeout", ""));
						settings_settings.put("emailAlerts", Preferences.get("email_alerts", false));
						settings_settings.put("smsAlerts", Preferences.get("sms_alerts", false));
				settings.put("settings", settings_settings);
				data.put("settings", settings);
				//then phoneSettings
				JSONObject phoneSettings = new JSONObject();
					phoneSettings.put("label", Preferences.getNonEmpty("label", ""));
					phoneSettings.put("speed_tracker", Preferences.get("speed_tracker", false));
					phoneSettings.put("alert_mph", Preferences.getNonEmpty("alert_mph", ""));
					phoneSettings.put("accel_tracker", Preferences.get("accel_tracker", false));
					phoneSettings.put("alert_accel", Preferences.get("alert_accel", ""));
					phoneSettings.put("call_tracker", Preferences.get("call_tracker", false));
					phoneSettings.put("text_tracker", Preferences.get("text_tracker", false));
					phoneSettings.put("tracker_alerts", Preferences.get("tracker_alerts", false));
					phoneSettings.put(UPLOAD_MAX_DELAY, Preferences.getNonEmpty(UPLOAD_MAX_DELAY, ""));
				data.put("phoneSettings", phoneSettings);
				BackgroundApiClientHelper.post(Login.getApiClient(), "/save-settings", data, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case BackgroundApiClientHelper.WHAT_FINISH:
								JSONObject data = (JSONObject)msg.obj;
								Login.handleGlobalCookie(data.optJSONObject("settings"));
								Login.handlePhoneSettings(data.optJSONObject("phoneSettings"));
								SpeedReceiver.refreshAlarm(context);
							break;
							default:
								break;
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (action.equals(ACTION_FORCE_UPLOAD)) {
			ContextManager.SystemServices.alarm().cancel(mEndTripPi); // we force it
			ContextManager.SystemServices.alarm().cancel(mUploadPi); // no reason to schedule another upload "later"
			// Forced uploads skip shouldAttemptUpload(), so now must be set here for upload() to
			// record the attempt time.
			now = new Date().getTime()/1000.0;
			// If the extra is absent, this defaults to true, the same as a scheduled upload.
			upload(intent.getBooleanExtra("ignoreUploaded", true));
		} else if (shouldAttemptUpload()) {
			// ACTION_UPLOAD, ACTION_ENDTRIP and any other action all go through the retry-window
			// and Wi-Fi checks.
			upload(true);
		} else {
			// shouldAttemptUpload() has read firstOutstandingTripTimestampStart, so a check is
			// scheduled whenever a trip is outstanding, also inside the retry window.
			scheduleNextUploadCheck();
		}
		return;
	}

	/**
	 * Each pending intent is built once per process. Both use request code 0 but different
	 * actions, so they stay distinct and can be cancelled separately.
	 */
	private static void setupGlobals() {
		if (mUploadPi == null) {
			mUploadPi = PendingIntent.getBroadcast(ContextManager.getContext(), 0, new Intent(ACTION_UPLOAD), PendingIntent.FLAG_UPDATE_CURRENT);
		}

		if (mEndTripPi == null) {
			mEndTripPi = PendingIntent.getBroadcast(ContextManager.getContext(), 0, new Intent(ACTION_ENDTRIP), PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	public static boolean sendEndTripIntent() {
		setupGlobals();
		// A trigger time of 0 is already in the past, so the alarm fires at once. Setting it again
		// replaces any pending end-trip alarm.
		ContextManager.SystemServices.alarm().set(AlarmManager.RTC_WAKEUP, 0, mEndTripPi);
		return true;
	}

	public static boolean sendUploadIntent() {
		setupGlobals();
		// Time 0 fires immediately and replaces any upload alarm already set for mUploadPi.
		ContextManager.SystemServices.alarm().set(AlarmManager.RTC_WAKEUP, 0, mUploadPi);
		return true;
	}

	/*
	 * Maximum upload delay, in hours.
	 */
	private long getMaxDelay() {
		// 0 means no maximum. Then doesWifiMatter() is always false, and the random delay falls
		// between 0 and 300 s.
		return (long)Double.parseDouble(Preferences.getNonEmpty(UPLOAD_MAX_DELAY, "0"));
	}

	/*
	 * How long we wait between a successful upload and when we schedule another upload check...
	 */
	private double getRandomDelay() {
		// randomDelay is something betwixt UPLOAD_RETRY_MIN_DELAY and maxDelay hours, in seconds
		double randomDelay = ( ( getMaxDelay() * 60*60 - UPLOAD_RETRY_MIN_DELAY ) * Math.random() ) + UPLOAD_RETRY_MIN_DELAY;
		// With a max delay of 2 h the result is (7200 - 300) * r + 300, which gives 300 to 7200 s.
		// With 0 it is (0 - 300) * r + 300, which gives 0 to 300 s.
		return randomDelay;
	}

	public void scheduleNextUploadCheck() {
		setupGlobals();

		// schedule the next upload check
		if (firstOutstandingTripTimestampStart != 0) {
			// Only runs when an outstanding trip is known. Without one, no alarm is set.
			double mLastUpload = Preferences.get(DATA_KEY_mLastUpload, 0.0);
			double mLastUploadAttempt = Preferences.get(DATA_KEY_mLastUploadAttempt, 0.0);
			// The later of the two wins. For example, last upload at 10000 s with a 600 s random
			// delay, and last attempt at 10500 s: max(10600, 10800) = 10800. The retry counts from
			// now when that is later, so a check held back long after both is not due at once again.
			double newTime = Math.max(mLastUpload + getRandomDelay(), Math.max(mLastUploadAttempt, now) + UPLOAD_RETRY_MIN_DELAY);
			// Seconds are converted to milliseconds for AlarmManager. This replaces any earlier
			// alarm for mUploadPi.
			ContextManager.SystemServices.alarm().set(AlarmManager.RTC_WAKEUP, (long)(newTime*1000.0), mUploadPi);
			Constants.debugLog(String.format("scheduling another upload check (at %s), since this upload was skipped/failed for whatever reason", new Date((long)(newTime*1000.0)).toString()));
		}
	}

	private boolean isWifiActive() {
		return ContextManager.SystemServices.connectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	// true until the max delay has passed since the first outstanding trip started
	private boolean doesWifiMatter() {
		long maxDelay = getMaxDelay();
		// Starts at 3600 s, with max 4 h: Wi-Fi is required until now passes 3600 + 14400 = 18000.
		return maxDelay != 0 && firstOutstandingTripTimestampStart != 0 && firstOutstandingTripTimestampStart + maxDelay*60*60 > now;
	}

	// We'll need a member variable for this, since comparisons are made against the start time
	private double firstOutstandingTripTimestampStart;
	/**
	 * Also sets now and firstOutstandingTripTimestampStart as side effects, which doesWifiMatter()
	 * and scheduleNextUploadCheck() read.
	 */
	private boolean shouldAttemptUpload() {
		boolean shouldAttemptUpload = false;
		// This runs on every check, even when the retry window blocks the upload.
		SqliteAdapter.getInstance().markForReuploadOldBadUploadsFromCompetition();

		now = new Date().getTime()/1000.0;
		// requires at least one outstanding trip
		firstOutstandingTripTimestampStart = SqliteAdapter.getInstance().getFirstOutstandingTripTimestampStart();

		// give us some time before we retry
		double mLastUploadAttempt = Preferences.get(DATA_KEY_mLastUploadAttempt, 0.0);
		// Skips the check while inside the 5-minute window. For example, with the last attempt at
		// 1000 s, 1300 > 1200 blocks a check at 1200 s.
		if (!(mLastUploadAttempt + UPLOAD_RETRY_MIN_DELAY > now)) {

			if (firstOutstandingTripTimestampStart != 0) {
				// Before the max delay passes, only Wi-Fi is allowed. After it, any network will
				// do.
				shouldAttemptUpload = !doesWifiMatter() || isWifiActive();
			}
		}

		return shouldAttemptUpload;
	}

	private void upload(boolean ignoreUploaded) {
		// Recorded before fetching, so a failed fetch or post still starts the 5-minute retry
		// window. Callers must set now first.
		Preferences.set(DATA_KEY_mLastUploadAttempt, now);
		JSONArray fullTrips;
		try {
			fullTrips = SqliteAdapter.getInstance().fetchTrips(ignoreUploaded);
		} catch (JSONException e) {
			e.printStackTrace();
			scheduleNextUploadCheck();
			return;
		}
		// null means nothing to upload. An empty array takes the else branch instead and ends with
		// the same cancel and timestamp.
		if (fullTrips == null) {
			ContextManager.SystemServices.alarm().cancel(mUploadPi);
			Preferences.set(DATA_KEY_mLastUpload, now);
			Constants.debugLog("no trips to upload; cancelled any scheduled checks");
		} else {
			final int length = fullTrips.length();
			Constants.debugLog(String.format("uploading %d trips", length));
			// Posting runs off the receiver's thread. Each trip is sent separately, so one failure
			// does not stop the rest.
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					boolean failed = false;
					for (int i = 0; i < length; i++) {
						try {
							JSONObject trip = fullTrips.getJSONObject(i);
							// Stored before the post, while removeTripData() is reached only if
							// the post returns.
							SqliteAdapter.getInstance().putTripData(trip);
							// and upload custom JSONObject containing just this trip as if it were part of multiple array(s)
							JSONObject outer = new JSONObject();
							// Keyed by tripId in decimal, so trip 42 is sent as
							// {"trips":{"42":{...}}}.
							outer.put(Long.toString(trip.getInt("tripId"), 10), trip);
							JSONObject data = new JSONObject();
							data.put("trips", outer);
							JSONObject result = Login.getApiClient().post("/add-trip", data);
							// and remove it from the database if the post didn't throw
							SqliteAdapter.getInstance().removeTripData(trip);
							if (result.optBoolean("success")) {
								SqliteAdapter.getInstance().markTripsUploaded(result.optJSONArray("ids"));
							}
						} catch (JSONException e) {
							// A failed trip is logged and the loop moves on to the next one.
							e.printStackTrace();
							failed = true;
						} catch (IOException e) {
							e.printStackTrace();
							failed = true;
						} catch (ObrivioApiClient.ObrivioApiException e) {
							e.printStackTrace();
							failed = true;
						}
					}

					// a failed trip stays outstanding and is retried at the next check
					if (failed) {
						scheduleNextUploadCheck();
						return null;
					}
					// just remove the uploadAlarm
					ContextManager.SystemServices.alarm().cancel(mUploadPi);
					Preferences.set(DATA_KEY_mLastUpload, now);
					Constants.debugLog("finished upload; cancelled any scheduled checks");

					return null;
				}
			}.execute();
		}
	}
}
