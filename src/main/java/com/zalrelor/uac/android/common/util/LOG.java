/*
 * Passes each call unchanged to android.util.Log with the same tag, message and throwable, adding
 * no filtering.
 */
package com.zalrelor.uac.android.common.util;

import android.util.Log;

/**
 * The SDK's log, written to the platform's log.
 */
public class LOG {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
