/*
 * Static wrappers around android.util.Log that write nothing when ON is false or the message is
 * null; the one-argument forms use the tag Trace.
 */
package com.renlatec.android.payment.sdk;

import android.util.Log;

/**
 * 系统log输出.
 * 
 */
public class Trace {
	private static final String TAG = "Trace";
	
	/**
	 * Public and mutable, and read on every call, so setting it false silences every method here
	 * at once.
	 */
	public static boolean ON = true;

	public static void d(String sMessage) {
		if (ON)
			d(TAG, sMessage);
	}
	
	public static void i(String sMessage) {
		if (ON)
			i(TAG, sMessage);
	}

	public static void d(String sTag, String sMessage) {
		if (ON && sMessage != null)
			Log.d(sTag, sMessage);
	}
	
	public static void i(String sTag, String sMessage) {
		if (ON && sMessage != null)
			Log.i(sTag, sMessage);
	}
	
	/**
	 * Behaves the same as d with a tag.
	 */
	public static void l(String tag, String msg) {
		if (ON && msg != null)
			Log.d(tag, msg);
	}
	
	public static void w(String sTag, String sMessage) {
		if (ON && null != sMessage)
			Log.w(sTag, sMessage);
	}
	
	public static void e(String sMessage) {
		if( ON && sMessage != null)
			e(TAG, sMessage);
	}
	
	public static void e(String sTag, String sMessage) {
		if( ON && sMessage != null)
			Log.e(sTag, sMessage);
	}
}
