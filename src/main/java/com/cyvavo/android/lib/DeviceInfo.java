/*
 * Produces a stable device identifier and a JSON description of the phone for sending with API
 * requests. getDeviceId returns the id cached in Preferences, or tries several hardware and system
 * sources in turn and caches the first non-empty one. putPhoneInfo gathers OS and app versions,
 * that id, line number, carrier and the readable simple fields of android.os.Build into one object
 * under "phoneInfo". Both depend on ContextManager already holding a Context.
 */
package com.cyvavo.android.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
	private static final String PREFERENCES_DEVICE_ID_KEY = "cyvavo-cached-device-id";
	private static String setCachedDeviceId(final String deviceId) { Preferences.set(PREFERENCES_DEVICE_ID_KEY, deviceId); return deviceId; }
	private static String getCachedDeviceId() { return Preferences.get(PREFERENCES_DEVICE_ID_KEY, null); }

	/**
	 * Reads Build.SERIAL by reflection. An empty or "unknown" value, or any reflection failure
	 * (which is printed), gives null.
	 */
	private static String getSerialNumber() {
		String ret = null;
		try {
			ret = (String)Build.class.getDeclaredField("SERIAL").get(null);
			if (ret == null || ret.equals("") || ret.equals("unknown")) return null;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sources are tried in a fixed order: ANDROID_ID, serial, Wi-Fi MAC, Bluetooth address, then
	 * telephony device id. The first non-empty one is stored, so later calls return it even if the
	 * sources change. When all are empty, null is returned and nothing is cached.
	 */
	public static String getDeviceId() {
		String deviceId = getCachedDeviceId();
		if (deviceId != null) return deviceId;
		if ((deviceId = Settings.Secure.getString(ContextManager.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)) != null && !deviceId.equals("")) return setCachedDeviceId(deviceId);
		if ((deviceId = getSerialNumber()) != null && !deviceId.equals("")) return setCachedDeviceId(deviceId);
		final WifiInfo wifi = ContextManager.SystemServices.wifi().getConnectionInfo();
		if (wifi != null && (deviceId = wifi.getMacAddress()) != null && !deviceId.equals("")) return setCachedDeviceId(deviceId);
		final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth != null && (deviceId = bluetooth.getAddress()) != null && !deviceId.equals("")) return setCachedDeviceId(deviceId);
		if ((deviceId = ContextManager.SystemServices.telephony().getDeviceId()) != null && !deviceId.equals("")) return setCachedDeviceId(deviceId);
		return null;
	}

	private static JSONObject phoneInfo = null;
	public static void putPhoneInfo(JSONObject params) throws JSONException {
		phoneInfo = null; // disable caching
		if (phoneInfo == null) {
			phoneInfo = new JSONObject();
			phoneInfo.put("os", "android");
			phoneInfo.put("osVersion", Build.VERSION.RELEASE );
			try {
				phoneInfo.put("appVersion", ContextManager.getContext().getPackageManager().getPackageInfo(ContextManager.getContext().getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				System.err.println("ERROR: Can't get application version...");
				e.printStackTrace();
				phoneInfo.put("appVersion", "");
			}
			phoneInfo.put("deviceId", DeviceInfo.getDeviceId());
			String phoneNumber = ContextManager.SystemServices.telephony().getLine1Number();
			phoneInfo.put("number", (phoneNumber == null ? "" : phoneNumber));
			String carrierName = ContextManager.SystemServices.telephony().getNetworkOperatorName();
			phoneInfo.put("carrier", (carrierName == null ? "" : carrierName));

			JSONObject buildInfo = new JSONObject();
			Object value = null;
			// Each static Build field is copied under its own name, but only if its value is null
			// or a String, Boolean, Integer, Long or Double. Other types, such as arrays, are left
			// out.
			for (final Field field : Build.class.getDeclaredFields()) {
				final String key = field.getName();
				try {
					value = field.get(null);
					if (value == null
					|| value instanceof String
					|| value instanceof Boolean
					|| value instanceof Integer
					|| value instanceof Long
					|| value instanceof Double) buildInfo.put(key, value);
				} catch (Exception e) {
					// inaccessible fields are skipped silently
					if (e instanceof IllegalAccessException) continue;
					// Failures other than IllegalAccessException are printed, and the field is
					// skipped.
					System.err.printf("while accessing android.os.Build.%s:\n", key);
					e.printStackTrace();
					continue;
				}
			}
			phoneInfo.put("android-os-Build", buildInfo);
		}
		// The caller's params object is modified in place.
		params.put("phoneInfo", phoneInfo);
	}
}
