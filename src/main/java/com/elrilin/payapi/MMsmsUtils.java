/*
 * Configures the shared SMS billing instance with the app id and key, then starts its setup; the
 * result code is only logged.
 */
package com.elrilin.payapi;

import android.app.Activity;
import android.util.Log;

import mm.billing.SMSBilling;

/**
 * Sets up MM SMS billing for the game.
 */
public class MMsmsUtils {
    private static final String TAG = "MMsmsUtils";

    public static void Init(Activity activity, String appId, String appKey) {
        SMSBilling billing = SMSBilling.getInstance();
        billing.setAppInfo(appId, appKey);
        billing.init(activity, new SMSBilling.OnInitListener() {
            @Override
            public void onInitFinish(int code) {
                // Nothing else acts on this code, so a failed setup shows only here in the log.
                Log.i(TAG, "MM billing init finished: " + code);
            }
        });
    }
}
