/*
 * Static advert download and install settings; the non-final fields are public and can be
 * reassigned at runtime.
 */
package com.zalrelor.uac.android.api.comm;

public class AdvertConstant {
    
    public static final String TAG = "advert";
    public static boolean isFromGameCenter = true;
    
    public static final boolean DOWNLOAD_NEED_PROMPT = false;
    public static boolean ISFROMASSET = true;
    public static boolean DELETEAPK_INSTALLED = false;
    public static String ADVERT_DOWNLOAD_BASE_PATH_DATA = "/mnt/sdcard";
    public static String APK_PATH_DATA = "/apk/force_install/";
    /**
     * Concatenated once at class load, so later changes to the two path fields do not update it.
     */
    public static String FORCE_INSTALL_DOWNLOAD_APK_PATH = ADVERT_DOWNLOAD_BASE_PATH_DATA + APK_PATH_DATA;
}
