package com.obrivio.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvavo.android.lib.BackgroundApiClientHelper;
import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.LoginActivity;
import com.obrivio.android.R;
import com.obrivio.android.SettingsActivity;

import java.util.Date;

import org.json.JSONObject;

/**
 * Static login and lock state, stored in preferences under the "login-" prefix.
 */
public class Login {
	private static final String PREFERENCES_PREFIX = "login-";
	private static ObrivioApiClient mApiClient = null;

	/*
	 * Storing Preferences
	 */

	public static String getPref(String key) {
		String value = Preferences.get(PREFERENCES_PREFIX + key, null);
		// An empty string reads as missing, so an empty cookie or email counts as logged out.
		if (value != null && value.equals("")) {
			value = null;
		}
		return value;
	}
	public static double getPref(String key, double defaultValue) {
		return Preferences.get(PREFERENCES_PREFIX + key, defaultValue);
	}

	public static void setPref(String key, String value) {
		Preferences.set(PREFERENCES_PREFIX + key, value);
	}
	public static void setPref(String key, double value) {
		Preferences.set(PREFERENCES_PREFIX + key, value);
	}

	/*
	 * Core Login Logic
	 */

	public static boolean isDev() {
		// The is_dev string resource is compared case-insensitively.
		return ContextManager.getContext().getString(R.string.is_dev).equalsIgnoreCase("true");
	}

	public static ObrivioApiClient getApiClient() {
		if (mApiClient == null) {
			// Created lazily. logout() drops it, so the next call builds a new client.
			mApiClient = new ObrivioApiClient();
		}
		return mApiClient;
	}

	public static void logout() {
		setPref("cookie", null);
		setPref("email", null);
		mApiClient = null;
	}

	public static boolean isLoggedIn() {
		return getPref("cookie") != null && getPref("email") != null;
	}

	public static Date getLockDate() {
		// The lock date is stored in seconds. A missing value becomes Double.MIN_VALUE, which
		// truncates to 0 ms (the epoch), so the app reads as locked.
		return new Date((long)(getPref("lockDate", Double.MIN_VALUE)*1000.0));
	}

	public static boolean isUnlocked() {
		return isUnlocked(new Date(), getLockDate());
	}

	public static boolean isUnlocked(Date now, Date date) {
		// Unlocked only while logged in and strictly before the lock date.
		return isLoggedIn() && now.before(date);
	}

	/*
	 * Global Activity Check
	 */
	public static boolean requireLogin(Activity unlockActivity) {
		ContextManager.ensureContext(unlockActivity);
		// just skip the alarm for the login page or if we're logged in
		if (!(unlockActivity instanceof LoginActivity) && !isLoggedIn()) {
			Intent i = new Intent(ContextManager.getContext(), LoginActivity.class);
			// The original intent rides along as returnTo, so login can resume it.
			i.putExtra("returnTo", unlockActivity.getIntent());
			unlockActivity.startActivity(i);
			// Finished so that Back does not return to the gated screen.
			unlockActivity.finish();
			// and skip the rest of creating this
			return false;
		}
		return true;
	}

	public static Activity mUnlockActivity = null;
	public static Handler handler = new Handler();
	/**
	 * Reposts itself every 500 ms while unlocked. It stops once locked, or when there is no
	 * activity or banner.
	 */
	private static Runnable mUnlockBannerRunnable = new Runnable() {
		@Override
		public void run() {
			if (mUnlockActivity == null) {
				return;
			}

			LinearLayout unlockBanner = (LinearLayout)mUnlockActivity.findViewById(R.id.unlock_banner);
			if (unlockBanner == null) {
				return;
			}

			TextView unlockBannerText = (TextView)unlockBanner.findViewById(R.id.unlock_banner_text);
			if (unlockBannerText == null) {
				// the banner has no text view here, so hide it
				unlockBanner.setVisibility(View.GONE);
			} else {
				Button unlockBannerButton = (Button)unlockBanner.findViewById(R.id.unlock_banner_button);
				if (unlockBannerButton != null) {
					unlockBannerButton.setOnClickListener(mUnlockButtonClickListener);
				}

				Date now = new Date();
				Date date = getLockDate();
				if (isUnlocked(now, date)) {
					double timeLeft = (date.getTime()-now.getTime())/1000.0;
					// For example, 125.7 s left shows as "2:05".
					unlockBannerText.setText(String.format("%d:%02d remaining before autolock", (long)(timeLeft/60.0), (short)(timeLeft%60)));
					unlockBanner.setVisibility(View.VISIBLE);
					handler.postDelayed(this, 500L);
				} else {
					// we're on the settings activity and have just noticed that our timer has passed
					if (mUnlockActivity instanceof SettingsActivity && unlockBanner.getVisibility() == View.VISIBLE) {
						mUnlockActivity.finish();
					}
					unlockBanner.setVisibility(View.GONE);
				}
			}
		}
	};

