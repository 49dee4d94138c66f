/*
 * Starts the app. onCreate publishes the Activity in the static instance, makes a main-looper
 * Handler and hands both to a new AccountTencent, whose QQ screens come back here through
 * onActivityResult. The static services of this package read Director.instance, so they work only
 * after onCreate.
 */
package com.quadetia.engine.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quadetia.engine.account.tencent.AccountTencent;
import com.quadetia.engine.script.ScriptVM;

/**
 * The entry Activity: it starts the account module and hands every activity result to it.
 */
public class Director extends Activity {

	public static Director instance = null;

	private Handler mHandler;

	private AccountTencent mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		mHandler = new Handler(Looper.getMainLooper());
		mAccount = new AccountTencent();
		mAccount.init(this, mHandler);
	}

	public Handler getHandler() {
		return mHandler;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes on to the account, whatever its request code, after the platform's own
		// handling.
		mAccount.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Calls the script function func with param in the engine's script VM.
	 */
	public static void callScript(int func, int param) {
		ScriptVM.call(func, param);
	}
}
