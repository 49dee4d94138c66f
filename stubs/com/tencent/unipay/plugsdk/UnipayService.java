// Stand-in for the Tencent Unipay payment service (billing, not rebuilt). It always answers
// unpaid, on a thread of its own as a bound service does.
package com.tencent.unipay.plugsdk;

import android.os.RemoteException;

public class UnipayService {
	public static UnipayService instance = new UnipayService();

	public void pay(final String openid, final String payToken, String pf, String pfKey,
			final int amount, final IUnipayServiceCallBack callBack) {
		new Thread(new Runnable() {
			public void run() {
				answer(openid, payToken, amount, callBack);
			}
		}).start();
	}

	protected void answer(String openid, String payToken, int amount, IUnipayServiceCallBack callBack) {
		try {
			if (openid.isEmpty() || payToken.isEmpty()) {
				callBack.UnipayNeedLogin();
			} else {
				callBack.UnipayCallBack(resultCode(), amount, 0, 0, 0, "", "");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** Nonzero: not paid. */
	protected int resultCode() {
		return 1;
	}
}
