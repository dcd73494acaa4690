/*
 * Fetches a user's basic or detailed profile from the account server with the token held by the
 * base request class, and reports the outcome to a caller-supplied listener. Each method puts the
 * token in a parameter Bundle, records a start time and issues a GET through requestAsync. The
 * anonymous response listener turns a Bundle response into onResult and anything else into
 * onError, logging the elapsed milliseconds either way. The two methods differ only in endpoint
 * path and log text, and both return requestAsync's int unchanged.
 */
package com.zalrelor.uac.android.api.user;

import android.content.Context;
import android.os.Bundle;

import com.zalrelor.uac.android.api.CoolRequest2;
import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.Request;
import com.zalrelor.uac.android.api.Token;
import com.zalrelor.uac.android.common.util.LOG;

public class CoolUserInfo extends CoolRequest2 implements UserInfo {

	private static final String TAG = "CoolUserInfo";

	/**
	 * Context and token go to the base class; every request and log line below reads the token
	 * back through getToken.
	 */
	public CoolUserInfo(Context context, Token token) {
		super(context, token);
	}

	@Override
	public int getBasicUserInfo(final OnUserInfoListener listener) {
		LOG.d(TAG, "[token:" + getToken() + "] get basic user info ...");

		Bundle params = new Bundle();
		// The token is the only request parameter sent.
		appendToken(params, getToken());

		// Captured before the request is issued, so millis in both callbacks covers the whole
		// round trip on the wall clock.
		final long start = System.currentTimeMillis();
		return requestAsync("GET", "/api/m/user/get_basic_user_info", params,
				new Request.OnResponseListener() {
					@Override
					public void onResponse(Object obj) {
						// Starts as failure code 3002; only a non-null Bundle response sets it to
						// 0, so a String or null response ends in onError(new ErrInfo(3002)).
						int rcode = 3002;
						Bundle result = null;
						long millis = System.currentTimeMillis() - start;
						try {
							if (null != obj && obj instanceof Bundle) {
								rcode = 0;
								result = (Bundle) obj;
							}
						} finally {
							// Running the dispatch in finally means each response leads to exactly
							// one of onResult or onError.
							if (rcode == 0) {
								LOG.i(TAG, "[token:" + getToken() + "][millis:"
										+ millis + "] get basic user info("
										+ result + ") ok");
								listener.onResult(result);
							} else {
								LOG.e(TAG, "[token:" + getToken()
										+ "][millis:" + millis
										+ "] get basic user info failed("
										+ rcode + ")");
								listener.onError(new ErrInfo(rcode));
							}
						}
					}

					@Override
					public void onError(ErrInfo err) {
						long millis = System.currentTimeMillis() - start;
						LOG.e(TAG, "[token:" + getToken() + "][millis:"
								+ millis + "] get basic user info failed("
								+ err.getError() + ")");
						listener.onError(err);
					}
				});
	}

	/**
	 * Same flow as getBasicUserInfo, including the 3002 fallback, against the detail endpoint.
	 */
	@Override
	public int getDetailUserInfo(final OnUserInfoListener listener) {
		LOG.d(TAG, "[token:" + getToken() + "] get detail user info ...");

		Bundle params = new Bundle();
		appendToken(params, getToken());

		final long start = System.currentTimeMillis();
		return requestAsync("GET", "/api/m/user/get_detail_user_info", params,
				new Request.OnResponseListener() {
					@Override
					public void onResponse(Object obj) {
						int rcode = 3002;
						Bundle result = null;
						long millis = System.currentTimeMillis() - start;
						try {
							if (null != obj && obj instanceof Bundle) {
								rcode = 0;
								result = (Bundle) obj;
							}
						} finally {
							if (rcode == 0) {
								LOG.i(TAG, "[token:" + getToken() + "][millis:"
										+ millis + "] get detail user info("
										+ result + ") ok");
								listener.onResult(result);
							} else {
								LOG.e(TAG, "[token:" + getToken()
										+ "][millis:" + millis
										+ "] get detail user info failed("
										+ rcode + ")");
								listener.onError(new ErrInfo(rcode));
							}
						}
					}

					@Override
					public void onError(ErrInfo err) {
						long millis = System.currentTimeMillis() - start;
						LOG.e(TAG, "[token:" + getToken() + "][millis:"
								+ millis + "] get detail user info failed("
								+ err.getError() + ")");
						listener.onError(err);
					}
				});
	}
}
