/*
 * Computes a SHA-1 digest of a string's ISO-8859-1 bytes and returns it as lowercase hex. Any
 * failure is logged and gives an empty string.
 */
package com.renlatec.android.payment.sdk;

import android.util.Log;

import java.security.MessageDigest;

public class AeSimpleSHA1 {

	private static String convertToHex(byte[] data) { 
		StringBuilder buf = new StringBuilder();
		for (byte b : data) { 
			// Each byte yields two digits, high nibble first, so 0x3A becomes "3a".
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
				halfbyte = b & 0x0F; 
			} while(two_halfs++ < 1);
		} 
		return buf.toString(); 
	} 

	public static String SHA1(String text)  {
		String sha1 = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// ISO-8859-1 encodes one byte per char, so text.length() equals the byte count.
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			byte[] sha1hash = md.digest();
			sha1 = convertToHex(sha1hash);
		}catch (Exception e){
			Log.e("", "", e);
		}
		return sha1;
	}
}
