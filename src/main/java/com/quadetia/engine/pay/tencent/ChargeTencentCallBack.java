/*
 * Forwards payment results from the Unipay service to the owning charge's callback by posting them
 * to the Director's handler.
 */
package com.quadetia.engine.pay.tencent;

import android.os.RemoteException;

import com.tencent.unipay.plugsdk.IUnipayServiceCallBack;
import com.quadetia.engine.android.Director;

/**
 *腾讯的回调方法
 */
class ChargeTencentCallBack extends IUnipayServiceCallBack.Stub {

  /**
   * Owner whose mCallback is read each time a posted result runs.
   */
  final ChargeTencent charge;
  
  ChargeTencentCallBack(ChargeTencent charge) {
    this.charge = charge;
  }

  /**
   * 操作结果的回调,结果码为0时通知支付成功
   */
  @Override
  public void UnipayCallBack(final int resultCode, int respAmt, int payChannel,
      int provideType, int errorCode, String errorResult, String desc)
      throws RemoteException {
    //在UI线程执行返回的结果
    Director.instance.getHandler().post( new Runnable() {
        @Override
        public void run() {
          // Non-zero codes are dropped silently, and mCallback is read when the post runs, not
          // when the result arrives.
          if(charge.mCallback != null && resultCode == 0) {
            charge.mCallback.onSuccess();
          }
        }
      });
  }
  
  /**
   * Login requests are ignored.
   */
  @Override
  public void UnipayNeedLogin() throws RemoteException {
  }
  
}
