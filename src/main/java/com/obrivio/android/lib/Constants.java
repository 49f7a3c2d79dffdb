package com.obrivio.android.lib;

import android.util.Log;

public abstract class Constants {
	public static final double MS2S = 0.001; // millisecond->second

	public static final double CONVERT_MPH = 2.237414543194531;  // meters/second->miles/hour
	public static final double CONVERT_KPH = 3.6;  // meters/second -> kilometers/hour

	/**
	 * About 0.7071.
	 */
	public static final double M_SQRT1_2 = Math.sqrt(0.5);

	public static final int SPEED_ID = 1;
	public static final int ACCEL_ID = 3;
	public static final int PHONE_ID = 2;
	public static final int SMS_ID = 4;
	public static final int ONGOING_MOVING_ID = 5; // the currently moving icon

	public static void debugLog(String msg) {
		// Output appears only in dev builds.
		if (Login.isDev()) {
			Log.d("obrivio", "obrivio: " + msg);
		}
	}

	public static double convertMetersToMiles(double meters) {
		// 1609.344 m per mile, so 5000 m is about 3.107 miles.
		return meters/1609.344;
	}

	public interface Tracker {
		void start();
		void stop();
	}
}
