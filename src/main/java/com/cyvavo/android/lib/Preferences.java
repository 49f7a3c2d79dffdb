/*
 * Stores typed values in the app's default SharedPreferences. These are opened lazily from
 * ContextManager's Context, so that Context must be set before the first get or set. Every setter
 * writes with commit(), synchronously. Every getter returns the caller's default when the key is
 * missing or holds another type.
 */
package com.cyvavo.android.lib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
	// One place for access to the default shared preferences, with a
	// simplified typed get/set interface.

	private static SharedPreferences mSharedPreferences = null;

	/**
	 * Synchronized so concurrent first calls open the preferences only once.
	 */
	private static synchronized SharedPreferences getPreferences() {
		if (mSharedPreferences == null)
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ContextManager.getContext());
		return mSharedPreferences;
	}

	// Doubles are persisted as strings.

	public static void set(String name, double data) {
		getPreferences().edit().putString(name, Double.toString(data)).commit();
	}

	public static double get(String name, double defaultData) {
		String ret = null;
		try {
			ret = getPreferences().getString(name, Double.toString(defaultData));
			// A missing key round-trips the default through its string form, e.g. 2.5 -> "2.5" ->
			// 2.5.
			defaultData = Double.parseDouble(ret);
		} catch (ClassCastException e) {}
		return defaultData;
	}

	// A value stored under another type yields the default.

	public static void set(String name, long data) {
		getPreferences().edit().putLong(name, data).commit();
	}

	public static long get(String name, long defaultData) {
		try {
			// The default passes through unchanged when the key is absent.
			defaultData = getPreferences().getLong(name, defaultData);
		} catch (ClassCastException e) {}
		return defaultData;
	}

	public static void set(String name, int data) {
		getPreferences().edit().putInt(name, data).commit();
	}

	public static int get(String name, int defaultData) {
		try {
			defaultData = getPreferences().getInt(name, defaultData);
		} catch (ClassCastException e) {}
		return defaultData;
	}

	public static void set(String name, boolean data) {
		getPreferences().edit().putBoolean(name, data).commit();
	}

	public static boolean get(String name, boolean defaultData) {
		try {
			defaultData = getPreferences().getBoolean(name, defaultData);
		} catch (ClassCastException e) {}
		return defaultData;
	}

	public static void set(String name, String data) {
		getPreferences().edit().putString(name, data).commit();
	}

	public static String get(String name, String defaultData) {
		try {
			defaultData = getPreferences().getString(name, defaultData);
		} catch (ClassCastException e) {}
		return defaultData;
	}

	// Like get(), but an empty stored string also yields the default.

	public static String getNonEmpty(String name, String defaultData) {
		// A key holding a non-string also lands here as null and yields defaultData.
		String ret = get(name, null);
		if (ret == null || ret.equals("")) ret = defaultData;
		return ret;
	}

	public static void remove(String name) {
		// The key is deleted whatever type it holds; later getters then return their defaults.
		getPreferences().edit().remove(name).commit();
	}

}
