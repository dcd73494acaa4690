package com.zalrelor.uac.android.common.util;

import android.os.Bundle;

public class KVUtils {
	/**
	 * Puts the value unless it is empty, so an absent value stays absent.
	 */
	public static void put(Bundle bundle, String key, String value) {
		// null and zero-length both count as empty; a value of only spaces is still put.
		if (!TextUtils.isEmpty(value)) {
			bundle.putString(key, value);
		}
	}
}
