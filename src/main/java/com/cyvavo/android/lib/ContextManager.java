package com.cyvavo.android.lib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;

public class ContextManager {
	// A manager for allowing global access to a persistent application Context

	private static Context mContext = null;

	/**
	 * The first non-null context wins and later calls only return it. The application context is
	 * kept so no Activity is held here. Returns null until a context is given.
	 */
	public static synchronized Context ensureContext(final Context c) {
		if (mContext == null) {
			if (c != null)
				mContext = c.getApplicationContext();
		}
		return mContext;
	}

	public static synchronized Context getContext() {
		return mContext;
	}

	// This class is a globally accessible cache of system services.

	public static class SystemServices {
		// The first request for a service calls Context.getSystemService() and
		// stores the result in the internal cache; later requests reuse it.

		private static final HashMap<String, Object> mCache = new HashMap<String, Object>();
		/**
		 * Needs ensureContext() to have run, since getContext() is dereferenced. A null service is
		 * not cached, so it is requested again on the next call.
		 */
		public static synchronized Object get(String service) {
			Object ret = mCache.get(service);
			if (ret == null)
				mCache.put(service, ret = getContext().getSystemService(service));
			return ret;
		}

		public static synchronized TelephonyManager telephony() { return (TelephonyManager)get(Context.TELEPHONY_SERVICE); }
		public static synchronized SensorManager sensor() { return (SensorManager)get(Context.SENSOR_SERVICE); }
		public static synchronized PowerManager power() { return (PowerManager)get(Context.POWER_SERVICE); }
		public static synchronized AlarmManager alarm() { return (AlarmManager)get(Context.ALARM_SERVICE); }
		public static synchronized LocationManager location() { return (LocationManager)get(Context.LOCATION_SERVICE); }
		public static synchronized ConnectivityManager connectivity() { return (ConnectivityManager)get(Context.CONNECTIVITY_SERVICE); }
		public static synchronized NotificationManager notification() { return (NotificationManager)get(Context.NOTIFICATION_SERVICE); }
		public static synchronized WifiManager wifi() { return (WifiManager)get(Context.WIFI_SERVICE); }
	}
}
