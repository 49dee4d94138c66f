/*
 * Reads and writes strings in the private preferences file "engine" of the running Director, so
 * any call before its onCreate fails on a null instance.
 */
package com.quadetia.engine.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The engine's key-value store, one preferences file of the running Director.
 */
public class AndroidSharedPreferences {

	private static SharedPreferences preferences() {
		return Director.instance.getSharedPreferences("engine", Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" for a key that was never set.
	 */
	public static String getString(String key) {
		return preferences().getString(key, "");
	}

	public static void putString(String key, String value) {
		// commit writes at once on this thread, and its success result is dropped; a null value
		// removes the key, which then reads back as "".
		preferences().edit().putString(key, value).commit();
	}
}
