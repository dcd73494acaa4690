/*
 * Reads identity, carrier, network and dual-SIM data from the telephony and connectivity services
 * of the activity given to the constructor, and toggles the keep-screen-on flag of its window.
 * Each query looks up its system service again on every call instead of caching it. Each dual-SIM
 * routine tries a different hidden telephony API through reflection and, on success, passes two
 * subscriber IDs to setDoubleSim, the only writer of the shared imsis list. They may run in any
 * order; the last one that finds a non-empty ID decides the list.
 */
package com.elrilin.comm;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class DeviceHelper {
	/**
	 * Holds at most two subscriber IDs, first slot first; stays empty until a dual-SIM routine
	 * finds one.
	 */
	private ArrayList<String>	imsis;
	private Activity			inst;

	public DeviceHelper(Activity activity) {
		inst = activity;
		imsis = new ArrayList<String>();
	}

	public String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) inst.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public String getDeviceFingerPrint() {
		TelephonyManager tm = (TelephonyManager) inst.getSystemService(Context.TELEPHONY_SERVICE);
		// A double slash follows the operator name, so an empty operator gives a string shaped
		// like M/V/P///ID/Android/R/en.
		return Build.MODEL + "/" + Build.MANUFACTURER + "/" + Build.PRODUCT + "/" + tm.getNetworkOperatorName() + "//"
				+ tm.getDeviceId() + "/" + "Android" + "/" + Build.VERSION.RELEASE + "/"
				+ Locale.getDefault().getLanguage();
	}

	public boolean isDianXin() {
		TelephonyManager tm = (TelephonyManager) inst.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		Log.i("DeviceHelper", "IMSI：" + imsi);
		// Only a non-null IMSI starting with one of two five-digit prefixes counts; a null IMSI
		// returns false.
		if (imsi != null && (imsi.startsWith("46003") || imsi.startsWith("46005"))) {
			return true;
		}
		return false;
	}

	// get wifi, 3g
	public int getNetworkStatus() {
		// Builds a bitmask: 2 when Wi-Fi is connected, 1 when mobile is connected, and 4 more when
		// either is. For example, Wi-Fi alone gives 2+4=6, both give 7, and neither stays 0.
		int status = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) inst.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without Wi-Fi or without a mobile radio reports no info for that type; its state
		// counts as unknown.
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State state_wifi = wifi == null ? NetworkInfo.State.UNKNOWN : wifi.getState();
		if (state_wifi == NetworkInfo.State.CONNECTED) {
			status += 2;
		}
		Log.i("DeviceHelper", "status wifi: " + state_wifi);

		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State state_3g = mobile == null ? NetworkInfo.State.UNKNOWN : mobile.getState();
		if (state_3g == NetworkInfo.State.CONNECTED) {
			status += 1;
		}
		Log.i("DeviceHelper", "status 3g: " + state_3g);

		if (status != 0) {
			status += 4;
		}
		Log.i("DeviceHelper", "status bitmask: " + status);
		return status;
	}

	public void setScreenKeepOn(int should_lock) {
		// Zero clears the flag; any other value, negative included, sets it.
		if (should_lock == 0) {
			inst.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			inst.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void setDoubleSim(String imsi_1, String imsi_2) {
		// When both IDs are null or empty, the earlier list is kept; otherwise it is replaced, so
		// (null, "x") gives [x].
		if (!TextUtils.isEmpty(imsi_1) || !TextUtils.isEmpty(imsi_2)) {
			imsis.clear();
			if (!TextUtils.isEmpty(imsi_1)) {
				imsis.add(imsi_1);
			}
			if (!TextUtils.isEmpty(imsi_2)) {
				imsis.add(imsi_2);
			}
		}
	}

	private void initMtkDoubleSim() {
		try {
			TelephonyManager tm = (TelephonyManager) inst.getSystemService(Context.TELEPHONY_SERVICE);
			// (gemini)
			Class<?> c = Class.forName("com.android.internal.telephony.Phone");
			// getField finds public fields only; the static constants are read with a null
			// receiver and give the slot numbers passed to the per-slot method.
			Field fields1 = c.getField("GEMINI_SIM_1");
			fields1.setAccessible(true);
			Integer simId_1 = (Integer) fields1.get(null);

			Field fields2 = c.getField("GEMINI_SIM_2");
			fields2.setAccessible(true);
			Integer simId_2 = (Integer) fields2.get(null);

			// getDeclaredMethod searches TelephonyManager itself only; if the method is absent,
			// the exception is caught below and imsis is left as it was.
			Method m = TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini", int.class);
			String imsi_1 = (String) m.invoke(tm, simId_1);
			String imsi_2 = (String) m.invoke(tm, simId_2);

			// save imsi
			setDoubleSim(imsi_1, imsi_2);

			Log.i("DeviceHelper", "initMtkDoubleSim imsi size: " + imsis.size());
		} catch (Exception e) {
			Log.i("DeviceHelper", "initMtkDoubleSim failed!");
		}
	}

	private void initMtkSecondDoubleSim() {
		try {
			TelephonyManager tm = (TelephonyManager) inst.getSystemService(Context.TELEPHONY_SERVICE);
			// (gemini)
			Class<?> c = Class.forName("com.android.internal.telephony.Phone");
			Field fields1 = c.getField("GEMINI_SIM_1");
			fields1.setAccessible(true);
			Integer simId_1 = (Integer) fields1.get(null);

			Field fields2 = c.getField("GEMINI_SIM_2");
			fields2.setAccessible(true);
			Integer simId_2 = (Integer) fields2.get(null);

			Method m = TelephonyManager.class.getMethod("getDefault", int.class);
			// If the lookup returns null for a slot, the following getSubscriberId call throws and
			// the catch leaves imsis unchanged.
			TelephonyManager tm1 = (TelephonyManager) m.invoke(tm, simId_1);
			TelephonyManager tm2 = (TelephonyManager) m.invoke(tm, simId_2);
			String imsi_1 = tm1.getSubscriberId();
			String imsi_2 = tm2.getSubscriberId();

			// save imsi
			setDoubleSim(imsi_1, imsi_2);

			Log.i("DeviceHelper", "initMtkSecondDoubleSim imsi size: " + imsis.size());
		} catch (Exception e) {
			Log.i("DeviceHelper", "initMtkSecondDoubleSim failed!");
		}
	}

	private void initSpreadDoubleSim() {
		try {
			// spread
			Class<?> c = Class.forName("com.android.internal.telephony.PhoneFactory");
			Method m = c.getMethod("getServiceName", String.class, int.class);
			// The static lookup asks for the service name of slot index 1; the default service
			// supplies the first ID and the named service the second.
			String spreadTmService = (String) m.invoke(c, Context.TELEPHONY_SERVICE, 1);

			TelephonyManager tm = (TelephonyManager) inst.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi_1 = tm.getSubscriberId();
			// A name that matches no service yields null here, so the next call throws into the
			// catch.
			TelephonyManager tm1 = (TelephonyManager) inst.getSystemService(spreadTmService);
			String imsi_2 = tm1.getSubscriberId();

			// save imsi
			setDoubleSim(imsi_1, imsi_2);

			Log.i("DeviceHelper", "initSpreadDoubleSim imsi size: " + imsis.size());
		} catch (Exception e) {
			Log.i("DeviceHelper", "initSpreadDoubleSim failed!");
		}
	}

	public void initQualcommDoubleSim() {
		try {
			TelephonyManager tm = (TelephonyManager) inst.getSystemService(Context.TELEPHONY_SERVICE);
			// QualcommDualSIM
			Class<?> c2 = Class.forName("android.telephony.MSimTelephonyManager");
			// Slots are fixed at 0 and 1; a null service object makes invoke throw, which the
			// catch handles.
			Object obj = inst.getSystemService("phone_msim");

			Integer simId_1 = 0;
			Integer simId_2 = 1;

			Method m = c2.getMethod("getSubscriberId", int.class);
			String imsi_1 = (String) m.invoke(obj, simId_1);
			String imsi_2 = (String) m.invoke(obj, simId_2);

			// save imsi
			setDoubleSim(imsi_1, imsi_2);

			Log.i("DeviceHelper", "initQualcommDoubleSim imsi size: " + imsis.size());
		} catch (Exception e) {
			Log.i("DeviceHelper", "initQualcommDoubleSim failed!");
		}
	}
}
