/*
 * Holds the Activity, Handler and shared argument Bundle of an account module, with empty login,
 * logout, numbered-function and activity-result hooks for a subclass to fill. init must run first,
 * or the hooks have no Activity or Handler to use.
 */
package com.quadetia.engine.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * The engine's account module. The script side fills mBundle before a call; a platform overrides
 * the hooks below.
 */
public class AccountBase {

	public Activity mActivity;

	public Handler mHandler;

	public Bundle mBundle = new Bundle();

	public static interface AccountLoginListener {
	}

	public void init(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public void login(AccountLoginListener listener) {
	}

	public void logout(AccountLoginListener listener) {
	}

	public void thirdFunction(int funcId) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
