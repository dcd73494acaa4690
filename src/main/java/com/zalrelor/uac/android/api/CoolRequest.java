/*
 * Sends API calls on the caller's thread or on a background executor, after first checking that
 * the shared Token is valid. The HTTP method decides how the request is built. GET puts the token
 * fields and the input into an encoded query string. POST puts only the token fields in the query
 * string and sends the input as a gzipped JSON body. The nested agents run the exchange through
 * HTTPTransporter and keep the result code and parsed response in fields, so execute must be
 * called before isOK, getRcode or getResponse. Results reach the caller only through the
 * OnResponseListener; the request methods return 0 on every path.
 */
package com.zalrelor.uac.android.api;

import android.content.Context;
import android.os.Bundle;

import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ZipUtils;
import com.zalrelor.uac.android.common.ws.HTTPTransporter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoolRequest implements Request {

	private final static String TAG = "CoolRequest";
	
	/**
	 * Read on every request, both for the validity check and for the openid, consumer key and
	 * access token query fields.
	 */
	private Token token = null;
	
	public CoolRequest(Context context, Token token) {
		this.token = token;
	}
	
	public Token getToken() {
		return this.token;
	}
	
	/**
	 * Runs synchronously. With an invalid token the listener gets error code 2013 and no network
	 * call is made. Any exception from building, sending or parsing is logged with the elapsed
	 * milliseconds and reported as error code -1. A listener callback made inside doRequest comes
	 * before the success log line.
	 */
	@Override
	public int request(final String method, final String url, final Bundle input, final OnResponseListener listener) {
		long start = 0;
		if (!token.isTokenValid()) {
			listener.onError(new ErrInfo(2013));
		} else {
			try {
				start = System.currentTimeMillis();
				doRequest(method, url, input, listener);
				long time = System.currentTimeMillis() - start;
				
				LOG.i(TAG, "[method:"+method+"][url:"+url+"][input:"+input+"][time:"+time+"MS] do request ok");
				
			} catch (Exception e) {
				long time = System.currentTimeMillis() - start;
				
				LOG.e(TAG, "[method:"+method+"][url:"+url+"][input:"+input+"][time:"+time+"MS] do request failed(Exception)", e);
				
				listener.onError(new ErrInfo(-1));
			}
		}
		return 0;
	}

	/**
	 * Returns 0 at once, before the work runs; the same token check and error handling then run on
	 * an Executor thread, so listener callbacks arrive on that thread rather than the caller's.
	 */
	@Override
	public int requestAsync(final String method, final String url, final Bundle input, final OnResponseListener listener) {
		Executor.execute(new Runnable() {
			@Override
			public void run() {
				long start = 0;
				if (!token.isTokenValid()) {
					listener.onError(new ErrInfo(2013));
				} else {
					try {
						start = System.currentTimeMillis();
						doRequest(method, url, input, listener);
						long time = System.currentTimeMillis() - start;
						
						LOG.i(TAG, "[method:"+method+"][url:"+url+"][input:"+input+"][time:"+time+"MS] do request ok");
						
					} catch (Exception e) {
						long time = System.currentTimeMillis() - start;
						
						LOG.e(TAG, "[method:"+method+"][url:"+url+"][input:"+input+"][time:"+time+"MS] do request failed(Exception)", e);
						
						listener.onError(new ErrInfo(-1));
					}
				}
			}
		});
		return 0;
	}
	
	/**
	 * Dispatches on the exact strings "GET" and "POST". Any other method string matches neither
	 * branch, so the listener gets no callback while request still logs success. Agent failures go
	 * to onError with the agent's rcode; otherwise onResponse receives the flattened response
	 * Bundle.
	 */
	private void doRequest(String method, String url, Bundle input, OnResponseListener listener) throws UnsupportedEncodingException, JSONException {
		if ("GET".equals(method)) {
			String apiUrl = toUrl(url, input);
			
			GetAgent ga = new GetAgent(apiUrl);
			ga.execute();
			
			if (!ga.isOK()) {
				LOG.e(TAG, "[url:"+url+"] do request(get) failed("+ga.getRcode()+")");
				listener.onError(new ErrInfo(ga.getRcode()));
			} else {
				listener.onResponse(ga.getResponse());
			}
			
		} else if ("POST".equals(method)) {
			// Passing no input here means the query string carries only the three token fields,
			// while toJSON(input) carries the caller's keys in the body without the token.
			String apiUrl = toUrl(url);
			
			PostAgent pa = new PostAgent(apiUrl, toJSON(input));
			pa.execute(); 
			
			if (!pa.isOK()) {
				LOG.e(TAG, "[url:"+url+"] do request(post) failed("+pa.getRcode()+")");
				listener.onError(new ErrInfo(pa.getRcode()));
			} else {
				listener.onResponse(pa.getResponse());
			}
		} 
	}
	
	/**
	 * Adds exactly one slash between host and path whether or not url starts with "/", and always
	 * appends "?". For example, "user/info" with input {scope=a} becomes host + "/user/info?"
	 * followed by the three token pairs and scope=a, joined in the Bundle's key order.
	 */
	private String toUrl(String url, Bundle input) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		sb.append("https://").append("api.example");
		if (url.startsWith("/")) {
			sb.append(url).append("?");
		} else {
			sb.append("/").append(url).append("?");
		}
		sb.append(toParameter(putToken2Bundle(input, token)));
		return sb.toString();
	}
	private String toUrl(String url) throws UnsupportedEncodingException {
		return toUrl(url, null);
	}
	/**
	 * Builds a new Bundle, so the caller's input is not changed. Token fields go in first and
	 * putAll runs after, so an input key with the same name, such as access_token, replaces the
	 * token's value.
	 */
	private Bundle putToken2Bundle(Bundle input, Token token) {
		Bundle bundle = new Bundle();
		bundle.putString("openid", token.getOpenId());
		bundle.putString("oauth_consumer_key", token.getAppId());
		bundle.putString("access_token", token.getAccessToken());
		if (input != null) {
			bundle.putAll(input);
		}
		return bundle;
	}

	/**
	 * Each Bundle value is passed to JSONObject.put as it is, so the body has one top-level member
	 * per key.
	 */
	private String toJSON(Bundle bundle) throws JSONException {
		JSONObject jo = new JSONObject();
		
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			jo.put(key, bundle.get(key));
		}
		
		return jo.toString();
	}
	
	/**
	 * Joins key=value pairs with "&". The first flag keeps a separator off the front. Values are
	 * URL-encoded as UTF-8, so a space becomes "+", but keys are appended unencoded.
	 */
	private String toParameter(Bundle bundle) throws UnsupportedEncodingException {
		boolean first = true;
		StringBuffer sb = new StringBuffer();
		
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			String value = URLEncoder.encode(bundle.getString(key), "UTF-8");
			sb.append(key).append("=").append(value);
		}
		return sb.toString();
	}
	
	/**
	 * Shared result state for one exchange: rcode 0 means success, and both the transport code and
	 * the server's rtn_code are written into the same field.
	 */
	public static abstract class RequestAgent {
		
		protected int rcode = 0;
		protected String rmsg = null;
		
		protected String response = null;
		protected Bundle responseObject = null;
		
		/**
		 * Copies every top-level JSON member into a Bundle as a string, so nested objects arrive
		 * as their JSON text. For example, {"rtn_code":"1002","name":"x"} gives rcode 1002, so
		 * isOK is false. A JSON error or a non-numeric rtn_code sets 4001, and any other exception
		 * sets 3002. responseObject is replaced before parsing, so after a failure getResponse
		 * holds whatever keys were copied up to that point.
		 */
		public boolean parse(String response) {
			boolean parseOK = false;
			
			responseObject = new Bundle();
			try {
				JSONObject jo = new JSONObject(response);
				
				JSONArray ja = jo.names();
				// jo.names() is null for an object with no members, and the null check then skips
				// the loop.
				for (int i=0; ja != null && i<ja.length(); i++) {
					responseObject.putString(ja.getString(i), jo.getString(ja.getString(i)));
				}
				
				String rtnCode = responseObject.getString("rtn_code");
				if (!TextUtils.isEmpty(rtnCode)) {
					rcode = Integer.parseInt(rtnCode);
				} else {
					rcode = 0;
				}
				parseOK = true;
			} catch (JSONException e) {
				LOG.e(TAG, "[response:"+response+"] json parse failed(Exception)", e);
				rcode = 4001;
			} catch (NumberFormatException e) {
				LOG.e(TAG, "[response:"+response+"] json parse failed(NumberFormatException)", e);
				rcode = 4001;
			} catch (Exception e) {
				LOG.e(TAG, "[response:"+response+"] json parse failed(Exception)", e);
				rcode = 3002;
			}
			return parseOK;
		}
		
		public boolean isOK() {
			return rcode == 0;
		}
		
		public int getRcode() {
			return this.rcode;
		}
		public Bundle getResponse() {
			return this.responseObject;
		}
		
		public abstract void execute();
		
		/**
		 * Encodes the text as UTF-8 and gzips it with ZipUtils.gz. Any failure is logged and
		 * returns null, which PostAgent turns into rcode 4007.
		 */
		protected static byte[] zip(String unzip) {
			try {
				byte[] data = unzip.getBytes("UTF-8");
				
				return ZipUtils.gz(data);
			} catch (UnsupportedEncodingException e) {
				LOG.e(TAG, "gzip failed(UnsupportedEncodingException)", e);
			} catch (Exception e) {
				LOG.e(TAG, "gzip failed(Exception)", e);
			}
			return null;
		}
		
		/**
		 * Turns the response bytes into a String as UTF-8 and returns null if that throws.
		 */
		protected String unzip(byte[] zip) {
			try {
				return new String(zip, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LOG.e(TAG, "ungzip failed(UnsupportedEncodingException)", e);
			} catch (Exception e) {
				LOG.e(TAG, "ungzip failed(Exception)", e);
			}
			return null;
		}
	}
	
	public static class PostAgent extends RequestAgent {
		
		private String url = null;
		private String req = null;
		
		public PostAgent(String url, String req) {
			this.url = url;
			this.req = req;
		}

		@Override
		public void execute() {
			// Uses the same three headers as GetAgent and asks the server for a gzip response.
			HTTPTransporter transporter = HTTPTransporter.createTransporter();
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Accept-Encoding", "gzip");
			headers.put("Content-Type", "application/octet-stream");
			headers.put("Charset", "UTF-8");
			
			byte[] buffer = zip(req);
			if (buffer == null) {
				LOG.e(TAG, "[req:"+req+"] zip failed");
				rcode = 4007;
			} else {
				// The callback stores the transport code, and only code 0 leads to decoding and
				// parse, which can then overwrite rcode with rtn_code, 4001 or 3002. doRequest
				// reads rcode as soon as execute returns, so a value set by the callback is seen
				// only if the callback has run by then.
				boolean ok = transporter.post(url, headers, buffer, new HTTPTransporter.OnRequestListener() {
					@Override
					public void onRequest(int rc, byte[] resb) {
						rcode = rc;
						if (rcode == 0) {
							response = unzip(resb);
							parse(response);
						}
					}
				});
				
				// A false return from post sets 3000, which overrides anything the callback
				// stored.
				if (!ok) {
					rcode = 3000;
				}
			}
		}
	}
	
	public static class GetAgent extends RequestAgent {
		
		private String url = null;
		
		public GetAgent(String url) {
			this.url = url;
		}

		@Override
		public void execute() {
			HTTPTransporter transporter = HTTPTransporter.createTransporter();
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Accept-Encoding", "gzip");
			headers.put("Content-Type", "application/octet-stream");
			headers.put("Charset", "UTF-8");
			
			// Same flow as PostAgent without a body: the transport code goes into rcode and, only
			// when it is 0, the decoded text is parsed.
			boolean ok = transporter.get(url, headers, new HTTPTransporter.OnRequestListener() {
				@Override
				public void onRequest(int rc, byte[] resb) {
					rcode = rc;
					if (rcode == 0) {
						response = unzip(resb);
						parse(response);
					}
				}
			});
			
			// If get returns false, 3000 replaces any code set by the callback.
			if (!ok) {
				rcode = 3000;
			}
		}
	}
}
