/*
 * Declares the asynchronous score API: three queries that each take a callback receiving either
 * parsed int values or an ErrInfo. Every result listener extends OnErrorListener, so all queries
 * share one failure path, and ScoreParams names the response fields the implementation reads.
 */
package com.zalrelor.uac.android.api.score;

import com.zalrelor.uac.android.api.ErrInfo;

public interface ScoreInfo {
	
	public interface OnErrorListener {
		
		void onError(ErrInfo error);
		
	}
	
	/**
	 * Adds a typed onResult next to the inherited onError; the implementation calls one of the two
	 * per response it handles.
	 */
	public interface OnTotalScoreListener extends OnErrorListener {
		
		void onResult(int totalScore);
		
	}
	
	public interface OnDetailScoreInfoListener extends OnErrorListener {
		
		void onResult(int totalScore, int exchangedScore, int exchangableScore);
		
	}
	
	public interface OnExchangeRateListener extends OnErrorListener {
		
		void onResult(int exchangeRate);
		
	}
	
	/**
	 * Keys of string values in the response Bundle; the implementation parses them into ints with
	 * Integer.parseInt.
	 */
	public static class ScoreParams {
		
		public final static String KEY_TOTAL_SCORE = "total_score";
		public final static String KEY_EXCHANGED_SCORE = "exchanged_score";
		public final static String KEY_EXCHANGABLE_SCORE = "exchangable_score";
		public final static String KEY_EXCHANGE_RATE = "exchange_rate";
		public final static String KEY_PAGE_OFFSET = "page_offset";
		public final static String KEY_PAGE_SIZE = "page_size";
		public final static String KEY_SCORE = "score";
		public final static String KEY_SUMMARY = "summary";
		public final static String KEY_DATE = "date";
		public final static String KEY_START_DATE = "start_date";
		public final static String KEY_CONSUME_ID = "consumeid";
		public final static String KEY_EXCHANGE_ID = "exchangeid";
		
	}
	
	/**
	 * The returned int reports starting the request; the score itself arrives through the
	 * listener.
	 */
	int getTotalScore(OnTotalScoreListener listener);
	
	int getDetailScoreInfo(OnDetailScoreInfoListener listener);

	int getExchangeRate(OnExchangeRateListener listener);
	
}
