/*
 * Keeps one instance per app id in a static map. Each instance holds the application context, a
 * CoolOAuth2 and a CoolRequest, and the two share the Token from the auth object. createInstance
 * must run first: until then getInstance(appId) returns null and getInstance() throws. Login,
 * token and logout calls pass through to the auth object, while request calls check connectivity
 * first and return 3006, without calling the listener, when no network is available.
 */
package com.zalrelor.uac.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.zalrelor.uac.android.api.auth.CoolOAuth2;
import com.zalrelor.uac.android.api.auth.OAuth2;
import com.zalrelor.uac.android.api.auth.OAuth2Future;
import com.zalrelor.uac.android.api.score.CoolScoreInfo;
import com.zalrelor.uac.android.api.score.ScoreInfo;
import com.zalrelor.uac.android.api.user.CoolUserInfo;
import com.zalrelor.uac.android.api.user.UserInfo;
import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.LOG;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Zalrelor {

	private final static String TAG = "Zalrelor";
	
	/**
	 * Static and shared by all callers; reads and writes go through the synchronized static
	 * methods.
	 */
	private static Map<String, Zalrelor> coolclouds = new HashMap<String, Zalrelor>();
	
	private Context context = null;
	private String appId = null;
	
	private CoolOAuth2 coolAuth = null;
	private CoolRequest coolRequest = null;
	
	private Zalrelor() {
		
	}
	
	/**
	 * Only the first call for an app id builds an instance; later calls return it and ignore their
	 * own context and appKey.
	 */
	public synchronized static Zalrelor createInstance(Context context, String appId, String appKey) {
		if (!coolclouds.containsKey(appId)) {
			Zalrelor zalrelor = new Zalrelor();
			zalrelor.init(context, appId, appKey);
			
			coolclouds.put(appId, zalrelor);
		}
		return coolclouds.get(appId);
	}
	
	public synchronized static Zalrelor getInstance(String appId) {
		Zalrelor zalrelor = coolclouds.get(appId);
		
		if (zalrelor == null) {
			LOG.e(TAG, "[appId:"+appId+"] instance uninitialized");
		}
		return zalrelor;
	}
	
	/**
	 * Returns whichever entry the HashMap iterator gives first, so with several app ids registered
	 * the choice is not defined by insertion order.
	 */
	public synchronized static Zalrelor getInstance() throws Exception {
		if (coolclouds.size() <= 0) {
			LOG.e(TAG, "there's no instance initialized");
			
			throw new Exception("there's no instance initialized");
		}
		Collection<Zalrelor> values = coolclouds.values();
		return values.iterator().next();
	}
	
	/**
	 * Keeps the application context instead of the one passed in and sets it as the ContextUtils
	 * global, so the most recent init sets it. The request object is built from the auth object's
	 * token, so both see the same Token. Calling init again replaces both objects.
	 */
	public int init(Context ctx, String appId, String appKey) {
		this.context = ctx.getApplicationContext();
		this.appId = appId;
		
		this.coolAuth = new CoolOAuth2(this.context, appId, appKey);
		this.coolRequest = new CoolRequest(this.context, this.coolAuth.getToken());
		
		ContextUtils.setContext(this.context);
		
		return 0;
	}
	
	public Token getToken() {
		return this.coolAuth.getToken();
	}
	
	public ScoreInfo createScoreInfo() {
		return new CoolScoreInfo(this.context, this.coolAuth.getToken());
	}
	
	public UserInfo createUserInfo() {
		return new CoolUserInfo(this.context, this.coolAuth.getToken());
	}
	
	public boolean isSSOEnabled() {
		return this.coolAuth.isSSOEnabled();
	}
	
	public OAuth2Future<Bundle> login(Context context, String scope, OAuth2.OnAuthListener listener) {
		LOG.i(TAG, "[appId:"+appId+"][scope:"+scope+"] login ...");
		
		return this.coolAuth.login(context, scope, null, listener);
	}
	
	public OAuth2Future<String> getAuthCode(Context context, String scope, Handler handler, OAuth2.OnAuthListener listener) {
		LOG.i(TAG, "[appId:"+appId+"][scope:"+scope+"] get auth code ...");
		
		return this.coolAuth.getAuthCode(context, scope, handler, listener);
	}
	
	public OAuth2Future<Bundle> refreshToken(Context context, OAuth2.OnAuthListener listener) {
		LOG.i(TAG, "[appId:"+appId+"] refresh token ...");
		
		return this.coolAuth.refreshToken(context, null, listener);
	}
	
	public OAuth2Future<Integer> logout(Context context, OAuth2.OnAuthListener listener) {
		LOG.i(TAG, "[appId:"+appId+"] login ...");
		
		return this.coolAuth.logout(context, null, listener);
	}
	
	/**
	 * When offline, returns 3006 without calling the listener; otherwise returns CoolRequest's
	 * result, which is 0, and the outcome comes through the listener.
	 */
	public int request(String method, String url, Bundle input, Request.OnResponseListener listener) {
		LOG.i(TAG, "[appId:"+appId+"][method:"+method+"][url:"+url+"][input:"+input+"] request ...");
		
		int rcode = 0;
		if (!isNetworkAvailable()) {
			LOG.e(TAG, "[appId:"+appId+"][method:"+method+"][url:"+url+"][input:"+input+"] request but network unavailable ...");
			
			rcode = 3006;
		} else {
			rcode = this.coolRequest.request(method, url, input, listener);
		}
		return rcode;
	}
	
	/**
	 * Only the connectivity check runs on the caller's thread; CoolRequest.requestAsync does the
	 * rest on its executor.
	 */
	public int requestAsync(String method, String url, Bundle input, Request.OnResponseListener listener) {
		LOG.i(TAG, "[appId:"+appId+"][method:"+method+"][url:"+url+"][input:"+input+"] request async ...");
		
		int rcode = 0;
		if (!isNetworkAvailable()) {
			LOG.e(TAG, "[appId:"+appId+"][method:"+method+"][url:"+url+"][input:"+input+"] request async but network unavailable ...");
			
			rcode = 3006;
		} else {
			rcode = this.coolRequest.requestAsync(method, url, input, listener);
		}
		return rcode;
	}
	
	public OAuth2Future<Boolean> isSystemLogin(Context context, OAuth2.OnAuthListener listener) {
		return this.coolAuth.isSystemLogin(context, null, listener);
	}
	
	public OAuth2Future<Integer> showUserInfo(Context context) {
		LOG.i(TAG, "[appId:"+appId+"] show user info ...");
		
		return this.coolAuth.showUserInfo(context, null, null);
	}
	
	/**
	 * True only when a ConnectivityManager exists, there is an active network, and that network
	 * reports isAvailable; any null along the way gives false.
	 */
	public boolean isNetworkAvailable() {
		boolean available = false;
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			
			if ((networkInfo != null) && (networkInfo.isAvailable())) {
				available = true;
			}
		}
		return available;
	}
}
