/*
 * Sends usage statistics as gzip-compressed JSON to one of two report endpoints, using a single
 * background thread. Each report is first turned into a JSON string by toJson or by a Builder.
 * submit then routes it by level: "error" is posted at once, and any other level passes through
 * the shared buffer first. The posting task builds the endpoint URI with device and network query
 * parameters, gzips the body with zip and posts it, logging only the response code. Failures are
 * logged and dropped, and callers never receive a result.
 */
package com.zalrelor.uac.android.common.stat;

import android.net.Uri;
import android.text.TextUtils;

import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TimeUtils;
import com.zalrelor.uac.android.common.util.ZipUtils;
import com.zalrelor.uac.android.common.ws.HTTPTransporter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class StatReporter {

	private static final String TAG = "StatReporter";
	
	private static final String ERROR_URL = "uac/m/statreport/error";
	private static final String INFO_URL = "uac/m/statreport/info";
	
	private static final int MAX_BUFFER_SIZE = 4096;
	
	/**
	 * Pending report text, changed only inside addAndPatch under the class lock; null means
	 * nothing is waiting.
	 */
	private static StringBuffer buffer = null;
	
	/**
	 * A single thread runs every post, so reports leave in the order submit queued them and
	 * callers never block on the network.
	 */
	private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	
	public static void i(String uid, String acc, String puv, int r, long tc){//info类型上报数据
		submit("info", toJson(uid, acc, puv, r, tc));
	}
	
	public static void e(String uid, String acc, String puv, int r, long tc){//error类型上报数据
		submit("error", toJson(uid, acc, puv, r, tc));
	}
	
	public static Builder build(){
		return new Builder();
	}
	
	/**
	 * Empty stats are dropped. Any level other than "error", including null or a misspelling, goes
	 * to the info endpoint through the buffer.
	 */
	private static void submit(String level, final String stat) {
		if(!isEmpty(stat)){
			String stats = null;
			if("error".equals(level)){
				executor.execute(new Runnable() {
					
					@Override
					public void run() {
						doSubmit(getBuilder(ERROR_URL).toString(), stat);
					}
				});
			}else{
				// addAndPatch returns null only when nothing is buffered; stat is non-empty here,
				// so a task is always queued.
				if(null != (stats = addAndPatch(stat))){
					final String fstats = stats;
					executor.execute(new Runnable() {
						
						@Override
						public void run() {
							doSubmit(getBuilder(INFO_URL).toString(), fstats);
						}
					});
				}
			}
		}
	}
	
	
	/**
	 * Returns null instead of throwing when encoding or compression fails, and doSubmit then skips
	 * the post.
	 */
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
	
	// Appends the stat to the pending buffer and takes out everything buffered so far
	private synchronized static String addAndPatch(String stat) {
		String stats = null;
		if(!isEmpty(stat)){
			if(null == buffer){
				buffer = new StringBuffer(MAX_BUFFER_SIZE);
			}else if(buffer.length() > 0){
				// Pending stats are joined with newlines, so one posted body can hold several JSON
				// objects, one per line.
				buffer.append("\n");
			}
			buffer.append(stat);
		}
		if(buffer.length() > 0){
			stats = buffer.toString();
			// Dropping the buffer hands its contents to exactly one caller, and the next call
			// starts a fresh buffer. Since submit always passes a non-empty stat, each call in
			// practice returns just the stat it added.
			buffer = null;
		}
		return stats;
	}

	private static void doSubmit(final String url, final String stat) {
		HTTPTransporter transporter = HTTPTransporter.createTransporter();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Encoding", "gzip");
		headers.put("Content-Type", "application/octet-stream");
		headers.put("Charset", "UTF-8");
		// The body is the gzip of the UTF-8 text; if compression fails, the stat is only logged
		// and nothing is sent.
		final byte[] reqb = zip(stat);
		if(null == reqb){
			LOG.e(TAG, "[stat:" + stat + "] zip failed");
		}else{
			transporter.post(url, headers, reqb, new HTTPTransporter.OnRequestListener() {
				
				@Override
				public void onRequest(int rcode, byte[] response) {
					LOG.i(TAG, "[rcode:" + rcode + "][stat:" + stat + "] post stat done ...");
				}
			});
		}
	}
	
	

	/**
	 * Builds the report URI from the fixed host and the given path. It then adds device type, id,
	 * model, network type, the gz and pv flags and the current time as query parameters. append
	 * leaves out any parameter with an empty value, so the query can differ from device to device.
	 */
	protected static Uri.Builder getBuilder(String path) {
		Uri.Builder builder = new Uri.Builder().scheme("https").authority("passport.example");
		builder.appendEncodedPath(path);
		append(builder, "clientype", SystemUtils.getDeviceType());
		append(builder, "devid", SystemUtils.getDeviceId(ContextUtils.getContext()));
		append(builder, "devmodel", SystemUtils.getDeviceModel());
		append(builder, "netype", SystemUtils.getNetworkType(ContextUtils.getContext()));
		append(builder, "gz", "1");
		append(builder, "pv", "1");
		append(builder, "tm", TimeUtils.nowTime());
		return builder;
	}
	
	protected static Uri.Builder append(Uri.Builder builder, String key, String value){
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
			LOG.w(TAG, "[key:" + key + "][value:" + value + "] empty key or value");
        }else{
        	builder.appendQueryParameter(key, value);
        }
		return builder;
	}
	
	/**
	 * Empty uid, acc or puv are left out, while ret and tc are always written as strings; for
	 * example r=0, tc=120 gives "ret":"0","tc":"120". Each put has its own try, so one failure
	 * does not drop the other fields.
	 */
	private static String toJson(String uid, String acc, String puv, int r, long tc) {
		JSONObject jo = new JSONObject();
		try {
			if (!isEmpty(uid)) {
				jo.put("uid", uid);
			}
		} catch (JSONException e) {
			LOG.d(TAG, "put uid to json object failed(JSONException): " + e.getMessage());
		}
		try {
			if (!isEmpty(acc)) {
				jo.put("acc", acc);
			}
		} catch (JSONException e) {
			LOG.d(TAG, "put acc to json object failed(JSONException): " + e.getMessage());
		}
		try {
			if (!isEmpty(puv)) {
				jo.put("puv", puv);
			}
		} catch (JSONException e) {
			LOG.d(TAG, "put puv to json object failed(JSONException): " + e.getMessage());
		}
		try {
			jo.put("ret", "" + r);
		} catch (JSONException e) {
			LOG.d(TAG, "put r to json object failed(JSONException): " + e.getMessage());
		}
		try {
			jo.put("tc", "" + tc);
		} catch (JSONException e) {
			LOG.d(TAG, "put tc to json object failed(JSONException): " + e.getMessage());
		}
		return jo.toString();
	}
	
	private static boolean isEmpty(String s) {
		return null == s ||  s.length() <= 0;
	}
	

	/**
	 * Collects arbitrary key/value pairs, skipping empty values, and hands the JSON text to
	 * StatReporter.submit with the chosen level. Appending the same key again replaces the earlier
	 * value.
	 */
	public static class Builder {
		private JSONObject jo = new JSONObject();

		public Builder() {
		}

		public Builder append(String key, String value) {
			try {
				if (!isEmpty(value)) {
					jo.put(key, value);
				}
			} catch (JSONException e) {
				LOG.d(TAG, "[key:" + key + "][value:" + value + "] put to json object failed(JSONException): " + e.getMessage());
			}
			return this;
		}

		public void submit(String level) {
			StatReporter.submit(level, jo.toString());
		}
	}



}
