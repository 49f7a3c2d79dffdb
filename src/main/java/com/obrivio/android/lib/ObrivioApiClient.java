package com.obrivio.android.lib;

import android.location.LocationManager;

import com.cyvavo.android.lib.ApiClient;
import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.DeviceInfo;
import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds credentials, GPS state and phone info to every request, and turns error responses into
 * exceptions.
 */
public class ObrivioApiClient extends ApiClient {

	@Override
	public void preQuery(StringBuilder localUrl, StringBuilder method, JSONObject input) {
		// Re-read on every query, so a changed server preference takes effect without a new
		// client.
		refreshServerBase();
		super.preQuery(localUrl, method, input);
		// add security params
		try {
			// Credentials are sent only when both cookie and email are set.
			if (Login.isLoggedIn()) {
				input.put("email", Login.getPref("email"));
				input.put("cookie", Login.getPref("cookie"));
			}
			input.put("gpsIsEnabled", ContextManager.SystemServices.location().isProviderEnabled(LocationManager.GPS_PROVIDER));
			DeviceInfo.putPhoneInfo(input);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// to allow reuse of specific exceptions in non-activity specific code
	public static class ObrivioApiException extends RuntimeException {
		public final JSONObject content;

		public ObrivioApiException(JSONObject content) {
			this.content = content;
		}

		@Override
		public String getMessage() {
			// Uses the server's "what" text when present. Otherwise it falls back to the default
			// message plus the raw content.
			return content != null && content.has("what") ? content.optString("what", null) : super.getMessage() + ": " + String.valueOf(content);
		}
	}

	public static class ObrivioApiLoginRequired extends ObrivioApiException {
		public ObrivioApiLoginRequired(JSONObject content) {
			super(content);
		}

		@Override
		public String getMessage() {
			return "login is required: " + content.toString();
		}
	}
	// centralize all the error conditions
	@Override
	public void postJson(JSONObject result) {
		super.postJson(result);
		// loginRequired is checked first, since such a reply is not marked successful either.
		if (result.optBoolean("loginRequired", false)) {
			Login.logout();
			throw new ObrivioApiLoginRequired(result);
		} else if (!result.optBoolean("success", false)) {
			throw new ObrivioApiException(result);
		}
	}

	public String refreshServerBase() {
		serverBase = Preferences.getNonEmpty("db_server_address", ContextManager.getContext().getResources().getString(R.string.default_server));
		// Non-dev builds always use the fixed address and ignore the preference.
		if (!Login.isDev()) {
			serverBase = "https://ssl.tracker.example";
		}
		return serverBase;
	}

	public ObrivioApiClient () {
		this.refreshServerBase();
		// Produces "Obrivio 1.2.11 (33)".
		userAgent = String.format("Obrivio %s (%d)", "1.2.11", 33);
		baseUrl = "/ajax";
		useJsonRequestBody = true;
		debug = Login.isDev();
	}
}
