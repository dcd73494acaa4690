/*
 * Runs a login or payment flow in a full-screen WebView and reports the outcome to the game
 * through LoginCallback or PaymentCallback. onCreate looks up the callbacks by the keys in the
 * intent extras, and whichever one it finds picks the mode. It then loads the login page by GET or
 * posts a signed payment request. Server pages call back through the bridge object: the login
 * result lands in mLoginJson and payment results are queued in mPaymentResult. Any pause delivers
 * these, or a failure or cancellation, to the callback and then finishes the activity. The page
 * URL table is written by onPageStarted and read by the bridge's getScaleViewport.
 */
package com.renlatec.android.payment.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * 完成支付、用户登录任务.
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public final class RenlatecPaymentActivity extends Activity {
	private static final String TAG = "RenlatecPaymentActivity";

	// Only key used in mCurrentPageUrl; under it the table holds the URL of the page last started,
	// and the table is shared with the bridge object.
	private static final String CURRENT_PAGE_URL = "CURRENT_PAGE_URL";

	// onCreate picks LOGIN or PAY from whichever callback it found; NOT_DEFINED means neither was
	// found, and then no WebView is built.
	private enum ActionType {
		LOGIN, PAY, NOT_DEFINED
	}

	private ActionType mActionType = ActionType.NOT_DEFINED;

	// 当前显示的页面的地址
	private Hashtable<String, String> mCurrentPageUrl = new Hashtable<String, String>();

	private PaymentCallback mPaymentCallback = null;
	// Guards mPaymentResult between bridge calls and the delivery thread started in onPause; it is
	// static, so every instance shares it.
	private static final Object LOCK_OF_PAY_CALLBACK = new Object();

	// Set only in PAY mode, from the notify_url and money extras, and both go into the signed
	// post; money is 0 when the extra is missing.
	private String mCallbackUrl = "";
	private int mMoney = 0;

	// Raw JSON strings from onPayDone, kept in arrival order and drained in checkOnPayDone.
	private ArrayList<String> mPaymentResult = new ArrayList<String>();

	/**
	 * 在WebView中打开支付宝页面后，按返回键时需要后退的步数；<br />
	 * 为0时按返回键直接回到游戏中.
	 */
	private int mWebViewBackSteps = 0;

	// Root view with the fixed id ID_CONTAINER, so backToGame can find it and empty it.
	private FrameLayout mContainer;

	private static final int ID_CONTAINER = 100;
	private static final int ID_WEBVIEW = ID_CONTAINER + 1;

	// Name under which page scripts see the bridge object as a global.
	private static final String JS_OBJ_RENLATEC_PAYMENT = "renlatecPayment";

	// Its dismiss listener sets it to null, so a non-null value means the dialog may still be
	// shown or dismissed.
	private ProgressDialog mProgressDialog = null;

	private WebView mWebView;

	/**
	 * 页面桥接对象，只给支付服务器自己的页面.
	 */
	private RenlatecJavascriptObject mJsObject = null;

	private LoginCallback mLoginCallback = null;
	// Written by the bridge's onLoginDone; null at pause time means no login result arrived.
	private JSONObject mLoginJson = null;

	/**
	 * 是否以横屏显示.
	 */
	private boolean mLandscape = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "oncreate!");

		// A null lookup leaves that mode unused.
		mLoginCallback = RenlatecPayment.getInstance().removeLoginCallback(getIntent().getStringExtra("login_callback"));
		mPaymentCallback = RenlatecPayment.getInstance().removePaymentCallback(
				getIntent().getStringExtra("payment_callback"));

		mLandscape = getIntent().getBooleanExtra("landscape", true);

		mPaymentResult.clear();

		mWebViewBackSteps = 0;

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				mProgressDialog = null;
			}
		});

		// Login wins when both callbacks exist; with neither, the activity sets no content view.
		if (null != mLoginCallback) {
			mActionType = ActionType.LOGIN;
		} else if (null != mPaymentCallback) {
			mActionType = ActionType.PAY;

			mCallbackUrl = getIntent().getStringExtra("notify_url");
			mMoney = getIntent().getIntExtra("money", 0);
		}

		if (mActionType != ActionType.NOT_DEFINED) {

			mWebView = new WebView(this);
			mWebView.setId(ID_WEBVIEW);

			mWebView.getSettings().setSupportMultipleWindows(true);
			mWebView.getSettings().setJavaScriptEnabled(true);

			// 启用webview的下载功能
			mWebView.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition,
						String mimetype, long contentLength) {
					// 交给系统的浏览器来下载
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			});

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Each navigation to a URL containing this fragment adds one step for
					// onBackPressed to undo; for example, two such links give a jump of -2.
					if (url.indexOf("alipay.com/") >= 0) {
						mWebViewBackSteps++;
					}
					// The bridge is exposed only while the page stays inside the configured server
					// domain, and withdrawn for any other URL.
					if (url.startsWith(RenlatecPayment.getInstance().getConfigure().getDomain() + "/")) {
						view.addJavascriptInterface(mJsObject, JS_OBJ_RENLATEC_PAYMENT);
					} else {
						view.removeJavascriptInterface(JS_OBJ_RENLATEC_PAYMENT);
					}
					return super.shouldOverrideUrlLoading(view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					// Dismiss is posted to the UI thread; if it fails, only the reference is
					// dropped, so later calls skip the dialog.
					if (null != mProgressDialog) {
						try {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										mProgressDialog.dismiss();
									} catch (Exception e) {
										mProgressDialog = null;
									}
								}
							});
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Recorded when the page starts, so getScaleViewport, called from that page's
					// scripts, sees the page now loading.
					mCurrentPageUrl.put(CURRENT_PAGE_URL, url);
					super.onPageStarted(view, url, favicon);
				}
			});

			mWebView.setWebChromeClient(new WebChromeClient());

			mWebView.requestFocusFromTouch();

			mContainer = new FrameLayout(this);
			mContainer.setBackgroundColor(Color.BLACK);
			mContainer.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mContainer.setId(ID_CONTAINER);
			// Goes through super because this class's own setContentView overloads throw.
			super.setContentView(mContainer);

			switch (mActionType) {
			case LOGIN:
				// The bridge shares mCurrentPageUrl with this activity, so URL updates reach
				// getScaleViewport.
				mJsObject = new RenlatecJavascriptObject(this, mCurrentPageUrl, mLoginCallback);
				mWebView.addJavascriptInterface(mJsObject, JS_OBJ_RENLATEC_PAYMENT);
				loadLoginPage();
				break;

			case PAY:
				mJsObject = new RenlatecJavascriptObject(this, mCurrentPageUrl, mPaymentCallback);
				mWebView.addJavascriptInterface(mJsObject, JS_OBJ_RENLATEC_PAYMENT);
				loadPaymentPage();
				break;

			case NOT_DEFINED:
				Log.w(TAG, "unknown renlatec payment action!");
				return;
			}

			// Sensor landscape, which allows either landscape side, exists from Gingerbread; older
			// releases get fixed landscape. Portrait is the same on both.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(mLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(mLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		} else {
			Log.e(TAG, "mActionType is ActionType.NOT_DEFINED!");
		}
	}

	// Loads domain + /users/login_mobile/ + game id by GET; for example, domain D and game 7 give
	// D/users/login_mobile/7. Errors are only logged.
	private void loadLoginPage() {
		try {
			RenlatecPayment p = RenlatecPayment.getInstance();

			String serverUrl = p.getConfigure().getDomain();
			String loginUrl = "/users/login_mobile/";
			String gameId = p.getConfigure().getGameId();

			mWebView.loadUrl(serverUrl + loginUrl + gameId);
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}

	// Needs a non-empty user id; otherwise it only shows a prompt to log in first and loads
	// nothing.
	private void loadPaymentPage() {
		try {
			RenlatecPayment p = RenlatecPayment.getInstance();

			String uid = p.getUserId();
			// equals is called on the value itself, so a null user id throws into the catch below
			// and is only logged.
			if (!uid.equals("")) {
				String serverUrl = p.getConfigure().getDomain();
				String targetUrl = "/packages/pmt_method";
				// Request time as text, in whole seconds since the epoch.
				String reqTime = (System.currentTimeMillis() / 1000) + "";
				String privateKey = p.getConfigure().getPrivateKey();
				String gameId = p.getConfigure().getGameId();
				uid = p.getUserId();
				String mobileNbr = p.getMobileNbr();
				String amt = mMoney + "";

				// The hash input is the private key directly followed by reqTime, then the other
				// fields joined by colons; for example, key K, time 1000, game 7, uid u, mobile m,
				// amount 5 and callback c give K1000:7:u:m:/packages/pmt_method:5:c.
				String accessToken = AeSimpleSHA1.SHA1(privateKey + reqTime + ":" + gameId + ":" + uid + ":"
						+ mobileNbr + ":" + targetUrl + ":" + amt + ":" + mCallbackUrl);

				// Only callbackUrl is URL-encoded in the body; the hash uses its raw form.
				String postData = "appId=" + gameId + "&uid=" + uid + "&" + "mobileNbr=" + mobileNbr + "&targetUrl="
						+ targetUrl + "&reqTime=" + reqTime + "&" + "accessToken=" + accessToken + "&" + "amt=" + amt
						+ "&callbackUrl=" + URLEncoder.encode(mCallbackUrl, "utf-8");

				mWebView.postUrl(serverUrl + "/users/landing_mobile", EncodingUtils.getBytes(postData, "BASE64"));
			} else {
				new AlertDialog.Builder(this).setTitle("提示!").setMessage("您还没有登录星河游戏平台，请先登录!")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dlg, int which) {
								dlg.dismiss();
							}
						}).create().show();
			}
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Shows the progress dialog again on each resume while it still exists; errors from show
		// are ignored.
		if (null != mProgressDialog) {
			try {
				mProgressDialog.show();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Jumps back over all counted outside pages in one step and resets the count. The bridge
		// is added first because shouldOverrideUrlLoading removed it. With no steps counted, Back
		// finishes the activity, which leads to onPause and result delivery.
		if (mWebViewBackSteps > 0) {
			// 退回到支付服务器的页面，重新给它桥接对象
			mWebView.addJavascriptInterface(mJsObject, JS_OBJ_RENLATEC_PAYMENT);
			mWebView.goBackOrForward(-mWebViewBackSteps);
			mWebViewBackSteps = 0;
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The dismiss listener then sets the field to null.
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
		}

		if (null != mContainer) {
			mContainer.removeAllViews();
		}

		// The WebView is already detached from the container; it is then destroyed and the field
		// set to null.
		if (null != mWebView) {
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	// The container built in onCreate is the only layout, so this and the other content-view
	// overloads below throw.
	@Override
	public final void setContentView(int layoutResID) {
		throw new RuntimeException("Unsupported method, not allowed in RenlatecLoginActivity!");
	}

	@Override
	public final void setContentView(View view) {
		throw new RuntimeException("Unsupported method, not allowed in RenlatecLoginActivity!");
	}

	@Override
	public final void setContentView(View view, ViewGroup.LayoutParams params) {
		throw new RuntimeException("Unsupported method, not allowed in RenlatecLoginActivity!");
	}

	@Override
	public final void addContentView(View view, ViewGroup.LayoutParams params) {
		throw new RuntimeException("Unsupported method, not allowed in RenlatecLoginActivity!");
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Any pause ends the flow, so switching away mid-payment counts as leaving. Payment
		// delivery runs on its own thread and may finish after backToGame has run.
		checkOnPayDone();
		checkOnLoginDone();

		backToGame();
	}

	// Called by the bridge while it holds LOCK_OF_PAY_CALLBACK.
	void addOnPayDoneResult(String jsonStr) {
		mPaymentResult.add(jsonStr);
	}

	// A missing stat reads as -101, a failure; stat 0 or more is success. If a callback exists but
	// no JSON arrived, the game gets a generated error string instead.
	private void checkOnLoginDone() {

		if ((null != mLoginCallback) && (null != mLoginJson)) {
			int stat = mLoginJson.optInt("stat", -101);
			String outStr = DataHelper.convertLoginData2SDK(mLoginJson);

			mLoginCallback.onLoginComplete(stat >= 0, outStr);
		} else if (null != mLoginCallback) {
			// 没有登录就离开了登录页面
			mLoginCallback.onLoginComplete(false, DataHelper.generateLoginSDKError());
		}
	}

	private void checkOnPayDone() {
		// Holds LOCK_OF_PAY_CALLBACK for the whole drain, so onPayDone calls wait until it ends.
		// Each queued entry gives exactly one callback.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (LOCK_OF_PAY_CALLBACK) {
					if (null != mPaymentCallback) {

						if (mPaymentResult.size() > 0) {
							while (mPaymentResult.size() > 0) {
								try {
									String jsonStr = mPaymentResult.remove(0);
									JSONObject jsonObj = new JSONObject(jsonStr);
									// A missing stat reads as 0; success is reported only when
									// stat equals 1, so a stat of 2 counts as failure.
									int stat = jsonObj.optInt("stat", 0);

									mPaymentCallback.doCallback(stat == 1, jsonStr);

								} catch (Exception e) {
									Log.e(TAG, "", e);

									// An entry that does not parse becomes a failure with stat
									// -102 and the parser's message in notes.
									JSONObject jsonMessage = new JSONObject();
									try {
										jsonMessage.put("stat", RenlatecJavascriptObject.ERROR_PAY_DONE_ERROR_JSON);
										jsonMessage.put("notes", "解析返回数据出错:" + e.toString());
									} catch (Exception jsonErr) {
										Log.e(TAG, "", e);
									}
									mPaymentCallback.doCallback(false, jsonMessage.toString());
								}
							}

							mPaymentResult.clear();
						} else {
							// 没有收到支付结果，视为用户取消
							JSONObject jsonMessage = new JSONObject();
							try {
								// An empty queue gives a single cancellation with stat -104.
								jsonMessage.put("stat", RenlatecJavascriptObject.ERROR_PAY_CANCELED_JSON);
								jsonMessage.put("notes", "用户取消支付!");
							} catch (Exception jsonErr) {
								Log.e(TAG, "", jsonErr);
							}
							mPaymentCallback.doCallback(false, jsonMessage.toString());
						}
					}
				}
			}
		});
		t.start();
	}

	public void backToGame() {
		// Posted to the UI thread because bridge methods are called from a WebView background
		// thread. Emptying the container before finish detaches the WebView.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FrameLayout container = findViewById(ID_CONTAINER);
				if (null != container) {
					container.removeAllViews();
				}

				finish();
			}
		});

	}

	// Bridge object that server pages reach through JS_OBJ_RENLATEC_PAYMENT; its public methods
	// are the calls scripts can make. It writes results back into the activity rather than calling
	// the game's callbacks itself.
	public static class RenlatecJavascriptObject extends KeepIt {
		private Hashtable<String, String> mCurrentPageUrl = null;
		/**
		 * A PAGE_WIDTHS entry equal to this forces scale 1.
		 */
		private static final float DO_NOT_SCALE = -1f;
		private static final int ERROR_LOGIN_DONE_JSON_ERROR = -103;
		/**
		 * Matched in order against the current URL as substrings; the first hit picks the width at
		 * the same index in PAGE_WIDTHS.
		 */
		private static final String[] PAGE_URLS = new String[] { "login.html", "register.html", "register_mobile",
				"/packages/pmt_method" };
		/**
		 * Design width, in pixels, of each matched page; the screen width is divided by it.
		 */
		private static final float[] PAGE_WIDTHS = new float[] {
				// / 登录页面
				840,
				// / 注册帐号页面
				940,
				// / 注册帐号页面
				970,
				// / 支付方式选择页面
				798 };
		/**
		 * Stat codes put into generated payment JSON: -104 when no result arrived, -102 when a
		 * result failed to parse.
		 */
		private static final int ERROR_PAY_CANCELED_JSON = -104;
		private static final int ERROR_PAY_DONE_ERROR_JSON = -102;
		public static final String TAG = "RenlatecJavascriptObject";

		private LoginCallback mLoginCallback = null;
		private Activity mActivity = null;

		private RenlatecJavascriptObject(Activity activity, Hashtable<String, String> currentPageUrl,
				LoginCallback loginCallback) {
			mLoginCallback = loginCallback;
			mActivity = activity;
			mCurrentPageUrl = currentPageUrl;
		}

		private RenlatecJavascriptObject(Activity activity, Hashtable<String, String> currentPageUrl,
				PaymentCallback payCallback) {
			mActivity = activity;
			mCurrentPageUrl = currentPageUrl;
		}

		public String getUUID() {
			return new DeviceUuidFactory(mActivity).toString();
		}

		public void backToGame() {
			((RenlatecPaymentActivity) mActivity).backToGame();
		}

		public void onDocumentReady() {

		}

		/**
		 * Saves the login info only when stat is 0 or more (a missing stat reads as -101), but
		 * stores the parsed JSON either way so that onPause reports it. Input that does not parse
		 * leaves mLoginJson unchanged and shows a retry dialog.
		 */
		public void onLoginDone(String jsonStr) {
			try {
				JSONObject json = new JSONObject(jsonStr);

				int stat = json.optInt("stat", -101);
				if (stat >= 0) {
					DataHelper.saveLoginInfo(json);
				}

				((RenlatecPaymentActivity) mActivity).mLoginJson = json;
			} catch (Exception e) {
				Log.e(TAG, "", e);

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("提示");
				builder.setMessage("登录失败，无法解析登录状态，请重试!");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		/**
		 * The result is only queued here; onPause delivers it to the game.
		 */
		public void onPayDone(String jsonStr) {
			// 先记录下来，等onPause的时候再回调
			synchronized (LOCK_OF_PAY_CALLBACK) {
				((RenlatecPaymentActivity) mActivity).addOnPayDoneResult(jsonStr);
			}
		}

		/**
		 * Builds viewport content that fits the current page's design width to the screen width.
		 */
		public String getScaleViewport() {
			Display display = mActivity.getWindowManager().getDefaultDisplay();

			int x;

			// Check Android API Level
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

				Point screenSize = new Point();

				display.getSize(screenSize);

				// 宽度
				x = screenSize.x;
			} else {

				// 宽度
				x = display.getWidth();
			}

			boolean doNotScale = false;
			// Pages that match no entry, or a call before any page has started, use 800.
			float defaultWidth = 800f;

			String url = mCurrentPageUrl.get(CURRENT_PAGE_URL);
			if (null != url) {
				for (int i = 0; i < PAGE_URLS.length; i++) {
					if (url.indexOf(PAGE_URLS[i]) > -1) {
						if (PAGE_WIDTHS[i] == DO_NOT_SCALE) {
							doNotScale = true;
							break;
						}

						defaultWidth = PAGE_WIDTHS[i];
						break;
					}
				}
			}

			// For example, a 720-pixel screen on the payment page gives 720 / 798 ≈ 0.902, while
			// 1080 gives 1.35, which is capped to 1 so pages are never enlarged.
			float scale = x / defaultWidth;

			if (scale > 1) {
				scale = 1f;
			}

			if (doNotScale) {
				scale = 1.0f;
			}

			// Locale.US keeps the decimal point; %f gives six decimals, for example 0.902256.
			String strScale = String.format(Locale.US, "%f", scale);

			// Initial, minimum and maximum scale all get the same value, so zoom stays fixed
			// despite user-scalable=yes.
			return "width=device-width,target-densitydpi=device-dpi,user-scalable=yes,initial-scale=" + strScale
					+ ",minimum-scale=" + strScale + ",maximum-scale=" + strScale;
		}
	}
}
