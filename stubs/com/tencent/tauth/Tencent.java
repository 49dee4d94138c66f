// Stand-in for the QQ Connect SDK (a sign-in service, not rebuilt). Each call opens QQ's screen
// for result on the given Activity; its answer comes back through onActivityResult: RESULT_OK
// with the JSON answer in the extra "response", RESULT_CANCELED, or any other code as an error.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class Tencent {
	public static final int REQUEST_CODE = 10100;

	private String openId, accessToken;
	private String pendingCall;
	private IUiListener pendingListener;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		open(activity, "login", scoped(scope), listener);
	}

	public void reAuth(Activity activity, String scope, IUiListener listener) {
		open(activity, "reAuth", scoped(scope), listener);
	}

	private static Bundle scoped(String scope) {
		Bundle extras = new Bundle();
		extras.putString("scope", scope);
		return extras;
	}

	public void ask(Activity activity, Bundle params, IUiListener listener) {
		open(activity, "ask", params, listener);
	}

	public void invite(Activity activity, Bundle params, IUiListener listener) {
		open(activity, "invite", params, listener);
	}

	public void story(Activity activity, Bundle params, IUiListener listener) {
		open(activity, "story", params, listener);
	}

	private void open(Activity activity, String call, Bundle extras, IUiListener listener) {
		pendingCall = call;
		pendingListener = listener;
		activity.startActivityForResult(new Intent("com.tencent.tauth." + call).putExtras(extras), REQUEST_CODE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		IUiListener listener = pendingListener;
		if (requestCode != REQUEST_CODE || listener == null) {
			return;
		}
		pendingListener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
			return;
		}
		JSONObject response;
		try {
			if (resultCode != Activity.RESULT_OK) {
				throw new Exception("QQ answered " + resultCode);
			}
			response = new JSONObject(data.getStringExtra("response"));
		} catch (Exception e) {
			listener.onError(new UiError(resultCode, e.getMessage()));
			return;
		}
		if (pendingCall.equals("login") || pendingCall.equals("reAuth")) {
			openId = response.optString("openid");
			accessToken = response.optString("access_token");
		}
		listener.onComplete(response);
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		// expiresIn is ignored in this stub, unlike the QQ Connect SDK, which keeps the session's
		// expiry.
		this.accessToken = accessToken;
	}

	public void logout(Context context) {
		openId = null;
		accessToken = null;
	}

	/**
	 * Answers on a thread of its own, like the server: ret 0 and the session's profile, or a failure
	 * without a session.
	 */
	public void requestAsync(String graphPath, Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		// graphPath, params and httpMethod are ignored in this stub, which builds a fixed profile
		// from the session, whereas the QQ Connect SDK sends the request to QQ's open API server.
		final String openid = openId;
		final boolean signedIn = openid != null && accessToken != null;
		new Thread(new Runnable() {
			public void run() {
				try {
					if (!signedIn) {
						throw new IllegalStateException("no QQ session");
					}
					listener.onComplete(new JSONObject().put("ret", 0).put("openid", openid)
							.put("nickname", "QQ " + openid), state);
				} catch (Exception e) {
					listener.onException(e, state);
				}
			}
		}).start();
	}
}
