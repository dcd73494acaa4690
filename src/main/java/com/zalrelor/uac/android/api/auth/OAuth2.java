package com.zalrelor.uac.android.api.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.zalrelor.uac.android.api.ErrInfo;

/**
 * Every call returns a future and also reports through the listener. bckHandler is where the
 * callbacks are posted.
 */
public interface OAuth2 {
	public static interface OnAuthListener {
		public void onCancel();
		/**
		 * Called with an error description when the operation fails, as opposed to onCancel for a
		 * user cancel.
		 */
		public void onError(ErrInfo errinfo);
		
		/**
		 * @param result can be one of {@link Bundle}, {@link String}, {@link Account}, {@link Session}
		 */
		public void onDone(Object result);
	}
	
	/**
	 * login a user
	 */
	public OAuth2Future<Bundle> login(Context context, String appId, Handler bckHandler, OnAuthListener listener);
	
	/**
	 * get an authorization code
	 */
	public OAuth2Future<String> getAuthCode(Context context, String appId, Handler bckHandler, OnAuthListener listener);
	
	/**
	 * get current login user token
	 */
	public OAuth2Future<Bundle> getToken(Context context, String appId, Handler bckHandler, OnAuthListener listener);
	
	/**
	 * refresh current login user token
	 */
	public OAuth2Future<Bundle> refreshToken(Context context, Handler bckHandler, OnAuthListener listener);
	
	/**
	 * logout current login user
	 */
	public OAuth2Future<Integer> logout(Context context, Handler bckHandler, OnAuthListener listener);
	
	/**
	 * detect currently has login a user
	 */
	public OAuth2Future<Boolean> isSystemLogin(Context context, Handler bckHandler, OnAuthListener listener);
	
	/**
	 * get system default account information
	 */
	public OAuth2Future<Account> getDefaultAccount(Context context, Handler bckHandler, OnAuthListener listener);
	
	/**
	 * get default session
	 */
	public OAuth2Future<Session> getDefaultSession(Context context, Handler bckHandler, OnAuthListener listener);
	
	/**
	 * show detail about current user
	 */
	public OAuth2Future<Integer> showUserInfo(Context context, Handler bckHandler, OnAuthListener listener);
}
