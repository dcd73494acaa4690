/*
 * Builds the JSON strings handed to login callbacks. It renames server reply fields (stat becomes
 * status, notes becomes msg) and produces a fixed error payload when sign-in fails. saveLoginInfo
 * copies uid, mobile and token from a server reply into the persisted SDK record.
 */
package com.renlatec.android.payment.sdk;

import android.util.Log;

import org.json.JSONObject;

public class DataHelper {
	
	private static final String TAG = "ServerJson2SDKConverter";
	
	public static String convertLoginData2SDK(JSONObject json){
		// optString and optInt return an empty string or 0 for missing keys, so a reply lacking
		// stat reports status 0.
		String notes = json.optString("notes");
		String uid = json.optString("uid");
		int stat = json.optInt("stat");
		String accessToken = json.optString("sToken");
		String mobileNbr = json.optString("mobileNbr");

		Log.d(TAG, String.format("stat: %d notes: %s uid: %s", stat, notes, uid));
		JSONObject outJson = new JSONObject();
		try {
			outJson.put("status", stat);
			outJson.put("msg", notes);
			outJson.put("uid", uid);
			outJson.put("mobileNbr", mobileNbr);
			outJson.put("sToken", accessToken);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return outJson.toString();
	}

	public static String generateLoginSDKError() {
		JSONObject outJson = new JSONObject();
		try {
			// The status -101 with uid "0" is the single error shape that autoSignin reports for
			// every kind of failure.
			outJson.put("status", -101);
			outJson.put("msg", "Service is not reachable!");
			outJson.put("uid", "0");
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return outJson.toString();
	}
	
	/**
	 * Same status/msg/uid shape, but without the mobileNbr and sToken keys.
	 */
	public static String convertLoginData2SDK(int stat, String notes, String uid){
		JSONObject outJson = new JSONObject();
		try {
			outJson.put("status", stat);
			outJson.put("msg", notes);
			outJson.put("uid", uid);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return outJson.toString();
	}
	
	public static String generateAccessToken(){
		return null;
	}
	
	
	public static void saveLoginInfo(JSONObject json) {
		String uid = json.optString("uid");
		String mobile = json.optString("mobileNbr");
		String sToken = json.optString("sToken");
		// Goes through the singleton, so init must already have set the app context that save uses
		// for SharedPreferences.
		RenlatecPayment.getInstance().saveLoginInfo(uid,sToken,mobile);
	}
	

}
