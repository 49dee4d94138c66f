/*
 * Drives ChargeTencent against a payment service whose answer thread releases a semaphore after
 * each callback. A test can therefore wait for the answer and then idle the main looper to see
 * whether Callback.onSuccess was posted there.
 */
package com.quadetia.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quadetia.engine.account.tencent.AccountTencent;
import com.quadetia.engine.android.AndroidSharedPreferences;
import com.quadetia.engine.pay.tencent.ChargeTencent;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBack;
import com.tencent.unipay.plugsdk.UnipayService;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class ChargeTencentTest extends LaunchedDirector {
	/** The payment service, made to answer paid by the test alone. */
	static class TestService extends UnipayService {
		boolean paid;
		/**
		 * Released only after super.answer has returned, so the service's callback has already run
		 * when awaitAnswer succeeds.
		 */
		final Semaphore answers = new Semaphore(0);

		@Override
		protected int resultCode() {
			return paid ? 0 : super.resultCode();
		}

		@Override
		protected void answer(String openid, String payToken, int amount, IUnipayServiceCallBack callBack) {
			super.answer(openid, payToken, amount, callBack);
			answers.release();
		}
	}

	TestService service = new TestService();
	int successes;
	/**
	 * Fails if it runs off the main looper, so each counted success proves the result was posted
	 * there.
	 */
	ChargeTencent.Callback callback = () -> {
		assertSame(Looper.getMainLooper(), Looper.myLooper());
		successes++;
	};

	@Before
	public void useTestService() {
		UnipayService.instance = service;
	}

	void awaitAnswer() throws InterruptedException {
		assertTrue(service.answers.tryAcquire(5, TimeUnit.SECONDS));
	}

	@Test
	public void onlyAPaidAnswerCallsSuccessOnTheMainLooper() throws Exception {
		login("ME");
		new ChargeTencent().pay(10, callback);
		awaitAnswer();
		idle();
		assertEquals(0, successes);

		service.paid = true;
		new ChargeTencent().pay(10, callback);
		awaitAnswer();
		// There is no success yet before idle: the paid answer is posted to the main looper
		// instead of calling back on the service thread.
		assertEquals(0, successes);
		idle();
		assertEquals(1, successes);
	}

	@Test
	public void notSignedInCallsNothing() throws Exception {
		// With no login, openid and pay_token are empty and expires_in is "", so pay goes straight
		// to the service, which asks for login even though it would report paid.
		service.paid = true;
		new ChargeTencent().pay(10, callback);
		awaitAnswer();
		idle();
		assertEquals(0, successes);
	}

	@Test
	public void expiredSessionPaysAfterReAuth() throws Exception {
		login("ME");
		AndroidSharedPreferences.putString("expires_in", String.valueOf(System.currentTimeMillis() - 1));
		service.paid = true;
		new ChargeTencent().pay(10, callback);
		idle();
		// Zero permits means the expired session sent pay into reAuth, not to the service; the
		// reAuth is then answered with the same openid before payment goes on.
		assertEquals(0, service.answers.availablePermits());
		assertEquals(AccountTencent.LOGIN_SCOPE, answer(Activity.RESULT_OK, session("ME", "at2")).getStringExtra("scope"));
		awaitAnswer();
		idle();
		assertEquals(1, successes);
	}
}
