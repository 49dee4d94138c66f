// Stand-in for the QQ Connect SDK's open API request listener (a sign-in service, not rebuilt).
package com.tencent.tauth;

import org.json.JSONObject;

public interface IRequestListener {
	void onComplete(JSONObject response, Object state);

	void onException(Exception e, Object state);
}
