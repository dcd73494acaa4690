/*
 * Null-safe text checks: each is* test returns false for null or empty input before any pattern
 * runs, and equal counts two nulls as equal.
 */
package com.zalrelor.uac.android.common.util;

import java.util.regex.Pattern;

public class TextUtils {
	private static final Pattern PHONE = Pattern.compile("1\\d{10}");
	private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+");
	private static final Pattern NUMBER = Pattern.compile("\\d+");

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean isPhone(String s) {
		return !isEmpty(s) && PHONE.matcher(s).matches();
	}

	public static boolean isEmail(String s) {
		return !isEmpty(s) && EMAIL.matcher(s).matches();
	}

	public static boolean isNumberic(String s) {
		return !isEmpty(s) && NUMBER.matcher(s).matches();
	}
}
