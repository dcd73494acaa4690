/*
 * Holds one user's OAuth credentials for an app: open id, access and refresh tokens, and an
 * absolute expiry time in epoch milliseconds. hasUser and isTokenValid judge the stored state,
 * clear wipes the user but keeps appId, and toJSON and toBundle export the same keys while leaving
 * out empty strings and non-positive times. toString returns the toJSON text.
 */
package com.zalrelor.uac.android.api;

import android.os.Bundle;

import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Token {
	private final static String TAG = "Token";
	
	private String appId = null;
	
	private String openId = null;
	
	private String accessToken = null;
	
	private String refreshToken = null;
	
	/**
	 * Absolute epoch milliseconds, compared directly with System.currentTimeMillis() in
	 * isTokenValid; 0 means no expiry was set, which makes the token invalid.
	 */
	private long expireTimeMillis = 0L;
	
	/**
	 * Set and cleared, but never exported by toJSON or toBundle and not read by isTokenValid.
	 */
	private long lastTimeMillis = 0L;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
	
	public long getExpireTimeMillis() {
		return expireTimeMillis;
	}

	public void setExpireTimeMillis(long expireTimeMillis) {
		this.expireTimeMillis = expireTimeMillis;
	}

	public long getLastTimeMillis() {
		return lastTimeMillis;
	}

	public void setLastTimeMillis(long lastTimeMillis) {
		this.lastTimeMillis = lastTimeMillis;
	}
	
	/**
	 * Needs both a user and an expiry still in the future: with expireTimeMillis 1000, a clock at
	 * 999 gives valid and a clock at 1000 gives invalid.
	 */
	public boolean isTokenValid() {
		return (hasUser() && System.currentTimeMillis() < expireTimeMillis);
	}
	
	public boolean hasUser() {
		return !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken);
	}
	
	/**
	 * appId is left as it is, so toJSON and toBundle still emit it after clearing.
	 */
	public void clear() {
		this.openId = null;
		this.accessToken = null;
		this.refreshToken = null;
		
		this.expireTimeMillis = 0L;
		this.lastTimeMillis = 0L;
	}
	
	/**
	 * Each field has its own try block, so a failed put is logged and the remaining fields are
	 * still added.
	 */
	public JSONObject toJSON() {
		JSONObject jo = new JSONObject();
		
		try {
			if (!TextUtils.isEmpty(appId)) {
				jo.put("appId", this.appId);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "put appId("+this.appId+") failed(JSONException)", e);
		}
		
		try {
			if (!TextUtils.isEmpty(openId)) {
				jo.put("openId", this.openId);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "put openId("+this.openId+") failed(JSONException)", e);
		}
		
		try {
			if (!TextUtils.isEmpty(accessToken)) {
				jo.put("accessToken", this.accessToken);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "put accessToken failed(JSONException)", e);
		}
		
		try {
			if (!TextUtils.isEmpty(refreshToken)) {
				jo.put("refreshToken", this.refreshToken);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "put refreshToken failed(JSONException)", e);
		}
		
		try {
			if (expireTimeMillis > 0) {
				jo.put("expireTimeMillis", this.expireTimeMillis);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "put expireTimeMillis("+this.expireTimeMillis+") failed(JSONException)", e);
		}
		
		return jo;
	}
	
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		
		if (!TextUtils.isEmpty(appId))
			bundle.putString("appId", this.appId);
		if (!TextUtils.isEmpty(openId))
			bundle.putString("openId", this.openId);
		if (!TextUtils.isEmpty(accessToken))
			bundle.putString("accessToken", this.accessToken);
		if (!TextUtils.isEmpty(refreshToken))
			bundle.putString("refreshToken", this.refreshToken);
		if (expireTimeMillis > 0)
			bundle.putLong("expireTimeMillis", this.expireTimeMillis);
		
		return bundle;
	}
	
	@Override
	public String toString() {
		return toJSON().toString();
	}
}
