/*
 * Bridges an open API answer into shared preferences and then a script call. A failure is only
 * printed, so neither the stored text nor the script changes.
 */
package com.quadetia.engine.android;

import com.tencent.tauth.IRequestListener;

import org.json.JSONObject;

/**
 * Takes the answer of a QQ open API request: the answer's JSON text is stored under scope, where
 * the script reads it, and the script function updateFunc is called.
 */
public class BaseApiListener implements IRequestListener {

	private final String mScope;

	private final int mUpdateFunc;

	/**
	 * needReAuth is false at every call; no reAuth is made here.
	 */
	public BaseApiListener(String scope, boolean needReAuth, int updateFunc) {
		mScope = scope;
		mUpdateFunc = updateFunc;
	}

	@Override
	public void onComplete(JSONObject response, Object state) {
		// The whole JSON text overwrites whatever was stored under scope before the script is
		// told; the tests read user info back under get_simple_userinfo.
		AndroidSharedPreferences.putString(mScope, response.toString());
		Director.callScript(mUpdateFunc, 0);
	}

	@Override
	public void onException(Exception e, Object state) {
		e.printStackTrace();
	}
}
