/*
 * Runs OAuth2-style login, token refresh, logout, auth code, session, account and user-info
 * requests for one app id. Each public call returns a future and does its work on a background
 * task through Executor. Work goes to the SSO host app when a new enough version of it is
 * installed; otherwise it goes to AssistActivity, or to web requests for validate and refresh.
 * Results come back through a result listener that wakes blocked getResult callers and then calls
 * the OnAuthListener, posted to the Handler when one is given. Login, refresh and logout all read
 * and write the one shared Token.
 */
package com.zalrelor.uac.android.api.auth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.Token;
import com.zalrelor.uac.android.api.comm.AssistActivity;
import com.zalrelor.uac.android.api.comm.OnResultListener;
import com.zalrelor.uac.android.api.comm.SSOClient;
import com.zalrelor.uac.android.api.ws.RequestBuilder;
import com.zalrelor.uac.android.api.ws.RequestBuilder.Requester;
import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.callback.IActivityResponse;
import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.Executor.RunNoThrowable;
import com.zalrelor.uac.android.common.util.KVUtils;
import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;

import java.util.concurrent.TimeUnit;

public class CoolOAuth2 implements OAuth2 {
	private static final String TAG = "CoolOAuth2";
	
	private Context context = null;
	private String appId = null;
	private String appKey = null;
	/**
	 * Shared token for this instance; handleTokenBundle and doRefreshToken write it, logout clears
	 * it, and doLogin reads it to choose between validate, refresh and full login.
	 */
	private Token token = new Token();
	/**
	 * Builds the validate and refresh web requests; the constructor gives it the device id and
	 * model first, so every request carries them.
	 */
	private RequestBuilder requestBuilder = null;
	
	/**
	 * construct method
	 * @param context
	 */
	public CoolOAuth2(Context context, String appId, String appKey) {
		this.context = context;
		this.appId = appId;
		this.appKey = appKey;
		// The token is stamped with the app id at once, and again by handleTokenBundle on each
		// login, so toBundle always reports it.
		this.token.setAppId(appId);
		
		this.requestBuilder = new RequestBuilder();
		this.requestBuilder.setDeviceId(SystemUtils.getDeviceId(this.context));
		this.requestBuilder.setDeviceModel(SystemUtils.getDeviceModel());
	}
	
	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Token getToken() {
		return token;
	}
	
	/**
	 * Probes the installed package on every call rather than caching, so installing or upgrading
	 * the SSO app changes the answer at once.
	 */
	public boolean isSSOEnabled() {
		return isSSOSupported();
	}
	
	/**
	 * Returns the future at once; the caller either blocks on getResult off the main thread or
	 * waits for the listener callback.
	 */
	public OAuth2Future<Bundle> login(final Context context, final String scope, final Handler handler, final OnAuthListener listener) {
		final String logHeader = "[login][appId:" + this.appId + "][scope:" + scope + "]";
		final BundleFutureListener future = new BundleFutureListener(handler, listener);
		// Any exception from doLogin is caught here and turned into an error of -1, so the future
		// always completes unless a callback itself throws.
		Executor.execute(new RunNoThrowable(logHeader) {
			@Override
			public void rundo() {
				long time = System.currentTimeMillis();
				try {
					doLogin(scope, future);
					time = System.currentTimeMillis() - time;
					LOG.i(TAG, logHeader + "[millis:" + time + "] do login");
				} catch(Exception e) {
					time = System.currentTimeMillis() - time;
					LOG.e(TAG, logHeader + "[millis:" + time + "] do login failed(Exception)", e);
					
					future.onError(new ErrInfo(-1));
				}
			}
		});
		
		return future;
	}
	
	public OAuth2Future<Bundle> refreshToken(Context context, final Handler handler, final OnAuthListener listener) {
		final String logHeader = "[refreshToken][appId:" + this.appId + "]";
		final BundleFutureListener future = new BundleFutureListener(handler, listener);
		Executor.execute(new RunNoThrowable(logHeader) {
			@Override
			public void rundo() {
				long time = System.currentTimeMillis();
				try {
					doRefreshToken(future);
					time = System.currentTimeMillis() - time;
					LOG.i(TAG, logHeader + "[time:" + time + "] do refresh token");
				} catch(Exception e) {
					time = System.currentTimeMillis() - time;
					LOG.e(TAG, logHeader + "[time:" + time + "] do refresh token failed(Exception)", e);
					
					future.onError(new ErrInfo(-1));
				}
			}
		});
		
		return future;
	}
	
