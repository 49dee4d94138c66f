/*
 * Runs one full QQ login with a busy indicator showing, using the openid system property or
 * START0001, then prints the script calls and the stored openid.
 */
package com.quadetia.engine;

import com.quadetia.engine.android.AndroidNativeAdapter;
import com.quadetia.engine.android.AndroidSharedPreferences;

import org.junit.Test;

/** The program's start (README): mvn -q test -Dtest=Start [-Dopenid=ID]. */
public class Start extends LaunchedDirector {
	@Test
	public void run() throws Exception {
		AndroidNativeAdapter.setActivityIndicator(true);
		login(System.getProperty("openid", "START0001"));
		System.out.println("script VM received (func): " + calls());
		System.out.println("stored openid: " + AndroidSharedPreferences.getString("openid"));
	}
}
