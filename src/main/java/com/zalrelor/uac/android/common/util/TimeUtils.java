package com.zalrelor.uac.android.common.util;

public class TimeUtils {
	/**
	 * The current time in milliseconds, as text.
	 */
	public static String nowTime() {
		// Wall-clock time, so it jumps if the device clock is changed.
		return String.valueOf(System.currentTimeMillis());
	}
}
