/*
 * Holds a user's account details (open id, account name and local avatar URL), the Account value
 * that OAuth2.getDefaultAccount delivers to its listener. Plain setters fill it with no checks,
 * and toString renders whatever is set as JSON.
 */
package com.zalrelor.uac.android.api.auth;

import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {
	private final static String TAG = "Account";
	
	private String openId = null;
	
	private String account = null;
	
	private String localAvatarUrl = null;
	
	public Account() {
		
	}
	
	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getLocalAvatarUrl() {
		return localAvatarUrl;
	}

	public void setLocalAvatarUrl(String localAvatarUrl) {
		this.localAvatarUrl = localAvatarUrl;
	}

	/**
	 * Writes only the fields that TextUtils.isEmpty reports as non-empty. Each put has its own try
	 * block, so one failure is logged without losing the rest, and an Account with nothing set
	 * prints as {}.
	 */
	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		
		try {
			if (!TextUtils.isEmpty(this.openId)) {
				jo.put("openId", this.openId);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "put openId("+this.openId+") failed(JSONException)", e);
		}
		
		try {
			if (!TextUtils.isEmpty(this.account)) {
				jo.put("account", this.account);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "put account("+this.account+") failed(JSONException)", e);
		}
		
		try {
			if (!TextUtils.isEmpty(this.localAvatarUrl)) {
				jo.put("localAvatarUrl", this.localAvatarUrl);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "put localAvatarUrl("+this.localAvatarUrl+") failed(JSONException)", e);
		}
		
		return jo.toString();
	}
}
