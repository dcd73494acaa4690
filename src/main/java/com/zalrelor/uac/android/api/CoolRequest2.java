/*
 * Runs the same listener-based request flow as CoolRequest, but builds URLs and bodies with the
 * inherited ProtocolBuilder helpers and the shared ws agents, and its errors also carry the
 * agent's message. An instance is made either with a Token, for request and requestAsync, which
 * require a valid token, or with a uid and sid, for requestbySid and requestAsyncBySid, which
 * require both to be non-empty. Both constructors record the device id and model on the base
 * before any request. appendToken lets a caller put token fields into an input Bundle beforehand.
 */
package com.zalrelor.uac.android.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zalrelor.uac.android.common.util.Executor;
import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.SystemUtils;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.ws.GetAgent;
import com.zalrelor.uac.android.common.ws.HTTPAgent;
import com.zalrelor.uac.android.common.ws.PostAgent;
import com.zalrelor.uac.android.common.ws.ProtocolBuilder;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class CoolRequest2 extends ProtocolBuilder implements Request {

	private final static String TAG = "CoolRequest2";
	
	private Token token = null;
	private String uid = null;
	private String sid = null;
	
	public CoolRequest2(Context context, Token token) {
		this.token = token;
		
		// Called from both constructors, so device fields are set whichever identity is used.
		setBasicInfo(context);
	}
	
	public CoolRequest2(Context context, String uid, String sid) {
		this.uid = uid;
		this.sid = sid;
		
		setBasicInfo(context);
	}
	
	private void setBasicInfo(Context context) {
		setDeviceId(SystemUtils.getDeviceId(context)); //device_id
		setDeviceModel(SystemUtils.getDeviceModel());
	}
	
	public Token getToken() {
		return this.token;
	}
	
	public String getUid() {
		return this.uid;
	}
	
	public String getSid() {
		return this.sid;
	}
	
	/**
	 * Returns early with error code 2013 on an invalid token. The catch takes any Throwable,
	 * errors as well as exceptions, and reports it as error code -1. The log lines leave out the
	 * input, unlike CoolRequest.
	 */
	@Override
	public int request(final String method, final String url, final Bundle input, final OnResponseListener listener) {
		if (!token.isTokenValid()) {
			listener.onError(new ErrInfo(2013));
			return 0;
		}
		long start = 0;
		try {
			start = System.currentTimeMillis();
			doRequest(method, url, input, listener);
			long time = System.currentTimeMillis() - start;

			LOG.i(TAG, "[method:"+method+"][url:"+url+"][time:"+time+"MS] do request ok");

		} catch (Throwable e) {
			long time = System.currentTimeMillis() - start;

			LOG.e(TAG, "[method:"+method+"][url:"+url+"][time:"+time+"MS] do request failed(Throwable)", e);
			listener.onError(new ErrInfo(-1));			
		}
		return 0;
	}
	
	@Override
	public int requestAsync(final String method, final String url, final Bundle input, final OnResponseListener listener) {
		Executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!token.isTokenValid()) {
					listener.onError(new ErrInfo(2013));
					return;
				}
				long start = 0;
				try {
					start = System.currentTimeMillis();
					doRequest(method, url, input, listener);
					long time = System.currentTimeMillis() - start;

					LOG.i(TAG, "[method:"+method+"][url:"+url+"][time:"+time+"MS] do request ok");

				} catch (Throwable e) {
					long time = System.currentTimeMillis() - start;

					LOG.e(TAG, "[method:"+method+"][url:"+url+"][time:"+time+"MS] do request failed(Throwable)", e);

					listener.onError(new ErrInfo(-1));
				}
			}
		});
		return 0;
	}
	/**
	 * A null token returns the bundle unchanged, which may be null. With a token and a null
	 * bundle, a new one is made. The app id goes under "appid", not the "oauth_consumer_key" name
	 * that CoolRequest uses.
	 */
	public Bundle appendToken(Bundle bundle, Token token) {
		if(token != null) {
			if(bundle == null) {
				bundle = new Bundle();
			}
			append(bundle, "openid", token.getOpenId());
			append(bundle, "access_token", token.getAccessToken());
			append(bundle, "appid", token.getAppId());
		}
		return bundle;
	}
	/**
	 * Skips an empty key or value, so no empty parameters are added; an existing key is
	 * overwritten. Returns the same bundle for chaining.
	 */
	public Bundle append(Bundle bundle, String key, String value) {
		if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			bundle.putString(key, value);
		}
		return bundle;
	}
	/**
	 * Same flow as request, but it is gated on uid and sid instead of the token: if either is
	 * empty, the listener gets error code 2035 and nothing is sent.
	 */
	public int requestbySid(final String method, final String url, final Bundle input, final OnResponseListener listener) {
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(sid)) {
			listener.onError(new ErrInfo(2035));
			return 0;
		}
		long start = 0;
		try {
			start = System.currentTimeMillis();
			doRequest(method, url, input, listener);
			long time = System.currentTimeMillis() - start;

			LOG.i(TAG, "[method:"+method+"][url:"+url+"][time:"+time+"MS] do request ok");

		} catch (Throwable e) {
			long time = System.currentTimeMillis() - start;

			LOG.e(TAG, "[method:"+method+"][url:"+url+"][time:"+time+"MS] do request failed(Throwable)", e);
			listener.onError(new ErrInfo(-1));			
		}
		return 0;
	}
	
	/**
	 * Returns 0 at once; the uid and sid check and the request then run on an Executor thread,
	 * which is where listener callbacks arrive.
	 */
	public int requestAsyncBySid(final String method, final String url, final Bundle input, final OnResponseListener listener) {
		Executor.execute(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(sid)) {
					listener.onError(new ErrInfo(2035));
					return;
				}
				long start = 0;
				try {
					start = System.currentTimeMillis();
					doRequest(method, url, input, listener);
					long time = System.currentTimeMillis() - start;

					LOG.i(TAG, "[method:"+method+"][url:"+url+"][time:"+time+"MS] do request ok");

				} catch (Throwable e) {
					long time = System.currentTimeMillis() - start;

					LOG.e(TAG, "[method:"+method+"][url:"+url+"][time:"+time+"MS] do request failed(Throwable)", e);

					listener.onError(new ErrInfo(-1));
				}
			}
		});
		return 0;
	}
	
	/**
	 * Both branches start from the same base URI plus path. GET appends the input as query
	 * parameters, while POST puts it into a JSON body through HTTPAgent.Builder. A null input
	 * skips that step, and a method other than "GET" or "POST" does nothing.
	 */
	private void doRequest(String method, String url, Bundle input, OnResponseListener listener) throws UnsupportedEncodingException, JSONException {
		if ("GET".equals(method)) {
			Uri.Builder ub = getBuilder("https://service.example/uac", url);
			
			if (input != null) {
				append(ub, input);
			}
			
			GetAgent agent = new GetAgent(ub.toString());
			agent.execute();
			
			if (!agent.ok()) {
				LOG.e(TAG, "[url:"+url+"] do request(get) failed("+agent.getRcode()+")");
				listener.onError(new ErrInfo(agent.getRcode(), agent.getRmsg()));
			} else {
				listener.onResponse(agent.getBundle());
			}
		} else if ("POST".equals(method)) {
			Uri.Builder ub = getBuilder("https://service.example/uac", url);
			
			HTTPAgent.Builder hb = new HTTPAgent.Builder();
			if (input != null) {
				append(hb, input);
			}
			
			PostAgent agent = new PostAgent(ub.toString(), hb.buildJSON());
			agent.execute();
			
			if (!agent.ok()) {
				LOG.e(TAG, "[url:"+url+"] do request(post) failed("+agent.getRcode()+")");
				listener.onError(new ErrInfo(agent.getRcode(), agent.getRmsg()));
			} else {
				listener.onResponse(agent.getBundle());
			}
		} 
	}
}
