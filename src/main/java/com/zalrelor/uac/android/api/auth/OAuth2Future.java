package com.zalrelor.uac.android.api.auth;

import com.zalrelor.uac.android.api.ErrInfo;

import java.util.concurrent.TimeUnit;

/**
 * The pending outcome of an OAuth2 call. getResult blocks until it is done and may not be called
 * on the main thread before then.
 */
public interface OAuth2Future<V> {
	boolean isDone();

	boolean isCanceled();

	ErrInfo getError();

	V getResult();

	/**
	 * Like getResult, but waits at most the given time in the given unit.
	 */
	V getResult(long time, TimeUnit unit);
}
