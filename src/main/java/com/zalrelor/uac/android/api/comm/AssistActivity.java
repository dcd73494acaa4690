/*
 * Shows a full-screen WebView for a sign-in, authorization-code or user-info page and turns the
 * page's redirect to a fixed callback URL into a result. The caller starts it through
 * getIntent(Context) with extras: requestCode picks the page, appId/appKey or
 * appId/openId/accessToken fill the query, and a parcelable ActivityResponse under
 * "activityResponse" receives the outcome. onCreate builds the HTTPS URL, createView loads it, and
 * the WebViewClient inspects every navigation. When the callback URL arrives, getInt reads its
 * status flags and toBundle its payload. Every call to onResult, onError or onCancel is followed
 * by finish().
 */
package com.zalrelor.uac.android.api.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TimeUtils;

public class AssistActivity extends Activity {
	private final static String TAG = "AssistActivity";
	
	private final static String WAP_LOGIN = "wap/login";
	private final static String WAP_SHOWUSERINFO = "wap/show_user_info";
	
	/**
	 * Set in onCreate and read only to log the elapsed milliseconds at each navigation.
	 */
	private long startMillis = 0L;
	/**
	 * Shown in onCreate and cancelable by the user; it is dismissed when a page finishes and again
	 * in onDestroy, which also nulls it.
	 */
	private ProgressDialog progressBar = null;
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the application
	 * context; the caller still has to add the extras that onCreate reads.
	 */
	public static Intent getIntent(Context appctx) {
		Intent i = new Intent(appctx, AssistActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.d(TAG, "on create ...");
		
		this.startMillis = System.currentTimeMillis();
		
		this.progressBar = new ProgressDialog(this);
		this.progressBar.setCancelable(true);
		this.progressBar.setMessage("Loading ...");
		this.progressBar.show();
		
		// Expects extras to be present. A missing requestCode reads as -1 and falls into the
		// unsupported branch, which reports 4011.
		Bundle input = getIntent().getExtras();
		int requestCode = input.getInt("requestCode", -1);
		
		try {
			// Codes 100 and 105 build the same login URL and differ only in response_type, "token"
			// for 100 and "code" for 105; code 102 opens the user-info page with openid and
			// access_token instead of appkey.
			if (100 == requestCode) {
				String appId = input.getString("appId");
				String appKey = input.getString("appKey");
				
				// appendQueryParameter encodes each value, while appendEncodedPath adds the path
				// as given; the device fields come from SystemUtils and tm from TimeUtils.
				Uri.Builder ub = new Uri.Builder();
				ub.scheme("https").authority("passport.coolyun.com");
				ub.appendEncodedPath(WAP_LOGIN);
				
				ub.appendQueryParameter("response_type", "token");
				ub.appendQueryParameter("appid", appId);
				ub.appendQueryParameter("appkey", appKey);
				ub.appendQueryParameter("callback", "auth://auth.coolyun.com");
				ub.appendQueryParameter("cache", "0");
				ub.appendQueryParameter("titleback", "1");
				
				ub.appendQueryParameter("clientype", SystemUtils.getDeviceType());
				ub.appendQueryParameter("devid", SystemUtils.getDeviceId(this));
				ub.appendQueryParameter("devmodel", SystemUtils.getDeviceModel());
				ub.appendQueryParameter("netype", SystemUtils.getNetworkType(this));
				ub.appendQueryParameter("pv", "1");
				ub.appendQueryParameter("tm", TimeUtils.nowTime());
				
				// Loading starts here, because createView calls loadUrl before returning the view.
				setContentView(createView(this, ub.toString()));
			} else if (105 == requestCode) {
				String appId = input.getString("appId");
				String appKey = input.getString("appKey");
				
				Uri.Builder ub = new Uri.Builder();
				ub.scheme("https").authority("passport.coolyun.com");
				ub.appendEncodedPath(WAP_LOGIN);
				
				ub.appendQueryParameter("response_type", "code");
				ub.appendQueryParameter("appid", appId);
				ub.appendQueryParameter("appkey", appKey);
				ub.appendQueryParameter("callback", "auth://auth.coolyun.com");
				ub.appendQueryParameter("cache", "0");
				ub.appendQueryParameter("titleback", "1");
				
				ub.appendQueryParameter("clientype", SystemUtils.getDeviceType());
				ub.appendQueryParameter("devid", SystemUtils.getDeviceId(this));
				ub.appendQueryParameter("devmodel", SystemUtils.getDeviceModel());
				ub.appendQueryParameter("netype", SystemUtils.getNetworkType(this));
				ub.appendQueryParameter("pv", "1");
				ub.appendQueryParameter("tm", TimeUtils.nowTime());
				
				setContentView(createView(this, ub.toString()));
			} else if (102 == requestCode) {
				String appId = input.getString("appId");
				String openId = input.getString("openId");
				String accessToken = input.getString("accessToken");
				
				Uri.Builder ub = new Uri.Builder();
				ub.scheme("https").authority("passport.coolyun.com");
				ub.appendEncodedPath(WAP_SHOWUSERINFO);
				
				ub.appendQueryParameter("appid", appId);
				ub.appendQueryParameter("openid", openId);
				ub.appendQueryParameter("access_token", accessToken);
				
				ub.appendQueryParameter("callback", "auth://auth.coolyun.com");
				ub.appendQueryParameter("cache", "0");
				ub.appendQueryParameter("titleback", "1");
				
				ub.appendQueryParameter("clientype", SystemUtils.getDeviceType());
				ub.appendQueryParameter("devid", SystemUtils.getDeviceId(this));
				ub.appendQueryParameter("devmodel", SystemUtils.getDeviceModel());
				ub.appendQueryParameter("netype", SystemUtils.getNetworkType(this));
				ub.appendQueryParameter("pv", "1");
				ub.appendQueryParameter("tm", TimeUtils.nowTime());
				
				setContentView(createView(this, ub.toString()));
			} else {
				LOG.e(TAG, "[requestCode:"+requestCode+"] request code unsupported");
				onError(4011, null);
				finish();
			}
		} catch (Exception e) {
			LOG.e(TAG, "[requestCode:"+requestCode+"] url failed(Exception)", e);
			onError(-1, null);
			finish();
		}
		
		LOG.i(TAG, "[requestCode:"+requestCode+"] on create done ...");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always counts as a cancel, even during a navigation; the event is still passed on
		// to super afterwards.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			onCancel();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing before the window goes away keeps the dialog from outliving its activity.
		if (progressBar != null) {
			progressBar.dismiss();
			progressBar = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Nests the WebView in a vertical LinearLayout inside a full-size FrameLayout, wires the
	 * client callbacks, and starts loading url.
	 */
	private View createView(Context context, String url) {
		FrameLayout parent = new FrameLayout(context);
		parent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		
		WebView wv = new WebView(context);
		view.addView(wv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		setWebViewAttributes(wv);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				long millis = System.currentTimeMillis()-startMillis;
				LOG.i(TAG, "[millis:"+millis+"] should override url loading ...");
				
				// the callback url carries the result of the login page
				if (url.startsWith("auth://auth.coolyun.com")) { 
					// getInt returns 0 for a missing or non-numeric parameter, so absent flags
					// mean success. The flags are checked in order errorcode > 0, usercancel > 0,
					// rtncode != 0: "errorcode=0&usercancel=1" gives a cancel, and "rtncode=-2"
					// gives error -2.
					int errorCode = getInt(url, "errorcode");
					int cancel = getInt(url, "usercancel");
					int rcode = getInt(url, "rtncode");
					
					if (errorCode > 0) {
						onError(errorCode, null);
						finish();
					} else if (cancel > 0) {
						onCancel();
						finish();
					} else if (rcode != 0) {
						onError(rcode, null);
						finish();
					} else {
						// handleLoginCallback reports and finishes on its own.
						handleLoginCallback(url);
					}
				} else {
					// Other URLs load in this same WebView, and returning true on both paths keeps
					// the system from handing any URL to another app.
					view.loadUrl(url);
				}
				
				return true;
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				LOG.w(TAG, "[error:"+error+"] on received ssl error ...");
				// Cancelling stops the load on any certificate error; this method reports nothing
				// to the ActivityResponse itself.
				handler.cancel();
				super.onReceivedSslError(view, handler, error);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				LOG.e(TAG, "[errorCode:"+errorCode+"][description:"+description+"] on received error ...");
				// Any page load error ends the flow with code 3000, whatever the WebView's own
				// errorCode was.
				onError(3000, null);
				finish();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				 LOG.d(TAG, "[url:"+url+"] on page finished ...");  
                 // Images blocked in setWebViewAttributes are let through once a page has
                 // finished, so the text shows first.
                 view.getSettings().setBlockNetworkImage(false);  
                 
                 if (progressBar != null && progressBar.isShowing()) {
					progressBar.dismiss();
                 }
                 
                 super.onPageFinished(view, url);
			}
		});
		
		wv.setWebChromeClient(new WebChromeClient());
		LOG.i(TAG, "load url ...");
		wv.loadUrl(url);
		
		parent.addView(view);
		return parent;
	}
	
	/**
	 * rcode stays -1 only if toBundle throws; the finally block then reports the bundle (rcode 0)
	 * or error -1 and closes the activity in both cases.
	 */
	private void handleLoginCallback(String url) {
		int rcode = -1;
		Bundle data = null;
		
		try {
			data = toBundle(url);
			rcode = 0;
		} catch (Throwable e) {
			LOG.e(TAG, "url to bundle failed(Throwable)", e);
		} finally {
			if (rcode == 0) {
				onResult(data);
			} else {
				onError(rcode, null);
			}
			
			finish();
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewAttributes(WebView wv) {
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setBlockNetworkImage(true);// block the image
    }
	
	/**
	 * Maps callback parameters to bundle keys, skipping empty ones: ownid becomes thirdId, openid
	 * openId, access_token accessToken and refresh_token refreshToken. expires_in is stored
	 * unchanged under expireTimeMillis, and only when it is above 0, so "expires_in=7200" puts
	 * 7200.
	 */
	private Bundle toBundle(String url) {
		Bundle bundle = new Bundle();
		String value = null;
		
		value = getString(url, "ownid");
		if (!TextUtils.isEmpty(value))
			bundle.putString("thirdId", value);
		value = getString(url, "src_hash");
		if (!TextUtils.isEmpty(value))
			bundle.putString("src_hash", value);
		
		value = getString(url, "openid");
		if (!TextUtils.isEmpty(value))
			bundle.putString("openId", value);
		
		value = getString(url, "access_token");
		if (!TextUtils.isEmpty(value))
			bundle.putString("accessToken", value);
		
		value = getString(url, "refresh_token");
		if (!TextUtils.isEmpty(value))
			bundle.putString("refreshToken", value);
		
		long expires = getLong(url, "expires_in");
		if (expires > 0)
			bundle.putLong("expireTimeMillis", expires);
		
		value = getString(url, "authcode");
		if (!TextUtils.isEmpty(value))
			bundle.putString("authCode", value);
		
		// Read after "authcode", so when both are present this value wins: "authcode=A&code=B"
		// leaves authCode "B".
		value = getString(url, "code");
		if (!TextUtils.isEmpty(value))
			bundle.putString("authCode", value);
		
		return bundle;
	}
	
	/**
	 * Returns 0 when the key is missing or its value is not a number; a parse failure is only
	 * logged.
	 */
	public long getLong(String url, String key) {
		long l = 0L;
		
		String value = getString(url, key);
		if (!TextUtils.isEmpty(value)) {
			try {
				l = Long.parseLong(value);
			} catch (NumberFormatException e) {
				LOG.e(TAG, "[key:"+key+"] parse long failed(NumberFormatException)", e);
			}
		}
		
		return l;
	}
	
	/**
	 * Same rule as getLong: 0 for a missing or non-numeric value, which the callback checks read
	 * as "not set".
	 */
	public int getInt(String url, String key) {
		int i = 0;
		
		String value = getString(url, key);
		if (!TextUtils.isEmpty(value)) {
			try {
				i = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				LOG.e(TAG, "[key:"+key+"] parse int failed(NumberFormatException)", e);
			}
		}
		
		return i;
	}
	
	/**
	 * Plain substring search with no URL decoding. The key matches only as a whole parameter name,
	 * so "code" never matches inside "authcode=" or "errorcode=", and the first such parameter
	 * wins. For example, with "...?x=1&code=ab&y=2", key "code" returns "ab".
	 */
	public String getString(String url, String key) {
		String s = "";
		
		String segStart = key+"=";
		String segEnd = "&";
		
		int start = url.indexOf(segStart);
		// A match at index 0 needs no separator before it. The loop ends when indexOf returns -1,
		// and in that case the method returns "" rather than null.
		while (start > 0 && "?&#".indexOf(url.charAt(start - 1)) < 0) {
			start = url.indexOf(segStart, start + 1);
		}
		if (start >= 0) {
			// http://xxx/login?a=b&c=d
			start += segStart.length();
			
			// The value runs to the next '&' or to the end of the string and is not decoded, so
			// for "?a=1#t" key "a" yields "1#t".
			int end = url.indexOf(segEnd, start);
			if (end >= start) {
				s = url.substring(start, end);
			} else {
				s = url.substring(start);
			}
		}
			
		return s;
	}
	
	/**
	 * Each callback reads the ActivityResponse from the intent again; when the extra is absent,
	 * the outcome is dropped without any log.
	 */
	private void onResult(Bundle data) {
		ActivityResponse response = getIntent().getParcelableExtra("activityResponse");
		if (response != null) {
			response.onResult(data);
		}
	}
	
	private void onError(int error, String message) {
		ActivityResponse response = getIntent().getParcelableExtra("activityResponse");
		if (response != null) {
			response.onError(error, message);
		}
	}
	
	private void onCancel() {
		ActivityResponse response = getIntent().getParcelableExtra("activityResponse");
		if (response != null) {
			response.onCancel();
		}
	}
}
