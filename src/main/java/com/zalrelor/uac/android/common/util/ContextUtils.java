package com.zalrelor.uac.android.common.util;

import android.content.Context;

/**
 * The application context, for the parts of the SDK that are not handed one.
 */
public class ContextUtils {
	private static Context context = null;

	/**
	 * Held statically for the life of the process; getContext returns null until this is called.
	 */
	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}
}
