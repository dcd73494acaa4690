package com.zalrelor.uac.android.common.util;

/**
 * Base64 on bytes, handed on to the platform's Base64.
 */
public class Base64 {
	/**
	 * Encoding adds no line breaks. Decoding with DEFAULT also accepts line-broken input.
	 */
	public static byte[] encodeBase64(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decodeBase64(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
