/*
 * Runs the three score queries as asynchronous requests through requestAsync from CoolRequest2,
 * turning string fields of a Bundle response into ints for a listener. Each method builds its
 * params, records a start time, and supplies a response callback that parses the fields; full
 * parsing leads to onResult, while a null or non-Bundle response leads to onError with code 3002.
 * Errors from the request itself are passed through unchanged, and every outcome is logged with
 * elapsed milliseconds. The int each method returns is requestAsync's own return value, not a
 * score.
 */
package com.zalrelor.uac.android.api.score;

import android.content.Context;
import android.os.Bundle;

import com.zalrelor.uac.android.api.CoolRequest2;
import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.Request;
import com.zalrelor.uac.android.api.Token;
import com.zalrelor.uac.android.common.util.LOG;

public class CoolScoreInfo extends CoolRequest2 implements ScoreInfo {
	
	private final static String TAG = "CoolScoreInfo";

	public CoolScoreInfo(Context context, Token token) {
		super(context, token);
	}
	
	@Override
	public int getTotalScore(final OnTotalScoreListener listener) {
		LOG.d(TAG, "[token:" + getToken() + "] get total score ...");
		
		Bundle params = new Bundle();
		appendToken(params, getToken());
		
		// Captured as final so both anonymous callbacks can compute elapsed time when the response
		// arrives.
		final long start = System.currentTimeMillis();
		int result = requestAsync("POST", "/api/m/score/get_total_score", params, new Request.OnResponseListener() {
			
			@Override
			public void onResponse(Object object) {
				// Stays 3002 unless every parse finishes; for example a String response skips the
				// block and the listener receives ErrInfo(3002).
				int result = 3002;
				long millis = System.currentTimeMillis() - start;
				
				int score = 0;
				// There is no catch: a missing field makes getString return null and parseInt
				// throw NumberFormatException, so the finally still reports onError(3002) and the
				// exception then leaves onResponse.
				try {
					if (object != null && object instanceof Bundle) {
						Bundle values  = (Bundle) object;
						
						String totalScore = values.getString(ScoreInfo.ScoreParams.KEY_TOTAL_SCORE);
						score = Integer.parseInt(totalScore);
						
						result = 0;
					}
				} finally {
					if (result == 0) {
						LOG.i(TAG, "[token:" + getToken() + "][millis:" + millis + "] get total score(" + score + ") ok");
						listener.onResult(score);
					} else {
						LOG.e(TAG, "[token:" + getToken() + "][millis:" + millis + "] get total score failed(" + result + ")");
						listener.onError(new ErrInfo(result));
					}
				}
			}
			
			@Override
			public void onError(ErrInfo error) {
				long millis = System.currentTimeMillis() - start;
				
				LOG.e(TAG, "[token:" + getToken() + "][millis:" + millis + "] get total score failed(" + error.getError() + ")");
				
				// The request's own ErrInfo is forwarded as-is rather than wrapped in 3002.
				listener.onError(error);
			}
		});

		// This is the status of starting the request; the score reaches the listener later.
		return result;
	}

	@Override
	public int getDetailScoreInfo(final OnDetailScoreInfoListener listener) {
		LOG.d(TAG, "[token:" + getToken() + "] get detail score info ...");
		
		Bundle params = new Bundle();
		appendToken(params, getToken());
		
		final long start = System.currentTimeMillis();
		int result = requestAsync("POST", "/api/m/score/get_detail_score_info", params, new Request.OnResponseListener() {
			
			@Override
			public void onResponse(Object object) {
				int result = 3002;
				long millis = System.currentTimeMillis() - start;
				
				int totalScore = 0;
				int exchangedScore = 0;
				int exchangableScore = 0;
				
				// All three fields must parse or none are reported; for example "120", "20" and
				// "100" give onResult(120, 20, 100), while one bad field gives only onError(3002).
				try {
					if (object != null && object instanceof Bundle) {
						Bundle values = (Bundle) object;

						String tscore = values.getString(ScoreInfo.ScoreParams.KEY_TOTAL_SCORE);
						String escore = values.getString(ScoreInfo.ScoreParams.KEY_EXCHANGED_SCORE);
						String ascore = values.getString(ScoreInfo.ScoreParams.KEY_EXCHANGABLE_SCORE);
						
						totalScore = Integer.parseInt(tscore);
						exchangedScore = Integer.parseInt(escore);
						exchangableScore = Integer.parseInt(ascore);
						
						result = 0;
					}
				} finally {
					if (result == 0) {
						LOG.i(TAG, "[token:" + getToken() + "][millis:" + millis + "] get detail score info(" + totalScore + "," + exchangedScore + "," + exchangableScore + ") ok");
						listener.onResult(totalScore, exchangedScore, exchangableScore);
					} else {
						LOG.e(TAG, "[token:" + getToken() + "][millis:" + millis + "] get detail score info failed(" + result + ")");
						listener.onError(new ErrInfo(result));
					}
				}
			}
			
			@Override
			public void onError(ErrInfo error) {
				long millis = System.currentTimeMillis() - start;
				
				LOG.e(TAG, "[token:" + getToken() + "][millis:" + millis + "] get detail score info failed(" + error.getError() + ")");
				
				listener.onError(error);
			}
		});
		
		return result;
	}

	@Override
	public int getExchangeRate(final OnExchangeRateListener listener) {
		LOG.d(TAG, "[token:" + getToken() + "] get exchange rate ...");
		
		// Unlike the other two queries, no token is appended; only the app id is sent, and with a
		// null token the request goes out with empty params.
		Bundle params = new Bundle();
		
		Token token = getToken();
		if (token != null) {
			append(params, "appid", token.getAppId());
		}
		
		final long start = System.currentTimeMillis();
		// Sent as GET, whereas the per-user queries use POST.
		int result = requestAsync("GET", "/api/m/score/get_exchange_rate", params, new Request.OnResponseListener() {
			
			@Override
			public void onResponse(Object object) {
				int result = 3002;
				long millis = System.currentTimeMillis() - start;
				
				int exchangeRate = 0;
				try {
					if (object != null && object instanceof Bundle) {
						Bundle values = (Bundle) object;

						String rate = values.getString(ScoreInfo.ScoreParams.KEY_EXCHANGE_RATE);
						exchangeRate = Integer.parseInt(rate);
						
						result = 0;
					}
				} finally {
					if (result == 0) {
						LOG.i(TAG, "[token:" + getToken() + "][millis:" + millis + "] get exchange rate(" + exchangeRate + ") ok");
						listener.onResult(exchangeRate);
					} else {
						LOG.e(TAG, "[token:" + getToken() + "][millis:" + millis + "] get exchange rate failed(" + result + ")");
						listener.onError(new ErrInfo(result));
					}
				}
			}
			
			@Override
			public void onError(ErrInfo error) {
				long millis = System.currentTimeMillis() - start;
				
				LOG.e(TAG, "[token:" + getToken() + "][millis:" + millis + "] get exchange rate failed(" + error.getError() + ")");
				
				listener.onError(error);
			}
		});
		
		return result;
	}

}
