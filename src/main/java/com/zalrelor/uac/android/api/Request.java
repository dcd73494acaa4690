package com.zalrelor.uac.android.api;

import android.os.Bundle;

/**
 * An API call authorized by the user's token: method "GET" or "POST", the API's url, and the
 * input. The outcome reaches the listener.
 */
public interface Request {

	/**
	 * Gets the result of a call through onResponse, or its failure as an ErrInfo through onError.
	 */
	public interface OnResponseListener {
		void onResponse(Object obj);

		void onError(ErrInfo err);
	}

	int request(String method, String url, Bundle input, OnResponseListener listener);

	int requestAsync(String method, String url, Bundle input, OnResponseListener listener);
}