	private static View.OnClickListener mUnlockButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Login.forceLock(view);
			if (mUnlockActivity instanceof SettingsActivity) {
				((SettingsActivity)mUnlockActivity).updateAllSummaries();
			}
		}
	};

	public static void handleUnlockBanner(Activity unlockActivity) {
		ContextManager.ensureContext(unlockActivity);
		// Only the latest activity's banner is updated. Any earlier reference is replaced.
		mUnlockActivity = unlockActivity;
		handler.post(mUnlockBannerRunnable);
	}
	/*
	 * Global Activity Check
	 */

	public static boolean requireUnlock(Activity unlockActivity) {
		ContextManager.ensureContext(unlockActivity);
		// just skip the alarm for the login page or if we're logged in
		if (!(unlockActivity instanceof LoginActivity) && !(isLoggedIn() && isUnlocked())) {
			Intent i = new Intent(ContextManager.getContext(), LoginActivity.class);
			i.putExtra("returnTo", unlockActivity.getIntent());
			i.putExtra("unlock", true);
			unlockActivity.startActivity(i);
			unlockActivity.finish();
			// and skip the rest of creating this
			return false;
		}
		return true;
	}

	public static boolean requestUnlock(Activity unlockActivity) {
		ContextManager.ensureContext(unlockActivity);
		// Unlike requireUnlock(), this leaves the current activity running and passes no returnTo.
		if (!(unlockActivity instanceof LoginActivity)) {
			if (!isLoggedIn() || !isUnlocked()) {
				Intent i = new Intent(ContextManager.getContext(), LoginActivity.class);
				i.putExtra("unlock", true);
				unlockActivity.startActivity(i);
				return false;
			} else {
				// we are unlocked (and already logged in)
				handleUnlockBanner(unlockActivity);
			}
		}
		return true;
	}

	/*
	 * Deserialize the global cookie object
	 */
	public static void handleGlobalCookie(JSONObject gCookie) {
		if (gCookie == null) {
			return;
		}
		if (gCookie.has("cookie")) {
			JSONObject cookieOid = gCookie.optJSONObject("cookie");
			// The cookie comes from the "$id" field of the nested "cookie" object. If that field
			// is absent, the stored cookie is kept.
			String cookie = cookieOid.optString("$id", getPref("cookie"));
			setPref("cookie", cookie);
		}
		if (gCookie.has("email")) {
			String email = gCookie.optString("email", getPref("email"));

			setPref("email", email);
			// Stored twice: once under the login prefix for isLoggedIn(), and once as plain
			// "email", which the save-settings request reads.
			Preferences.set("email", email);
		}
		if (gCookie.has("phoneNumber")) {
			Preferences.set("phone_number", gCookie.optString("phoneNumber"));
		}
		if (gCookie.has("phoneId")) {
			setPref("phoneId", gCookie.optJSONObject("phoneId").optString("$id"));
		}
		if (gCookie.has("userId")) {
			setPref("userId", gCookie.optJSONObject("userId").optString("$id"));
		}
		// Always overwritten. A cookie without lockDate stores 0, which locks the app.
		setPref("lockDate", gCookie.optDouble("lockDate", 0.0));

		if (gCookie.has("firstName")) {
			Preferences.set("first_name", gCookie.optString("firstName"));
		}
		if (gCookie.has("lastName")) {
			Preferences.set("last_name", gCookie.optString("lastName"));
		}

		handleUserSettings(gCookie.optJSONObject("settings"));

		handlePhoneSettings(gCookie.optJSONObject("phoneSettings"));
	}
	/**
	 * Only keys present in the object overwrite stored values. Absent keys keep what was there.
	 */
	public static void handleUserSettings(JSONObject settings) {
		if (settings == null) {
			return;
		}
		if (settings.has("unlockTimeout")) {
			Preferences.set("unlock_timeout", settings.optString("unlockTimeout"));
		}
		if (settings.has("emailAlerts")) {
			Preferences.set("email_alerts", settings.optBoolean("emailAlerts"));
		}
		if (settings.has("smsAlerts")) {
			Preferences.set("sms_alerts", settings.optBoolean("smsAlerts"));
		}
	}
	/**
	 * These preference keys are the ones UploadReceiver reads back when saving settings.
	 */
	public static void handlePhoneSettings(JSONObject settings) {
		if (settings == null) {
			return;
		}
		if (settings.has("label")) {
			Preferences.set("label", settings.optString("label"));
		}
		if (settings.has("speed_tracker")) {
			Preferences.set("speed_tracker", settings.optBoolean("speed_tracker"));
		}
		if (settings.has("alert_mph")) {
			Preferences.set("alert_mph", settings.optString("alert_mph"));
		}
		if (settings.has("accel_tracker")) {
			Preferences.set("accel_tracker", settings.optBoolean("accel_tracker"));
		}
		if (settings.has("alert_accel")) {
			Preferences.set("alert_accel", settings.optString("alert_accel"));
		}
		if (settings.has("call_tracker")) {
			Preferences.set("call_tracker", settings.optBoolean("call_tracker"));
		}
		if (settings.has("text_tracker")) {
			Preferences.set("text_tracker", settings.optBoolean("text_tracker"));
		}
		if (settings.has("tracker_alerts")) {
			Preferences.set("tracker_alerts", settings.optBoolean("tracker_alerts"));
		}
		if (settings.has("upload_max_delay")) {
			Preferences.set("upload_max_delay", settings.optString("upload_max_delay"));
		}
	}

	/*
	 * Force Lock
	 */
	public static void forceLock(View button) {
		if (isLoggedIn()) {
			// disable the button while the lock request is running
			button.setEnabled(false);
			BackgroundApiClientHelper.post(getApiClient(), "/lock", new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case BackgroundApiClientHelper.WHAT_FINISH:
							JSONObject data = (JSONObject)msg.obj;
							// The whole response is treated as the global cookie, including its
							// lockDate.
							Login.handleGlobalCookie(data);
							// fall through to re-enable the button
						case BackgroundApiClientHelper.WHAT_EXCEPTION:
							// Any other code leaves the button disabled.
							button.setEnabled(true);
							break;
						default:
							break;
					}
				}
			});
		}
	}
}
