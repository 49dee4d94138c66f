// Stand-in for the Tencent Unipay service's callback interface (billing, not rebuilt).
package com.tencent.unipay.plugsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IUnipayServiceCallBack extends IInterface {
	void UnipayCallBack(int resultCode, int respAmt, int payChannel, int provideType, int errorCode,
			String errorResult, String desc) throws RemoteException;

	void UnipayNeedLogin() throws RemoteException;

	/**
	 * Unlike an AIDL-generated Stub, this one has no onTransact or asInterface, only asBinder.
	 */
	abstract class Stub extends Binder implements IUnipayServiceCallBack {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