	/**
	 * Always succeeds: clears the shared token and completes with an Integer future whose toResult
	 * gives 0 whatever the bundle holds.
	 */
	public OAuth2Future<Integer> logout(Context context, final Handler handler, final OnAuthListener listener) {
		final String logHeader = "[logout][appId:" + this.appId + "]";
		final IntegerFutureListener future = new IntegerFutureListener(handler, listener);
		Executor.execute(new RunNoThrowable(logHeader) {
			@Override
			public void rundo() {
				long time = System.currentTimeMillis();
				token.clear();
				future.onResult(token.toBundle());
				time = System.currentTimeMillis() - time;
				LOG.i(TAG, logHeader + "[millis:" + time + "] do logout");
			}
		});
		
		return future;
	}
	
	public OAuth2Future<String> getAuthCode(Context context, final String scope, final Handler handler, final OnAuthListener listener) {
		final String logHeader = "[getAuthCode][appId:" + this.appId + "][scope:" + scope + "]";
		final StringFutureListener future = new StringFutureListener(handler, listener);
		Executor.execute(new RunNoThrowable(logHeader) {
			@Override
			public void rundo() {
				long time = System.currentTimeMillis();
				try {
					doGetAuthCode(scope, future);
					time = System.currentTimeMillis() - time;
					LOG.i(TAG, logHeader + "[millis:" + time + "] do get auth code");
					
				} catch(Exception e) {
					time = System.currentTimeMillis() - time;
					LOG.e(TAG, logHeader + "[time:" + time + "] do get auth code failed(Exception)", e);
					future.onError(new ErrInfo(-1));
				}
			}
		});
		
		return future;
	}

	/**
	 * Completes with true only when the SSO app answers with login equal to "1"; without SSO it
	 * completes with false rather than an error.
	 */
	public OAuth2Future<Boolean> isSystemLogin(Context context, final Handler handler, final OnAuthListener listener) {
		final String logHeader = "[isSystemLogin][appId:" + this.appId + "]";
		final BooleanFutureListener future = new BooleanFutureListener(handler, listener);
		Executor.execute(new RunNoThrowable(logHeader) {
			@Override
			public void rundo() {
				long time = System.currentTimeMillis();
				try {
					isSSOLoginInternal(future);
					time = System.currentTimeMillis() - time;
					LOG.i(TAG, logHeader + "[millis:" + time + "] do ask SSO login");
				} catch(Exception e) {
					time = System.currentTimeMillis() - time;
					LOG.e(TAG, logHeader + "[time:" + time + "] do ask SSO login failed(Exception)", e);
					
					future.onError(new ErrInfo(-1));
				}
			}
		});
		
		return future;
	}

	public OAuth2Future<Session> getDefaultSession(Context context, final Handler handler, final OnAuthListener listener) {
		final String logHeader = "[getDefaultSession][appId:" + this.appId + "]";
		final SessionFutureListener future = new SessionFutureListener(handler, listener);
		Executor.execute(new RunNoThrowable(logHeader) {
			@Override
			public void rundo() {
				long time = System.currentTimeMillis();
				try {
					doGetDefaultSession(future);
					time = System.currentTimeMillis() - time;
					LOG.i(TAG, logHeader + "[millis:" + time + "] do get default session");
				} catch(Exception e) {
					time = System.currentTimeMillis() - time;
					LOG.e(TAG, logHeader + "[time:" + time + "] do get default session failed(Exception)", e);
					
					future.onError(new ErrInfo(-1));
				}
			}
		});
		
		return future;
	}
	
