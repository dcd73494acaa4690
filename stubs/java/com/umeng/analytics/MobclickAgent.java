package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng analytics agent: it sends nothing and keeps what it was told, one
 * "call:ContextClass" line each, so a run can read it.
 */
public class MobclickAgent {

    public static final List<String> told = new ArrayList<String>();

    public static void updateOnlineConfig(Context context) {
        tell("updateOnlineConfig", context);
    }

    public static void onResume(Context context) {
        tell("onResume", context);
    }

    public static void onPause(Context context) {
        tell("onPause", context);
    }

    private static synchronized void tell(String call, Context context) {
        told.add(call + ":" + context.getClass().getSimpleName());
    }
}
