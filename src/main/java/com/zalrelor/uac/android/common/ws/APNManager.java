/*
 * Finds the proxy settings of the phone's preferred access point, but only when the current
 * network type looks like a WAP connection. getAPN checks the network type and only then calls
 * doGetAPNEntry. That method reads the first named row of the system's preferred-APN provider, and
 * when the row has no proxy it fills in a fixed one chosen by APN name. A null result means no
 * proxy applies or the row could not be read.
 */
package com.zalrelor.uac.android.common.ws;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;

import java.util.Locale;

public class APNManager {

	private static final String TAG = "APNManager";
	
	/**
	 * Content URI of the system's preferred access point, parsed once for the whole class.
	 */
	private static Uri preferredAPNUrl = null;
	static{
		preferredAPNUrl = Uri.parse("content://telephony/carriers/preferapn");
	}
	
	private Context context = null;
	
	private APNManager(Context context){
		this.context = context;
	}
	
	public static APNManager getAPNManager(Context context){
		return new APNManager(context);
	}
	
	public String getNetworkType(){
		String type = null;
		// A null context yields "unknown" rather than an exception.
		if(null == context){
			type = "unknown";
			LOG.w(TAG, "can't get network type because context is null");
		}else{
			type = SystemUtils.getNetworkType(context);
		}
		return type;
	}
	
	public APNEntry getAPN(){
		APNEntry entry = null;
		if(null == context){
			LOG.w(TAG, "can't get apn because context is null");
		}else{
			String type = getNetworkType();
			if(!TextUtils.isEmpty(type)){
				// Only network types containing "wap" in any case lead to a provider query; for
				// example "CMWAP" lower-cases to "cmwap" and matches. Every other type returns
				// null.
				if(type.toLowerCase(Locale.getDefault()).contains("wap")){
					entry = doGetAPNEntry();
				}
			}
		}
		return entry;
	}
	

	/**
	 * Assumes a non-null context: getAPN checks this, but direct callers must check it too. Any
	 * exception during the query is logged and yields null, and the cursor is closed on every
	 * path.
	 */
	public APNEntry doGetAPNEntry() {
		APNEntry entry = null;
		Cursor cursor = null;
		ContentResolver resolver = context.getContentResolver();
		try{
			cursor = resolver.query(preferredAPNUrl, new String[]{"apn", "proxy", "port"}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String apn = cursor.getString(cursor.getColumnIndex("apn"));
					String proxy = cursor.getString(cursor.getColumnIndex("proxy"));
					String port = cursor.getString(cursor.getColumnIndex("port"));
					// Rows without an apn name are skipped, and the next row is tried.
					if (!TextUtils.isEmpty(apn)) {
						if(TextUtils.isEmpty(proxy)){
							proxy = getDefaultProxy(apn);
						}
						// If the APN has neither a stored proxy nor a default, the loop still
						// stops at this row and null is returned.
						if(!TextUtils.isEmpty(proxy)){
							entry = new APNEntry();
							entry.setApn(apn);
							entry.setProxy(proxy);
							try{
								// A missing or unparseable port falls back to 80; for example "8o"
								// gives 80.
								if(TextUtils.isEmpty(port)){
									entry.setPort(80);
								}else{
									entry.setPort(Integer.parseInt(port));
								}
							}catch(NumberFormatException e){
								entry.setPort(80);
							}catch(Exception e){
								entry.setPort(80);
							}
						}
						// only the first row with an apn name is considered
						break;
					}
				} while (cursor.moveToNext());
			}
		}catch(Exception e){
			LOG.e(TAG, "get apn entry failed(Exception)", e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return entry;
	}
	
	
	
	/**
	 * Matches substrings of the lower-cased name, so "CMWAP.x" maps to the first address. Unknown
	 * or empty names give null.
	 */
	public String getDefaultProxy(String apn) {
		if (!TextUtils.isEmpty(apn)) {
			apn = apn.toLowerCase(Locale.getDefault());
			if (apn.contains("cmwap") || apn.contains("uniwap") || apn.contains("3gwap")) {
				return "10.0.0.172";
			} else if (apn.contains("ctwap")) {
				return "10.0.0.200";
			}
		}
		return null;
	}
	
	/**
	 * Plain holder for the values read by doGetAPNEntry; port stays 0 until it is set.
	 */
	public static class APNEntry {
		
		private String apn = null;
		private String proxy = null;
		private int port = 0;

		public APNEntry() {
		}

		public String getApn() {
			return apn;
		}

		public void setApn(String apn) {
			this.apn = apn;
		}

		public String getProxy() {
			return proxy;
		}

		public void setProxy(String proxy) {
			this.proxy = proxy;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

	}

}
