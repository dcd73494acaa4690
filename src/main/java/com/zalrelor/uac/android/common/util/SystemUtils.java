package com.zalrelor.uac.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * What the account servers are told about the device.
 */
public class SystemUtils {

	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Can return null, for example on a device without telephony. A null id is then left out
		// of requests.
		return tm.getDeviceId();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceType() {
		return "android";
	}

	/**
	 * "wifi"; for another network its APN name, such as "cmwap", else "mobile"; "none" without an
	 * active network.
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "none";
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		// On mobile the extra info holds the APN name, so "CMWAP" becomes "cmwap". Locale.US keeps
		// the lowercasing the same under every device locale.
		return TextUtils.isEmpty(info.getExtraInfo()) ? "mobile" : info.getExtraInfo().toLowerCase(Locale.US);
	}
}
