package com.elrilin.comm;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Sets up the game's analytics.
 */
public class UMUtils {
	/**
	 * Fetches the analytics online config, using the activity as context.
	 */
	public static void Init(Activity activity) {
		MobclickAgent.updateOnlineConfig(activity);
	}
}
