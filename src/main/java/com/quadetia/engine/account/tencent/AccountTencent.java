/*
 * Connects the game's account layer to the QQ SDK. init creates one shared Tencent instance, and
 * the engine's login, logout and thirdFunction calls then run SDK login, logout, friend requests,
 * invites, profile fetch, story sharing or re-authorisation. Arguments arrive through the
 * inherited mBundle, and results go back to script code through Director.callScript, using
 * callback ids read from that bundle. Login and re-auth save the openid, token, absolute expiry in
 * milliseconds, pay token, pfKey and pf in AndroidSharedPreferences. Ask, invite and share read
 * these back, show a dialog instead when openid or token is empty, and restore the SDK session
 * from them before acting.
 */
package com.quadetia.engine.account.tencent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.quadetia.engine.account.AccountBase;
import com.quadetia.engine.android.AndroidNativeAdapter;
import com.quadetia.engine.android.AndroidSharedPreferences;
import com.quadetia.engine.android.BaseApiListener;
import com.quadetia.engine.android.Director;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountTencent extends AccountBase {

	private static final String APP_ID = "YOUR_QQ_APP_ID";

	/**
	 * QQ登录call back, 在入口Activity的onActivityResult中需要调用.
	 */
	public static Tencent mTencent = null;

	/**
	 * Set by init to the object that was last initialised; static, so it is reachable without a
	 * reference.
	 */
	public static AccountTencent mInstance = null;

	/**
	 * Created on the first successful login if it is still null, then kept for the life of the
	 * process.
	 */
	public static AsyncHttpClient client = null;

	public static final String TEST_URL = "localhost";
	public static final String RELEASE_URL = "localhost";
	public static final String URL = "localhost";
	public static final String ICON_URL = "localhost";
	
	/**
	 * Comma-separated permission list passed to the SDK login; re-auth takes its scope from the
	 * bundle instead.
	 */
	public static final String LOGIN_SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,"
			+ "get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,"
			+ "get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";

	/**
	 * Ids dispatched by thirdFunction; each selects one of the QQ operations below.
	 */
	public static final int ID_FUN_INVITE = 1;

	public static final int ID_FUN_USER_INFO = 2;

	public static final int ID_FUN_SHARE = 3;

	public static final int ID_FUN_REAUTH = 4;

	public static final int ID_FUN_ASK = 5;

	/**
	 * Static, so one callback is shared by every instance; it fires only after reAuth has stored a
	 * token for the same openid.
	 */
	public static ReAuthCallback mReAuthCallback = null;

	public static interface ReAuthCallback {
		public void success();
	}

	@Override
	public void init(Activity activity, Handler handler) {
		super.init(activity, handler);
		// The application context is passed rather than the activity; a null result is only
		// printed, and every later method then dereferences a null mTencent.
		mTencent = Tencent.createInstance(APP_ID, activity.getApplicationContext());
		if (mTencent == null) {
			System.out.println("Can not create Tencent...");
		}
		mInstance = this;
	}

	/**
	 * 启动QQ认证
	 */
	public void __qqlogin() {

		// Callback ids are read before posting, so the values in mBundle at call time are used;
		// the keys must match the caller's exactly, including "funSuccesss".
		final int cancelFunc = mBundle.getInt("funCancel");
		final int sucFunc = mBundle.getInt("funSuccesss");
		final int failFunc = mBundle.getInt("funFailed");
		final int update = mBundle.getInt("funUpdate");

		// SDK login shows UI, so it runs through the Director's handler rather than on the calling
		// thread.
		Director.instance.getHandler().post(new Runnable() {
			public void run() {
				mTencent.login(Director.instance, LOGIN_SCOPE, new IUiListener() {

					@Override
					public void onCancel() {

						System.out.println("Login Cancel...");
						AndroidNativeAdapter.setActivityIndicator(false);
						Toast.makeText(Director.instance, "取消QQ登录", Toast.LENGTH_LONG).show();

						// The cancel case still reports back to script with argument 0, as do the
						// failure and success cases.
						Director.callScript(cancelFunc, 0);

					}

					@Override
					public void onComplete(JSONObject response) {

						System.out.println("Login onComplete...");
						AndroidNativeAdapter.setActivityIndicator(false);

						try {

							// A missing key throws JSONException, which skips every preference
							// write below and reports failFunc instead.
							String openid = response.getString("openid");
							String accesstoken = response.getString("access_token");
							String expires_in = response.getString("expires_in");
							String pay_token = response.getString("pay_token");
							String pfKey = response.getString("pfkey");

							String pf = response.getString("pf");

							if (client == null) {
								client = new AsyncHttpClient();
							}

							// Converts relative seconds to an absolute time in milliseconds: with
							// expires_in "7776000" at now 1,000,000 ms, the stored value is
							// 1,000,000 + 7,776,000,000 = 7,777,000,000.
							long expire = System.currentTimeMillis() + Long.parseLong(expires_in) * 1000;
							
							// 用户较换,则删除之前的文档存储
							String oldOpenid = AndroidSharedPreferences.getString("openid");
							// Runs only when an earlier openid exists and differs from the new
							// one, ignoring case; the first login on a device keeps the file.
							if (!oldOpenid.equalsIgnoreCase("") && !oldOpenid.equalsIgnoreCase(openid)) {
								// 删除
								File sdpath = Environment.getExternalStorageDirectory();
								File path = new File(sdpath, ".LuckyCandy");
								File file = new File(path, "UserUniverse");
								if (file.exists() && file.isFile()) {
									file.delete();
								}
							}
							
							AndroidSharedPreferences.putString("openid", openid);
							AndroidSharedPreferences.putString("access_token", accesstoken);
							AndroidSharedPreferences.putString("expires_in", String.valueOf(expire));
							// The pay token is stored with the time it was saved, e.g.
							// "tok,1000000", so readers must split on the comma.
							AndroidSharedPreferences.putString("pay_token", pay_token + "," + System.currentTimeMillis());
							AndroidSharedPreferences.putString("pfKey", pfKey);
							AndroidSharedPreferences.putString("pf", pf);
							
							System.out.println(	"expires_in =" + expire);
							
							// 创建用户数据的存储文件夹
							File userHome = new File(AndroidNativeAdapter.pathForFile(""), openid);
							if (!userHome.exists()) {
								userHome.mkdir();
							}

							// 获取用户自己的信息
							mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new BaseApiListener("get_simple_userinfo", false, update), null);
							
							Director.callScript(sucFunc, 0);

						} catch (Exception e) {
							e.printStackTrace();
							Director.callScript(failFunc, 0);
						}
					}

					@Override
					public void onError(UiError e) {

						System.out.println("Login onError..." + e);
						AndroidNativeAdapter.setActivityIndicator(false);
						Director.callScript(failFunc, 0);
					}

				});
			}
		});
	}

	public void __qqlogout() {
		// Passes mActivity to the SDK; stored preferences are left in place, so ask, invite and
		// share still find the old openid.
		mTencent.logout(mActivity);
	}

	/**
	 * 呼叫QQ朋友进行能量请求
	 */
	public void __qqask() {
		// url is a prefix; each selected friend's openid is appended to it to form one request.
		final String url = mBundle.getString("url");
		final int listener = mBundle.getInt("listener");
		Director.instance.getHandler().post(new Runnable() {

			@Override
			public void run() {

				final String openid = AndroidSharedPreferences.getString("openid");
				final String access_token = AndroidSharedPreferences.getString("access_token");
				// When not logged in, only a dialog is shown and listener is never called back.
				if (openid == null || openid.equalsIgnoreCase("") || access_token == null || access_token.equalsIgnoreCase("")) {
					// Dialogs go through mHandler, the handler given to init, not the Director's
					// handler used for SDK calls.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setTitle("提示");
							builder.setMessage("您尚未绑定QQ，请返回首页绑定QQ后再进行操作!");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.create().show();
						}

					});
					return;
				}

				long expires_in = Long.parseLong(AndroidSharedPreferences.getString("expires_in"));
				// Turns the stored absolute expiry back into remaining seconds: stored
				// 7,777,000,000 at now 7,000,000,000 gives 777,000; an expired token gives a
				// negative value, which is passed on as is.
				expires_in = (expires_in - System.currentTimeMillis()) / 1000;

				// Restores the session from preferences, so this works after a restart without a
				// new login.
				mTencent.setOpenId(openid);
				// 设置用户信息
				mTencent.setAccessToken(access_token, String.valueOf(expires_in));
				Bundle bb = new Bundle();
				bb.putString("receiver", "");
				bb.putString("title", "幸运糖果屋");
				bb.putString("msg", "我的能量不够了, 请送我点!");
				bb.putString("source", openid + "mobile");
				// askList is cleared before every request.
				AndroidSharedPreferences.putString("askList", "");
				mTencent.ask(Director.instance, bb, new IUiListener() {

					@Override
					public void onError(UiError e) {
						System.out.println(e);
						Director.callScript(listener, 0);
					}

					@Override
					public void onCancel() {
						System.out.println("error");
						Director.callScript(listener, 0);
					}

					@Override
					public void onComplete(final JSONObject result) {
						// Blocking HTTP calls run on a new thread to keep them off the SDK
						// callback's thread.
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {

									// 获取openid, 然后发送能量请求消息.
									JSONArray openids = result.getJSONArray("openids");
									// An exception on one friend stops the remaining requests, but
									// finally still calls listener exactly once.
									for (int i = 0; i < openids.length(); i++) {
										// A fresh client per request, shut down right after, so no
										// connection outlives its request.
										HttpClient httpClient = new DefaultHttpClient();
										System.out.println(url + openids.get(i).toString());
										HttpGet httpGet = new HttpGet(url + openids.get(i).toString());
										httpClient.execute(httpGet);
										httpClient.getConnectionManager().shutdown();
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									Director.callScript(listener, 0);
								}
							}
						}).start();
					}
				});
			}

		});
	}

	/**
	 * 邀请QQ朋友进行游戏
	 */

	public void __qqinvite() {

		// Invite results are only printed; no script callback exists for this operation.
		Director.instance.getHandler().post(new Runnable() {

			@Override
			public void run() {
				final String openid = AndroidSharedPreferences.getString("openid");
				final String access_token = AndroidSharedPreferences.getString("access_token");
				if (openid == null || openid.equalsIgnoreCase("") || access_token == null || access_token.equalsIgnoreCase("")) {

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setTitle("提示");
							builder.setMessage("您尚未绑定QQ，请返回首页绑定QQ后再进行操作!");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
							builder.create().show();
						}

					});
					return;
				}
				long expires_in = Long.parseLong(AndroidSharedPreferences.getString("expires_in"));
				expires_in = (expires_in - System.currentTimeMillis()) / 1000;

				mTencent.setOpenId(openid);
				// 设置用户信息
				mTencent.setAccessToken(access_token, String.valueOf(expires_in));
				Bundle bb = new Bundle();
				// The invite carries the icon URL, a fixed description and a source tag of openid
				// plus "mobile".
				bb.putString("picurl", ICON_URL);
				bb.putString("desc", "想知道幸运星的秘密吗？马上来玩幸运糖果屋吧！");
				bb.putString("appcustom", "mobile");
				bb.putString("source", openid + "mobile");
				mTencent.invite(Director.instance, bb, new IUiListener() {

					@Override
					public void onCancel() {
						System.out.println("error");
					}

					@Override
					public void onComplete(JSONObject response) {
						System.out.println(response);
					}

					@Override
					public void onError(UiError e) {
						System.out.println(e);
					}
				});
			}

		});
	}
	
	/**
	 * Issues the same profile request as login without restoring the token, so it relies on the
	 * session the SDK already holds.
	 */
	public void __qquserinfo() {
		final int update = mBundle.getInt("funUpdate");
		Director.instance.getHandler().post(new Runnable() {
			public void run() {
				mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new BaseApiListener("get_simple_userinfo", false, update), null);
			}
		});
	}

	public void __qqshare() {
		// Parameters are read before posting, so later bundle changes do not affect this share.
		final String title = mBundle.getString("title");
		final String comment = mBundle.getString("comment");
		final String summary = mBundle.getString("summary");
		final String picPath = mBundle.getString("picPath");
		Director.instance.getHandler().post(new Runnable() {

			@Override
			public void run() {

				String openid = AndroidSharedPreferences.getString("openid");
				String access_token = AndroidSharedPreferences.getString("access_token");
				// Same login check as in ask and invite.
				if (openid.equalsIgnoreCase("") || access_token.equalsIgnoreCase("")) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setTitle("提示");
							builder.setMessage("您尚未绑定QQ，请返回首页绑定QQ后再进行操作!");
							builder.setPositiveButton("确定", null);
							builder.create().show();
						}

					});
					return;
				}
				long expires_in = Long.parseLong(AndroidSharedPreferences.getString("expires_in"));
				expires_in = (expires_in - System.currentTimeMillis()) / 1000;

				mTencent.setOpenId(openid);
				// 设置用户信息
				mTencent.setAccessToken(access_token, String.valueOf(expires_in));

				Bundle bb = new Bundle();

				String picSrc = picPath;
				// A null or blank picture path is replaced with a default so that "pics" always
				// has a value.
				if (picSrc == null || picSrc.trim().equalsIgnoreCase("")) {
					picSrc = "localhost";
				}

				bb.putString("title", title);
				bb.putString("description", comment);
				bb.putString("pics", picSrc);
				bb.putString("summary", summary);
				
				// Share results are only printed; nothing is reported back to script.
				mTencent.story(Director.instance, bb, new IUiListener() {

					@Override
					public void onError(UiError e) {
						System.out.println("onError...");
					}

					@Override
					public void onCancel() {
						System.out.println("onCancel...");
					}

					@Override
					public void onComplete(JSONObject response) {
						System.out.println("onComplete...");
					}
				});
			}

		});

	}

	public void reAuth() {
		// The scope is read from mBundle each time, including when the dialog's "yes" button calls
		// reAuth again.
		final String scope = mBundle.getString("scope");
		// Unlike login, re-auth is posted to mHandler rather than the Director's handler.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mTencent.reAuth(mActivity, scope, new IUiListener() {

					@Override
					public void onCancel() {
						System.out.println("reauth onCancel....");
					}

					@Override
					public void onComplete(JSONObject response) {
						System.out.println("reauth completed....");
						try {
							String openid = response.getString("openid");
							String accesstoken = response.getString("access_token");
							String expires_in = response.getString("expires_in");
							String pay_token = response.getString("pay_token");
							String pfKey = response.getString("pfkey");

							String pf = response.getString("pf");

							// Accepts only the openid already stored; a different account stores
							// nothing and offers to retry or cancel.
							if (openid == null || !openid.equalsIgnoreCase(AndroidSharedPreferences.getString("openid"))) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
										builder.setTitle("提示");
										builder.setMessage("您登录的账号并不是当前账号,是否重新登陆？\n选择是重新登陆账号，选择否取消登陆！");
										builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												reAuth();
											}
										});

										builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												AndroidNativeAdapter.setActivityIndicator(false);
												// 用户取消登录授权！
											}
										});

										builder.create().show();
									}

								});
								return;
							}

							// Stores the same fields as login, but neither deletes the save file
							// nor creates the user directory.
							long expire = System.currentTimeMillis() + Long.parseLong(expires_in) * 1000;

							AndroidSharedPreferences.putString("openid", openid);
							AndroidSharedPreferences.putString("access_token", accesstoken);
							AndroidSharedPreferences.putString("expires_in", String.valueOf(expire));
							AndroidSharedPreferences.putString("pay_token", pay_token + "," + System.currentTimeMillis());
							AndroidSharedPreferences.putString("pfKey", pfKey);
							AndroidSharedPreferences.putString("pf", pf);

							// 成功回调
							if (mReAuthCallback != null) {
								mReAuthCallback.success();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(UiError e) {
						System.out.println("reauth onError....");
					}

				});
			}

		});
	}

	@Override
	public void login(AccountLoginListener listener) {
		// __qqlogin only posts work, so super.login runs before the QQ login has finished.
		__qqlogin();
		super.login(listener);
	}

	@Override
	public void logout(AccountLoginListener listener) {
		__qqlogout();
		super.logout(listener);
	}

	@Override
	public void thirdFunction(int funcId) {
		// Unknown ids match no case and go only to the superclass.
		switch (funcId) {
		case ID_FUN_INVITE:
			__qqinvite();
			break;
		case ID_FUN_USER_INFO:
		    __qquserinfo();
		    break;			
		case ID_FUN_SHARE:
			__qqshare();
			break;
		case ID_FUN_REAUTH:
			reAuth();
			break;
		case ID_FUN_ASK:
			__qqask();
			break;
		}
		// The superclass is always notified after the dispatch, whatever the id.
		super.thirdFunction(funcId);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SDK needs the activity result to finish its login, re-auth and dialog flows and to
		// call their listeners.
		mTencent.onActivityResult(requestCode, resultCode, data);
	}
	
	public void setReAuthCallback(ReAuthCallback reAuthCallback) {
		// Replaces the shared static callback; passing null turns the success notice off.
		mReAuthCallback = reAuthCallback;
	}

}