	public OAuth2Future<Account> getDefaultAccount(Context context, final Handler handler, final OnAuthListener listener) {
		final String logHeader = "[getDefaultAccount][appId:" + this.appId + "]";
		final AccountFutureListener future = new AccountFutureListener(handler, listener);
		Executor.execute(new RunNoThrowable(logHeader) {
			@Override
			public void rundo() {
				long time = System.currentTimeMillis();
				try {
					doGetDefaultAccount(future);
					time = System.currentTimeMillis() - time;
					LOG.i(TAG, logHeader + "[millis:" + time + "] do get default account");
				} catch(Exception e) {
					time = System.currentTimeMillis() - time;
					LOG.e(TAG, logHeader + "[time:" + time + "] do get default account failed(Exception)", e);
					
					future.onError(new ErrInfo(-1));
				}
			}
		});
		
		return future;
	}

	/**
	 * The given account goes to the login screen as username; login passes an empty string
	 * instead.
	 */
	public OAuth2Future<Bundle> getToken(Context context, final String account, final Handler handler, final OnAuthListener listener) {
		final String logHeader = "[getToken][appId:" + this.appId + "][account:" + account + "]";
		final BundleFutureListener future = new BundleFutureListener(handler, listener);
		Executor.execute(new RunNoThrowable(logHeader) {
			@Override
			public void rundo() {
				long time = System.currentTimeMillis();
				try {
					doLoginAndAuth(account, future);
					time = System.currentTimeMillis() - time;
					LOG.i(TAG, logHeader + "[millis:" + time + "] do login and auth");
				} catch(Exception e) {
					time = System.currentTimeMillis() - time;
					LOG.e(TAG, logHeader + "[millis:" + time + "] do login and auth failed(Exception)", e);
					
					future.onError(new ErrInfo(-1));
				}
			}
		});
		
		return future;
	}
	
	public OAuth2Future<Integer> showUserInfo(Context context, final Handler handler, final OnAuthListener listener) {
		final String logHeader = "[showUserInfo][appId:" + this.appId + "]";
		final IntegerFutureListener future = new IntegerFutureListener(handler, listener);
		Executor.execute(new RunNoThrowable(logHeader) {
			@Override
			public void rundo() {
				long time = System.currentTimeMillis();
				try {
					doShowUserInfo(future);
					time = System.currentTimeMillis() - time;
					LOG.i(TAG, logHeader + "[millis:" + time + "] do show user info");
				} catch(Exception e) {
					time = System.currentTimeMillis() - time;
					LOG.e(TAG, logHeader + "[millis:" + time + "] do show user info failed(Exception)", e);
					
					future.onError(new ErrInfo(-1));
				}
			}
		});
		
		return future;
	}
	
	/**
	 * A stored user with an unexpired token is checked with the server, an expired one is
	 * refreshed, and with no user a full interactive login runs; both checks fall back to full
	 * login on failure.
	 */
	private void doLogin(String scope, BundleFutureListener listener) throws Exception {
		if(this.token.hasUser()) {
			if(this.token.isTokenValid()) {
				LOG.i(TAG, "[appId:" + this.appId + "] do validate token");
				doValidateToken(listener);
			} else {
				LOG.i(TAG, "[appId:" + this.appId + "] do refresh token");
				doRefreshToken(listener);
			}
		} else {
			doLoginAndAuth("", listener);
		}
	}
	
	private void doShowUserInfo(IntegerFutureListener listener) throws Exception {
		Bundle bundle = new Bundle();
		// Request code 102 travels in the same bundle on both paths; the SSO app and
		// AssistActivity get identical extras.
		bundle.putInt("requestCode", 102);
		KVUtils.put(bundle, "appId", this.appId);
		KVUtils.put(bundle, "openId", this.token.getOpenId());
		KVUtils.put(bundle, "accessToken", this.token.getAccessToken());
		
		// SSO path calls the host app's showUserInfo method; the fallback starts AssistActivity
		// and gets the answer through a binder callback object put in the intent.
		if(isSSOSupported()) {
			SSOClient client = new SSOClient(this.context);
			client.invoke("showUserInfo", bundle, new BasicResultHandler(-1, listener));
		} else {
			Intent intent = AssistActivity.getIntent(this.context);
			intent.putExtras(bundle);
			// The IActivityResponse stub is a binder object, so the started activity can call back
			// into this process; each call is forwarded to the future listener.
			intent.putExtra("activityResponse", new ActivityResponse(new IActivityResponse.Stub() {
				@Override
				public void onResult(Bundle bundle) throws RemoteException {
					// No null check is needed here, since IntegerFutureListener ignores the bundle
					// and always yields 0.
					listener.onResult(bundle);
				}
				@Override
				public void onError(int error, String errorMsg) throws RemoteException {
					listener.onError(new ErrInfo(error, errorMsg));
				}
				@Override
				public void onCancel() throws RemoteException {
					listener.onCancel();
				}
			}));
			this.context.startActivity(intent);
		}
	}
	
