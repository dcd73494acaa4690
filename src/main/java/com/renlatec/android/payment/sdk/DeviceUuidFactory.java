package com.renlatec.android.payment.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One UUID for the device: made once, then kept in the app's preferences, so every call and every
 * start of the app reads the same one.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private String uuid;

	/**
	 * Only the first run on an install makes an id; later runs read the stored one.
	 */
	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		uuid = prefs.getString(PREFS_DEVICE_ID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is on disk before the constructor returns.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
		}
	}

	@Override
	public String toString() {
		return uuid;
	}
}
