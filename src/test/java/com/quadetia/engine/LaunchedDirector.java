/*
 * Base for the Robolectric tests. Each test starts from the app's launcher Activity, plays QQ's
 * screens by answering the latest activity started for result, and reads the script's side from
 * ScriptVM.calls. Work posted to the main looper runs only when idle() is called, and answers from
 * background threads are polled with await.
 */
package com.quadetia.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.quadetia.engine.account.tencent.AccountTencent;
import com.quadetia.engine.android.Director;
import com.quadetia.engine.script.ScriptVM;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Director as Android launches it, with the script's side and QQ's screens played by hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedDirector {
	/**
	 * Any distinct script function ids will do: startLogin passes them to the account, and calls()
	 * reports which ones ran.
	 */
	static final int FUN_CANCEL = 1, FUN_SUCCESS = 2, FUN_FAILED = 3, FUN_UPDATE = 4;

	Director director;
	AccountTencent account;

	@Before
	public void launch() throws Exception {
		// ScriptVM.calls is static, so the calls of an earlier test are dropped first.
		ScriptVM.calls.clear();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class comes from the package's launch Intent; the cast to Director fails if
		// the manifest names another Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		director = (Director) Robolectric.buildActivity(launcher, intent).setup().get();
		account = AccountTencent.mInstance;
	}

	static String session(String openid, String token) {
		// org.json reads this lenient text with single quotes and unquoted keys; expires_in is in
		// seconds, and pfkey is lowercase.
		return "{openid:'" + openid + "',access_token:'" + token + "',expires_in:'7776000',pay_token:'pt',pfkey:'pk',pf:'qq_m'}";
	}

	void startLogin() {
		Bundle bundle = account.mBundle;
		bundle.putInt("funCancel", FUN_CANCEL);
		bundle.putInt("funSuccesss", FUN_SUCCESS);
		bundle.putInt("funFailed", FUN_FAILED);
		bundle.putInt("funUpdate", FUN_UPDATE);
		account.login(null);
	}

	/** A login that QQ accepts, up to the user info reaching the script. */
	void login(String openid) throws InterruptedException {
		startLogin();
		answer(Activity.RESULT_OK, session(openid, "at"));
		// The user info request answers on another thread, so the test waits for FUN_UPDATE, which
		// marks the end of login.
		await(() -> calls().contains(FUN_UPDATE));
	}

	/** QQ's latest screen answers; returns the Intent that opened it. */
	Intent answer(int resultCode, String response) {
		// Idles first so that a screen opened by a posted task has started; if no screen was
		// opened, the test fails on null.
		idle();
		Intent screen = shadowOf(director).getNextStartedActivityForResult().intent;
		// The result comes back with the screen's own request code, and with response null for a
		// cancel or an error.
		shadowOf(director).receiveResult(screen, resultCode, new Intent().putExtra("response", response));
		idle();
		return screen;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, idling each time so that posts from
		// background threads run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static List<Integer> calls() {
		return ScriptVM.calls.stream().map(call -> call[0]).collect(Collectors.toList());
	}
}