	private void isSSOLoginInternal(final BooleanFutureListener listener) throws Exception {
		if(!isSSOSupported()) {
			LOG.i(TAG, "[appId:" + this.appId + "] ask system login but sso uninstalled ...");
			
			// An empty bundle has no login key, so BooleanFutureListener turns it into false.
			listener.onResult(new Bundle());
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("requestCode", 101);
			KVUtils.put(bundle, "appId", this.appId);
			
			SSOClient client = new SSOClient(this.context);
			client.invoke("isLogin", bundle, new BasicResultHandler(-1, listener));
		}
	}

	private void doGetDefaultAccount(final AccountFutureListener listener) throws Exception {
		if(!isSSOSupported()) {
			LOG.i(TAG, "[appId:" + this.appId + "] get default account but sso uninstalled ...");
			
			// Without the SSO app there is no source for the default account, so the future fails
			// with code 4002 at once.
			listener.onError(new ErrInfo(4002));
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("requestCode", 104);
			KVUtils.put(bundle, "appId", this.appId);
			KVUtils.put(bundle, "appKey", this.appKey);
			
			SSOClient client = new SSOClient(this.context);
			client.invoke("getDefaultAccount", bundle, new BasicResultHandler(-1, listener));
		}
	}

	private void doGetDefaultSession(final SessionFutureListener listener) throws Exception {
		if(!isSSOSupported()) {
			LOG.i(TAG, "[appId:" + this.appId + "] get default session but sso uninstalled ...");
			
			listener.onError(new ErrInfo(4002));
		} else {
			Bundle bundle = new Bundle();
			// Same request code 104 as getDefaultAccount; the SSO method name is what tells the
			// two apart.
			bundle.putInt("requestCode", 104);
			KVUtils.put(bundle, "appId", this.appId);
			KVUtils.put(bundle, "appKey", this.appKey);
			
			SSOClient client = new SSOClient(this.context);
			client.invoke("getDefaultSession", bundle, new BasicResultHandler(-1, listener));
		}
	}
	
	private void doGetAuthCode(String scope, StringFutureListener listener) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putInt("requestCode", 105);
		KVUtils.put(bundle, "appId", this.appId);
		KVUtils.put(bundle, "appKey", this.appKey);
		KVUtils.put(bundle, "scope", scope);
		
