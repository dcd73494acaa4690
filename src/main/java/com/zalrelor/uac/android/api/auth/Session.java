/*
 * Holds a uid and sid pair, the Session value that OAuth2.getDefaultSession delivers, and renders
 * it as JSON in toString.
 */
package com.zalrelor.uac.android.api.auth;

import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
	private final static String TAG = "Session";
	
	private String uid = null;
	
	private String sid = null;
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * Only non-empty fields are written, each in its own try block so a failure is logged and
	 * skipped; with neither field set the result is {}.
	 */
	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		
		try {
			if (!TextUtils.isEmpty(this.uid)) {
				jo.put("uid", this.uid);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "put uid("+this.uid+") failed(JSONException)", e);
		}
		
		try {
			if (!TextUtils.isEmpty(this.sid)) {
				jo.put("sid", this.sid);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "put sid("+this.sid+") failed(JSONException)", e);
		}
		
		return jo.toString();
	}
}
