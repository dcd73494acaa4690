/*
 * Base for one-shot HTTP calls: subclasses send the request in execute and pass the decompressed
 * body to parse. parse fills rcode, rmsg, bundle and bundles from a JSON object. Callers run
 * execute, then read the results through ok and the getters. rcode starts at -1, and reset returns
 * every field to its starting state before each request. The nested Builder makes JSON request
 * bodies and leaves out empty values.
 */
package com.zalrelor.uac.android.common.ws;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.ZipUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HTTPAgent {

	private static final String TAG = "HTTPAgent";
	
	/**
	 * Result code: -1 before a run and 0 on success; otherwise it holds a transport code, the
	 * server's rtncode or a local code set by parse or a subclass.
	 */
	protected int rcode = -1;
	protected String rmsg = null;
	protected String response = null;
	protected Bundle bundle = null;
	protected List<Bundle> bundles = null;

	public HTTPAgent() {
		super();
	}

	public static class Builder {

		private JSONObject jo = new JSONObject();

		public Builder() {
		}

		/**
		 * Empty or null values are logged and skipped, so the key is absent from the JSON rather
		 * than empty.
		 */
		public Builder append(String key, String value) {
			try {
				if (!TextUtils.isEmpty(value)) {
					jo.put(key, value);
				}else{
					LOG.w(TAG, "[key:" + key + "][value:" + value + "] value empty, ignore");
				}
			} catch (JSONException e) {
				LOG.d(TAG, "[key:" + key + "][value:" + value + "] put to json object failed(JSONException): " + e.getMessage());
			}
			return this;
		}

		public String buildJSON() {
			return jo.toString();
		}

	}
	
	public boolean ok(){
		return rcode == 0;
	}
	
	public int getRcode(){
		return rcode;
	}
	
	public String getRmsg(){
		return rmsg;
	}
	
	public Bundle getBundle(){
		return bundle;
	}
	
	public List<Bundle> getBundles(){
		return bundles;
	}
	
	public String getString(String key){
		return getString(key, null);
	}
	
	/**
	 * A missing key or a missing bundle gives 0, while a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getInt(String key){
		String value = getString(key, "0");
		return Integer.parseInt(value);
	}
	
	public long getLong(String key){
		String value = getString(key, "0");
		return Long.parseLong(value);
	}
	
	private String getString(String key, String defaultValue){
		// Falls back to defaultValue when no response has been parsed or the key is absent.
		return (bundle != null) ? bundle.getString(key, defaultValue) : defaultValue;
	}
	
	protected void reset(){
		rcode = -1;
		rmsg = null;
		response = null;
		bundle = null;
		bundles = null;
	}
	
	public abstract void execute();
	
	/**
	 * A top-level rtncode (any case) becomes rcode, rtnmsg becomes rmsg, and list becomes bundles;
	 * every other field is stored as a string in bundle. For example, {"rtncode":"0","name":"a"}
	 * gives rcode 0 and bundle name=a. Empty input sets rcode 3003 and JSON errors set 4001, while
	 * a non-numeric rtncode sets 3002.
	 */
	protected boolean parse(String response){
		boolean ok = true;
		if(TextUtils.isEmpty(response)){
			LOG.e(TAG, "[response:" + response + "] response is empty");
			rcode = 3003;
		}else{
			try {
				// bundle is created before parsing, so fields read before a failure remain
				// available.
				bundle = new Bundle();
				JSONObject jo = new JSONObject(response);
				JSONArray ja = jo.names();
				for(int i=0; ja != null && i<ja.length(); i++){
					String name = ja.getString(i);
					if("rtncode".equalsIgnoreCase(name)){
						rcode = Integer.parseInt(jo.getString(name));
					}else if("rtnmsg".equalsIgnoreCase(name)){
						rmsg = jo.getString(name);
					}else if("list".equalsIgnoreCase(name)){
						bundles = JSONArray2Bundles(jo.getJSONArray(name));
					}else{
						bundle.putString(name, jo.getString(name));
					}
				}
			} catch(JSONException e){
				LOG.e(TAG, "[response:" + response + "] json parse failed(Exception)", e);
				rcode = 4001;
			} catch (Exception e) {
				LOG.e(TAG, "[response:" + response + "] json parse failed(Exception)", e);
				rcode = 3002;
			}
		}
		return ok;
	}

	protected static byte[] zip(String unzip) {
		try {
			byte[] data = unzip.getBytes("UTF-8");
			return ZipUtils.gz(data);
		}catch(UnsupportedEncodingException e){
			LOG.e(TAG, "gzip failed(UnsupportedEncodingException)", e);
		}catch(Exception e){
			LOG.e(TAG, "gzip failed(Exception)", e);
		}
		return null;
	}
	
	/**
	 * Returns null on any decompression or decoding failure, and parse then treats the body as
	 * empty and sets rcode 3003.
	 */
	protected String unzip(byte[] zip){
		try {
			byte[] ungzip = ZipUtils.ungz(zip);
			return new String(ungzip, "UTF-8");
		}catch(UnsupportedEncodingException e){
			LOG.e(TAG, "ungzip failed(UnsupportedEncodingException)", e);
		}catch(Exception e){
			LOG.e(TAG, "ungzip failed(Exception)", e);
		}
		return null;
	}
	
	/**
	 * A null array gives null. An entry that is not a JSON object makes getJSONObject throw, and
	 * the exception propagates to parse.
	 */
	protected List<Bundle> JSONArray2Bundles(JSONArray ja) throws JSONException {
		List<Bundle> bundles = null;
		if (null == ja) {
			bundles = null;
		} else {
			bundles = new ArrayList<Bundle>();
			for (int i = 0; i < ja.length(); i++) {
				Bundle bundle = JSONObject2Bundle(ja.getJSONObject(i));
				if (null != bundle) {
					bundles.add(bundle);
				}
			}
		}
		return bundles;
	}
	
	protected Bundle JSONObject2Bundle(JSONObject jo) throws JSONException {
		Bundle bundle = null;
		if (null == jo) {
			bundle = null;
		} else {
			JSONArray ja = jo.names();
			bundle = new Bundle();
			// An empty object has no names.
			for (int i = 0; ja != null && i < ja.length(); i++) {
				String name = ja.getString(i), value = jo.getString(name);
				// Fields with an empty name or value are left out of the bundle.
				if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
					bundle.putString(name, jo.getString(name));
				}
			}
		}
		return bundle;
	}
	
}
