/*
 * Pays an amount through the Unipay service after checking the stored session expiry. When the
 * expiry has passed, the shared account is reAuthed and success() runs only when the account calls
 * back; otherwise it runs at once.
 */
package com.quadetia.engine.pay.tencent;

import com.quadetia.engine.account.tencent.AccountTencent;
import com.quadetia.engine.android.AndroidSharedPreferences;
import com.tencent.unipay.plugsdk.UnipayService;

/**
 * Buys through the Tencent Unipay service with the QQ session that the login stored. An expired
 * session is renewed by a reAuth first.
 */
public class ChargeTencent implements AccountTencent.ReAuthCallback {

	public static interface Callback {
		public void onSuccess();
	}

	Callback mCallback = null;

	/**
	 * Kept in a field because success() may run later from the reAuth callback, which passes no
	 * amount.
	 */
	private int mAmount;

	public void pay(int amount, Callback callback) {
		mAmount = amount;
		mCallback = callback;
		String expires = AndroidSharedPreferences.getString("expires_in");
		// expires_in holds an absolute time in milliseconds. For example, 1000 against a clock of
		// 1001 reAuths, while "" (no login yet) or a time equal to the clock pays at once.
		if (!expires.equals("") && Long.parseLong(expires) < System.currentTimeMillis()) {
			AccountTencent account = AccountTencent.mInstance;
			account.mBundle.putString("scope", AccountTencent.LOGIN_SCOPE);
			account.setReAuthCallback(this);
			account.reAuth();
			return;
		}
		success();
	}

	/**
	 * Starts the payment with the stored session; the service answers through ChargeTencentCallBack.
	 */
	@Override
	public void success() {
		// The stored pay_token reads "token,millis".
		String payToken = AndroidSharedPreferences.getString("pay_token").split(",")[0];
		UnipayService.instance.pay(AndroidSharedPreferences.getString("openid"), payToken,
				AndroidSharedPreferences.getString("pf"), AndroidSharedPreferences.getString("pfKey"),
				mAmount, new ChargeTencentCallBack(this));
	}
}
