/*
 * Checks the account flows end to end through the launched Director. It covers login storing the
 * QQ session, cancel and error, logout, and the not-bound alert that guards ask, invite and share.
 * It also covers friend requests over a local HTTP server, user info reaching the script, and a
 * reAuth that accepts only the signed-in account.
 */
package com.quadetia.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.quadetia.engine.account.tencent.AccountTencent;
import com.quadetia.engine.android.AndroidNativeAdapter;
import com.quadetia.engine.android.AndroidSharedPreferences;
import com.quadetia.engine.script.ScriptVM;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DirectorTest extends LaunchedDirector {
	/**
	 * The alert text the account shows when a QQ function is called with no login.
	 */
	static final String NOT_BOUND = "您尚未绑定QQ，请返回首页绑定QQ后再进行操作!";

	static String stored(String key) {
		return AndroidSharedPreferences.getString(key);
	}

	@Test
	public void launcherStartsDirectorWithTheAccount() {
		// The manifest's launcher is Director, and its onCreate gave the account itself and its
		// Handler.
		assertSame(director, account.mActivity);
		assertSame(director.getHandler(), account.mHandler);
	}

	@Test
	public void loginStoresSessionAndReportsSuccess() throws Exception {
		// A saved file on external storage, plus a different earlier openid, lets the test see the
		// old account's data removed by a new login.
		File saved = new File(Environment.getExternalStorageDirectory(), ".LuckyCandy/UserUniverse");
		saved.getParentFile().mkdirs();
		assertTrue(saved.createNewFile());
		AndroidSharedPreferences.putString("openid", "OLD");
		// An indicator shown before login must be dismissed by the time login ends.
		AndroidNativeAdapter.setActivityIndicator(true);
		Dialog indicator = ShadowDialog.getLatestDialog();
		long before = System.currentTimeMillis();
		login("NEW");
		long after = System.currentTimeMillis();

		assertEquals("NEW", stored("openid"));
		assertEquals("at", stored("access_token"));
		long expiry = Long.parseLong(stored("expires_in"));
		// The session's expires_in of 7776000 is in seconds, so the stored expiry is the login
		// time plus 7776000 × 1000 ms and must lie between before and after plus 7776000000.
		assertTrue(expiry >= before + 7776000000L && expiry <= after + 7776000000L);
		// pay_token is stored as the token, a comma, and the login time in milliseconds;
		// ChargeTencent splits off the token.
		String[] payToken = stored("pay_token").split(",");
		assertEquals("pt", payToken[0]);
		assertTrue(Long.parseLong(payToken[1]) >= before && Long.parseLong(payToken[1]) <= after);
		// The answer's lowercase pfkey is stored under pfKey.
		assertEquals("pk", stored("pfKey"));
		assertEquals("qq_m", stored("pf"));
		assertFalse(saved.exists());
		// A folder named after the new openid is made in the app's files folder, which
		// pathForFile("") gives.
		assertTrue(new File(AndroidNativeAdapter.pathForFile(""), "NEW").isDirectory());
		assertFalse(indicator.isShowing());
		assertTrue(calls().containsAll(List.of(FUN_SUCCESS, FUN_UPDATE)));
		// The user info answer carries the openid, so its stored JSON shows the new account.
		assertTrue(stored("get_simple_userinfo").contains("NEW"));
	}

	@Test
	public void loginKeepsSavedFileForFirstAndSameAccount() throws Exception {
		File saved = new File(Environment.getExternalStorageDirectory(), ".LuckyCandy/UserUniverse");
		saved.getParentFile().mkdirs();
		assertTrue(saved.createNewFile());
		// The first login finds no stored openid and the second finds the same one, so neither
		// removes the saved file.
		login("ME");
		login("ME");
		assertTrue(saved.exists());
	}

	@Test
	public void loginCancelAndError() {
		startLogin();
		// A cancelled screen shows a toast and calls only the cancel function.
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("取消QQ登录", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(FUN_CANCEL), calls());
		startLogin();
		// Any code other than OK or CANCELED counts as an error and calls the failed function.
		answer(Activity.RESULT_FIRST_USER, null);
		assertEquals(List.of(FUN_CANCEL, FUN_FAILED), calls());
		assertEquals("", stored("openid"));
	}

	@Test
	public void logoutEndsTheQQSession() {
		final Context[] loggedOut = new Context[1];
		// AccountTencent.mTencent is static, so this replacement records the Context that the
		// account's logout passes.
		AccountTencent.mTencent = new Tencent() {
			@Override
			public void logout(Context context) {
				loggedOut[0] = context;
			}
		};
		account.logout(null);
		assertSame(director, loggedOut[0]);
	}

	@Test
	public void askNeedsLoginThenSendsOneGetPerFriend() throws Exception {
		List<String> got = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Runs on the server's threads, hence the CopyOnWriteArrayList; it answers 200 with no
		// body.
		server.createContext("/", exchange -> {
			got.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// Port 0 took a free port; each friend's openid is appended to this url, and 9 is the
			// script function expected after the requests.
			account.mBundle.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/energy?to=");
			account.mBundle.putInt("listener", 9);
			account.thirdFunction(AccountTencent.ID_FUN_ASK);
			idle();
			// Without login, the account shows the not-bound alert and opens no QQ screen.
			assertEquals(NOT_BOUND, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertNull(shadowOf(director).getNextStartedActivityForResult());

			login("ME");
			// Cleared after login so that only the ask flow's calls remain.
			ScriptVM.calls.clear();
			account.thirdFunction(AccountTencent.ID_FUN_ASK);
			Intent screen = answer(Activity.RESULT_OK, "{openids:['F1','F2']}");
			// The ask screen's source is the openid followed by mobile.
			assertEquals("MEmobile", screen.getStringExtra("source"));
			// The GETs run off the main thread, so the test polls until function 9 reaches the
			// script, by which time both friends must have been requested in order.
			await(() -> calls().contains(9));
			assertEquals(List.of("/energy?to=F1", "/energy?to=F2"), got);
			assertEquals(List.of(9), calls());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void inviteNeedsLoginThenOpensInviteScreen() throws Exception {
		account.thirdFunction(AccountTencent.ID_FUN_INVITE);
		idle();
		assertEquals(NOT_BOUND, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(director).getNextStartedActivityForResult());

		login("ME");
		account.thirdFunction(AccountTencent.ID_FUN_INVITE);
		idle();
		Bundle screen = shadowOf(director).getNextStartedActivityForResult().intent.getExtras();
		// The invite screen carries the icon url, a fixed description, appcustom mobile, and the
		// same openid-plus-mobile source.
		assertEquals(AccountTencent.ICON_URL, screen.getString("picurl"));
		assertEquals("想知道幸运星的秘密吗？马上来玩幸运糖果屋吧！", screen.getString("desc"));
		assertEquals("mobile", screen.getString("appcustom"));
		assertEquals("MEmobile", screen.getString("source"));
	}

	@Test
	public void userInfoReachesTheScript() throws Exception {
		login("ME");
		// Emptied so that the stored value can only come from this request's answer.
		AndroidSharedPreferences.putString("get_simple_userinfo", "");
		ScriptVM.calls.clear();
		account.thirdFunction(AccountTencent.ID_FUN_USER_INFO);
		// The answer arrives on the request's own thread; FUN_UPDATE is called only after the JSON
		// was stored.
		await(() -> calls().contains(FUN_UPDATE));
		assertTrue(stored("get_simple_userinfo").contains("\"ret\":0"));
	}

	@Test
	public void shareNeedsLoginThenOpensStoryWithDefaultPictureWhenBlank() throws Exception {
		account.thirdFunction(AccountTencent.ID_FUN_SHARE);
		idle();
		assertEquals(NOT_BOUND, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(director).getNextStartedActivityForResult());

		login("ME");
		Bundle bundle = account.mBundle;
		bundle.putString("title", "T");
		bundle.putString("comment", "C");
		bundle.putString("summary", "S");
		// A picPath of a single space is sent as "localhost" in pics, while a real path goes
		// through as given.
		bundle.putString("picPath", " ");
		account.thirdFunction(AccountTencent.ID_FUN_SHARE);
		idle();
		Bundle screen = shadowOf(director).getNextStartedActivityForResult().intent.getExtras();
		assertEquals("T", screen.getString("title"));
		// The script's comment goes into the story's description.
		assertEquals("C", screen.getString("description"));
		assertEquals("S", screen.getString("summary"));
		assertEquals("localhost", screen.getString("pics"));
		bundle.putString("picPath", "p.png");
		account.thirdFunction(AccountTencent.ID_FUN_SHARE);
		idle();
		assertEquals("p.png", shadowOf(director).getNextStartedActivityForResult().intent.getStringExtra("pics"));
	}

	@Test
	public void reAuthStoresSameAccountAndAsksForAnother() throws Exception {
		login("ME");
		final int[] succeeded = { 0 };
		account.setReAuthCallback(() -> succeeded[0]++);
		account.mBundle.putString("scope", "all");
		account.thirdFunction(AccountTencent.ID_FUN_REAUTH);
		// The reAuth screen gets its scope from mBundle, and here it is answered as another
		// account.
		assertEquals("all", answer(Activity.RESULT_OK, session("OTHER", "at2")).getStringExtra("scope"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A different openid raises a dialog and keeps the stored token at "at", without calling
		// the reAuth callback.
		assertTrue(dialog.isShowing());
		assertEquals("at", stored("access_token"));
		// The positive button opens the reAuth screen again; answering it as ME stores at2 and
		// calls the callback once.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		answer(Activity.RESULT_OK, session("ME", "at2"));
		assertEquals("at2", stored("access_token"));
		assertEquals(1, succeeded[0]);

		AndroidNativeAdapter.setActivityIndicator(true);
		Dialog indicator = ShadowDialog.getLatestDialog();
		account.thirdFunction(AccountTencent.ID_FUN_REAUTH);
		answer(Activity.RESULT_OK, session("OTHER", "at3"));
		// The negative button gives up: the indicator is dismissed, and neither the token nor the
		// callback count changes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(indicator.isShowing());
		assertEquals("at2", stored("access_token"));
		assertEquals(1, succeeded[0]);
	}
}
