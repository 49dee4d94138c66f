/*
 * Gives the engine a busy dialog and file paths, both built on the running Director. Neither works
 * before Director.instance is set in onCreate.
 */
package com.quadetia.engine.android;

import android.app.ProgressDialog;

import java.io.File;

/**
 * Native services the engine asks of Android.
 */
public class AndroidNativeAdapter {

	private static ProgressDialog indicator = null;

	/**
	 * Shows or hides a busy indicator over the Director.
	 */
	public static void setActivityIndicator(boolean show) {
		// Any dialog already shown is dismissed first, so at most one exists and a second true
		// replaces it.
		if (indicator != null) {
			indicator.dismiss();
			indicator = null;
		}
		if (show) {
			indicator = ProgressDialog.show(Director.instance, null, null, true);
		}
	}

	/**
	 * The path of name in the app's own files folder.
	 */
	public static String pathForFile(String name) {
		return new File(Director.instance.getFilesDir(), name).getPath();
	}
}