		if(isSSOSupported()) {
			SSOClient client = new SSOClient(this.context);
			client.invoke("getAuthCode", bundle, new BasicResultHandler(-1, listener));
		} else {
			Intent intent = AssistActivity.getIntent(this.context);
			intent.putExtras(bundle);
			intent.putExtra("activityResponse", new ActivityResponse(new IActivityResponse.Stub() {
				@Override
				public void onResult(Bundle bundle) throws RemoteException {
					// A null answer from the activity becomes error 4013 instead of reaching
					// toResult, where bundle.getString would throw on null.
					if(bundle == null) {
						LOG.e(TAG, "[appId:" + appId + "] empty response while getting auth code from wap");
						listener.onError(new ErrInfo(4013));
					} else {
						listener.onResult(bundle);
					}
				}
				@Override
				public void onError(int error, String errorMsg) throws RemoteException {
					listener.onError(new ErrInfo(error, errorMsg));
				}
				@Override
				public void onCancel() throws RemoteException {
					listener.onCancel();
				}
			}));
			this.context.startActivity(intent);
		}
	}
	
	/**
	 * Both paths end in handleTokenBundle, so a successful login always overwrites the shared
	 * token before the future completes.
	 */
	private void doLoginAndAuth(String account, BundleFutureListener listener) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putInt("requestCode", 100);
		KVUtils.put(bundle, "appId", this.appId);
		KVUtils.put(bundle, "appKey", this.appKey);
		KVUtils.put(bundle, "username", account);
		
		if(isSSOSupported()) {
			SSOClient client = new SSOClient(this.context);
			// Overrides handleBundle so the token is stored and the loginType tag added before
			// BasicResultHandler passes the bundle on.
			client.invoke("login", bundle, new BasicResultHandler(-1, listener) {
				@Override
				protected Bundle handleBundle(Bundle bundle) {
					// Both the SSO path and the activity path tag the result with loginType "wap".
					bundle.putString("loginType", "wap");
					
					return handleTokenBundle(bundle);
				}
			});
		} else {
			Intent intent = AssistActivity.getIntent(this.context);
			intent.putExtras(bundle);
			intent.putExtra("activityResponse", new ActivityResponse(new IActivityResponse.Stub() {
				@Override
				public void onResult(Bundle bundle) throws RemoteException {
					if(bundle == null) {
						LOG.e(TAG, "[appId:" + appId + "] empty response while logining from wap");
						listener.onError(new ErrInfo(4013));
					} else {
						bundle.putString("loginType", "wap");
						
						listener.onResult(handleTokenBundle(bundle));
					}
				}
				@Override
				public void onError(int error, String errorMsg) throws RemoteException {
					listener.onError(new ErrInfo(error, errorMsg));
				}
				@Override
				public void onCancel() throws RemoteException {
					listener.onCancel();
				}
			}));
			this.context.startActivity(intent);
		}
	}
	
	/**
	 * Success replaces access token, refresh token and expiry but keeps openId; any non-OK reply
	 * drops into a full interactive login on the same future.
	 */
	private void doRefreshToken(final BundleFutureListener listener) throws Exception {
		Requester request = this.requestBuilder.buildRefreshTokenRequest(this.appId, this.token.getRefreshToken(), this.token.getOpenId());
		request.execute();
		if(!request.isOK()) {
			LOG.e(TAG, "[appId:" + this.appId + "] refresh token failed(" + request.getRcode() + ")");
			doLoginAndAuth("", listener);
		} else {
			String accessToken = request.getString("AccessToken");
			String refreshToken = request.getString("RefreshToken");
			String expiresIn = request.getString("Expiresin");
			// Expiresin is parsed as a long and added to the current millis; for example "7200000"
			// at time T gives an expiry of T+7200000. A missing or non-numeric value throws
			// NumberFormatException, which the caller's catch turns into error -1.
			long expireTimeMillis = Long.valueOf(expiresIn);
			long lastTimeMillis = System.currentTimeMillis();
			expireTimeMillis += lastTimeMillis;
			
			this.token.setAccessToken(accessToken);
			this.token.setRefreshToken(refreshToken);
			this.token.setExpireTimeMillis(expireTimeMillis);
			this.token.setLastTimeMillis(lastTimeMillis);
			
			listener.onResult(this.token.toBundle());
		}
	}
	
	/**
	 * Only a server check: on success the stored token is returned unchanged, on failure a full
	 * login replaces it.
	 */
	private void doValidateToken(final BundleFutureListener listener) throws Exception {
		String accessToken = this.token.getAccessToken();
		String openId = this.token.getOpenId();
		
		Requester request = this.requestBuilder.buildValidateTokenRequest(this.appId, openId, accessToken);
		request.execute();
		if(!request.isOK()) {
			LOG.e(TAG, "[appId:" + this.appId + "][openId:" + openId + "] validate token failed(" + request.getRcode() + ")");
			doLoginAndAuth("", listener);
		} else {
			listener.onResult(this.token.toBundle());
		}
	}
	
	/**
	 * True only when the host package is installed with versionCode of at least 2; version 1 or a
	 * missing package gives false.
	 */
	private boolean isSSOSupported() {
		boolean isSupported = false;
		PackageManager pm = this.context.getPackageManager();
		String packageName = "com.zalrelor.uac.android";
		int versionCodeRequired = 2;
		
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
			
			if(packageInfo == null) {
				LOG.e(TAG, "[packageName:" + packageName + "] get package info failed(null)");
			} else if(packageInfo.versionCode >= versionCodeRequired) {
				LOG.d(TAG, "[versionCode:" + packageInfo.versionCode + "] >= [versionCodeRequired:" + versionCodeRequired  + "] sso installed ...");
				isSupported = true;
			} else {
				LOG.i(TAG, "[versionCode:" + packageInfo.versionCode + "] < [versionCodeRequired:" + versionCodeRequired  + "] sso uninstalled ...");
			}
		} catch(NameNotFoundException e) {
			LOG.w(TAG, "[packageName:" + packageName + "] get package info failed(NameNotFoundException)");
		}
		
		return isSupported;
	}
	
	/**
	 * Copies the login answer into the shared token and returns its bundle plus thirdId, src_hash
	 * and loginType from the answer.
	 */
	private Bundle handleTokenBundle(Bundle bundle) {
		String openId = bundle.getString("openId");
		String accessToken = bundle.getString("accessToken");
		String refreshToken = bundle.getString("refreshToken");
		// getLong gives 0 when the key is absent.
		long expireTimeMillis = bundle.getLong("expireTimeMillis");
		long lastTimeMillis = System.currentTimeMillis();
		// Only a positive relative lifetime is turned into an absolute time; for example 3600000
		// at time N becomes N+3600000, while 0 stays 0.
		if(expireTimeMillis > 0) {
			expireTimeMillis += lastTimeMillis;
		}
		
		this.token.setAppId(this.appId);
		this.token.setOpenId(openId);
		this.token.setAccessToken(accessToken);
		this.token.setRefreshToken(refreshToken);
		this.token.setExpireTimeMillis(expireTimeMillis);
		this.token.setLastTimeMillis(lastTimeMillis);
		
		// The extra fields are added to the returned copy only and are not stored in the token.
		Bundle tokenBundle = this.token.toBundle();
		String thirdId = bundle.getString("thirdId");
		String src_hash = bundle.getString("src_hash");
		String loginType = bundle.getString("loginType");
		KVUtils.put(tokenBundle, "thirdId", thirdId);
		KVUtils.put(tokenBundle, "src_hash", src_hash);
		KVUtils.put(tokenBundle, "loginType", loginType);
		
		return tokenBundle;
	}
	
	/**
	 * With a Handler the listener runs on that handler's thread; without one it runs on the thread
	 * completing the future, and anything it throws is logged and swallowed.
	 */
	private void handleErrorCallback(final ErrInfo error, Handler handler, final OnAuthListener listener) {
		if(handler != null) {
			handler.post(new RunNoThrowable("callback for error") {
				@Override
				public void rundo() {
					if(listener != null) {
						listener.onError(error);
					}
				}
			});
		} else {
			if(listener != null) {
				try {
					listener.onError(error);
				} catch(Throwable e1) {
					LOG.e(TAG, "callback for error failed(Throwable)", e1);
				}
			}
		}
	}
	
	/**
	 * Same dispatch rule as handleErrorCallback; object is the converted result and may be null,
	 * for example a session with no uid.
	 */
	private void handleDoneCallback(final Object object, Handler handler, final OnAuthListener listener) {
		if(handler != null) {
			handler.post(new RunNoThrowable("callback for done") {
				@Override
				public void rundo() {
					if(listener != null) {
						listener.onDone(object);
					}
				}
			});
		} else {
			if(listener != null) {
				try {
					listener.onDone(object);
				} catch(Throwable e1) {
					LOG.e(TAG, "callback for done failed(Throwable)", e1);
				}
			}
		}
	}
	
	/**
	 * Same dispatch rule as the other callbacks; no result or error is passed.
	 */
	private void handleCancelCallback(Handler handler, final OnAuthListener listener) {
		if(handler != null) {
			handler.post(new RunNoThrowable("callback for cancel") {
				@Override
				public void rundo() {
					if(listener != null) {
						listener.onCancel();
					}
				}
			});
		} else {
			if(listener != null) {
				try {
					listener.onCancel();
				} catch(Throwable e1) {
					LOG.e(TAG, "callback for cancel failed(Throwable)", e1);
				}
			}
		}
	}
	
	/**
	 * Serves both as the future given to callers and as the result listener for SSO and activity
	 * answers, so completion sets state, wakes blocked readers and then notifies the
	 * OnAuthListener.
	 */
	private abstract class BasicFutureListener<V> implements OAuth2Future<V>, OnResultListener {
		public boolean done = false;
		public boolean cancel = false;
		/**
		 * Stays -1 until a completion method replaces it; a successful onResult sets it to 0.
		 */
		public ErrInfo error = new ErrInfo(-1);
		/**
		 * Subclass constructors set the value a caller sees when it reads the result before or
		 * without success: null, -1 or false.
		 */
		public V result = null;
		
		private Handler handler = null;
		private OnAuthListener listener = null;
		
		public BasicFutureListener(Handler handler, OnAuthListener listener) {
			this.handler = handler;
			this.listener = listener;
		}
		
		public boolean isDone() {
			return this.done;
		}
		
		public boolean isCanceled() {
			return this.cancel;
		}
		
		public ErrInfo getError() {
			return this.error;
		}

		/**
		 * The main-thread check is skipped when already done, so a finished future can be read on
		 * the main thread.
		 */
		public V getResult() {
			if(!this.done) {
				ensureNotOnMainThread();
			}
			synchronized(this) {
				// done is re-read under the lock; completion sets it inside the same lock, so a
				// result that arrives between the checks is not missed.
				if(!this.done) {
					try {
						wait();
					} catch(InterruptedException e) {
						LOG.e(TAG, "wait future result failed(InterruptedException)", e);
					}
				}
			}
			
			return this.result;
		}

		public V getResult(long time, TimeUnit unit) {
			if(!this.done) {
				ensureNotOnMainThread();
			}
			synchronized(this) {
				if(!this.done) {
					try {
						// A time that converts to 0 ms, such as 0 seconds or 500 nanoseconds,
						// waits with no limit, as Object.wait(0) does.
						wait(unit.toMillis(time));
					} catch(InterruptedException e) {
						LOG.e(TAG, "[time:][unit:" + unit + "] wait future result failed(InterruptedException)", e);
					}
				}
			}
			
			// After a timeout this returns the subclass's initial value, for example null for a
			// Bundle future or false for a Boolean one.
			return this.result;
		}
		
		/**
		 * If toResult throws, the finally block still marks the future done and reports error 4006
		 * to the listener, and the exception then propagates to the caller of onResult.
		 */
		public void onResult(Bundle bundle) {
			int error = -1;
			try {
				this.result = toResult(bundle);
				
				error = 0;
			} finally {
				this.cancel = false;
				this.error = new ErrInfo(error);
				
				// notifyAll before setting done is harmless here, because waiters cannot run until
				// this block releases the lock and by then done is true.
				synchronized(this) {
					notifyAll();
					done = true;
				}
				
				if(error != 0) {
					handleErrorCallback(new ErrInfo(4006), this.handler, this.listener);
				} else {
					handleDoneCallback(this.result, this.handler, this.listener);
				}
			}
		}
		
		/**
		 * A cancel leaves result at its initial value and sets error to -1.
		 */
		public void onCancel() {
			this.cancel = true;
			this.error = new ErrInfo(-1);
			
			synchronized(this) {
				notifyAll();
				done = true;
			}
			
			handleCancelCallback(this.handler, this.listener);
		}

		/**
		 * The given error is stored as is, so getError returns the code from the SSO app, the
		 * activity or one of the fixed codes used above.
		 */
		public void onError(ErrInfo error) {
			this.cancel = false;
			this.error = error;
			
			synchronized(this) {
				notifyAll();
				done = true;
			}
			
			handleErrorCallback(error, this.handler, this.listener);
		}

		protected abstract V toResult(Bundle bundle);
		
		/**
		 * Blocking the main looper thread while the answer must come back through the UI would
		 * hang the app, so this throws IllegalStateException instead.
		 */
		private void ensureNotOnMainThread() {
			Looper looper = Looper.myLooper();
			Looper mainLooper = Looper.getMainLooper();
			
			// Threads without a looper return null from myLooper and may block.
			if (looper != null && looper == mainLooper) {
				IllegalStateException exception =
						new IllegalStateException("calling on main thread may lead to deadlock and/or ANRs");
				LOG.e(TAG, "calling on main thread may lead to deadlock and/or ANRs", exception);
				
				throw exception;
			}
		}
	}
	
	private class SessionFutureListener extends BasicFutureListener<Session> {
		public SessionFutureListener(Handler handler, OnAuthListener listener) {
			super(handler, listener);
			
			this.result = null;
		}
		
		@Override
		protected Session toResult(Bundle bundle) {
			String uid = bundle.getString("uid");
			String sid = bundle.getString("sid");
			
			Session session = null;
			// Both uid and sid must be non-empty; otherwise the future still succeeds, but with a
			// null session.
			if(TextUtils.isEmpty(uid) || TextUtils.isEmpty(sid)) {
				LOG.e(TAG, "[uid:" + uid + "][sid:" + sid + "] empty uid or sid while getting session");
			} else {
				session = new Session();
				session.setUid(uid);
				session.setSid(sid);
			}
			
			return session;
		}
	}
	
	private class AccountFutureListener extends BasicFutureListener<Account> {
		public AccountFutureListener(Handler handler, OnAuthListener listener) {
			super(handler, listener);
			
			this.result = null;
		}
		
		@Override
		protected Account toResult(Bundle bundle) {
			String account = bundle.getString("username");
			String openId = bundle.getString("openId");
			String avatarUrl = bundle.getString("localAvatarUrl");
			
			Account a = null;
			// Username and openId are required; the avatar url may be missing and is copied as is.
			if(TextUtils.isEmpty(account) || TextUtils.isEmpty(openId)) {
				LOG.e(TAG, "[username:" + account + "][openId:" + openId + "] empty account or openId while getting account");
			} else {
				a = new Account();
				a.setAccount(account);
				a.setOpenId(openId);
				a.setLocalAvatarUrl(avatarUrl);
			}
			
			return a;
		}
	}
	
	private class BundleFutureListener extends BasicFutureListener<Bundle> {

		public BundleFutureListener(Handler handler, OnAuthListener listener) {
			super(handler, listener);
			
			this.result = null;
		}
		
		protected Bundle toResult(Bundle bundle) {
			return bundle;
		}
	}
	
	private class StringFutureListener extends BasicFutureListener<String> {
		
		public StringFutureListener(Handler handler, OnAuthListener listener) {
			super(handler, listener);
			
			this.result = null;
		}
		
		public String toResult(Bundle bundle) {
			return bundle.getString("authCode");
		}
	}
	
	private class IntegerFutureListener extends BasicFutureListener<Integer> {
		
		public IntegerFutureListener(Handler handler, OnAuthListener listener) {
			super(handler, listener);
			
			// -1 until success; toResult then sets 0.
			this.result = -1;
		}
		
		public Integer toResult(Bundle bundle) {
			return 0;
		}
	}

	private class BooleanFutureListener extends BasicFutureListener<Boolean> {
		public BooleanFutureListener(Handler handler, OnAuthListener listener) {
			super(handler, listener);
			
			this.result = false;
		}
		
		@Override
		protected Boolean toResult(Bundle bundle) {
			String login = bundle.getString("login");
			// Only the exact string "1" counts as logged in; a missing key or "0" gives false.
			return TextUtils.equal("1", login);
		}
	}
	
	/**
	 * Sits between the SSO client and a future: handleBundle can change the answer first, and an
	 * exception there is reported to the wrapped listener as error -1.
	 */
	private class BasicResultHandler implements OnResultListener {
		private OnResultListener listener = null;
		
		public BasicResultHandler(int requestCode, OnResultListener listener) {
			this.listener = listener;
		}
		
		public void onResult(Bundle bundle) {
			Bundle b = null;
			int error = -1;
			
			try {
				// On an exception, error stays -1; the finally block reports it and the exception
				// then propagates.
				b = handleBundle(bundle);
				
				error = 0;
			} finally {
				if(error == 0) {
					if(this.listener != null) {
						this.listener.onResult(b);
					}
				} else {
					if(this.listener != null) {
						this.listener.onError(new ErrInfo(error));
					}
				}
			}
		}
		
		public void onCancel() {
			if(this.listener != null) {
				this.listener.onCancel();
			}
		}
		
		public void onError(ErrInfo error) {
			if(this.listener != null) {
				this.listener.onError(error);
			}
		}
		
		/**
		 * By default the answer is passed on unchanged; doLoginAndAuth overrides this to store the
		 * token.
		 */
		protected Bundle handleBundle(Bundle bundle) {
			return bundle;
		}
	}
}
