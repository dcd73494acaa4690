/*
 * Lists classpath resources that the SDK copies into app storage at init.
 */
package com.renlatec.android.payment.sdk;

public class AssetsFile {
	public static final String[] ASSETS= {
	};
}
