package mm.billing;

import android.content.Context;

/**
 * Stand-in for China Mobile's MM SMS billing SDK: it keeps the app id and key it was set up with,
 * sends no SMS and bills nothing.
 */
public class SMSBilling {

    public interface OnInitListener {
        /** 0 when the app id and key are set, 1 otherwise. */
        void onInitFinish(int code);
    }

    private static SMSBilling instance = null;

    public String appId = null;
    public String appKey = null;

    public static synchronized SMSBilling getInstance() {
        if (instance == null) {
            instance = new SMSBilling();
        }
        return instance;
    }

    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void init(Context context, OnInitListener listener) {
        listener.onInitFinish(appId == null || appKey == null ? 1 : 0);
    }
}
