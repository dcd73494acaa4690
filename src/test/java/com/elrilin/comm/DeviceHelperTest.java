/*
 * Robolectric tests for DeviceHelper on a started game activity, with telephony and connectivity
 * set through shadows. They cover the device id and fingerprint text, the subscriber-id check of
 * isDianXin, the network status number, keeping the screen on, and the dual-SIM setup logging its
 * failure.
 */
package com.elrilin.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.elrilin.hzj.touchlove;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    private touchlove game;
    private DeviceHelper helper;
    private ShadowTelephonyManager telephony;

    @Before
    public void startGame() {
        // setup() takes the activity through create, start and resume, so the helper is built on a
        // fully started game.
        game = Robolectric.buildActivity(touchlove.class).setup().get();
        helper = new DeviceHelper(game);
        telephony = shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void deviceIdFingerprintAndChinaTelecomSim() {
        telephony.setDeviceId("860000000000001");
        telephony.setNetworkOperatorName("CMCC");
        assertEquals("860000000000001", helper.getDeviceId());
        // The fingerprint joins with slashes model, manufacturer, product, operator name, a blank
        // field, device id, Android, release and language.
        assertEquals(Build.MODEL + "/" + Build.MANUFACTURER + "/" + Build.PRODUCT + "/CMCC//860000000000001/Android/"
                + Build.VERSION.RELEASE + "/" + Locale.getDefault().getLanguage(), helper.getDeviceFingerPrint());

        // Subscriber ids starting 46003 and 46005 give true; one starting 46000, and a null id,
        // give false.
        telephony.setSubscriberId("460030000000001");
        assertTrue(helper.isDianXin());
        telephony.setSubscriberId("460050000000001");
        assertTrue(helper.isDianXin());
        telephony.setSubscriberId("460000000000001");
        assertFalse(helper.isDianXin());
        telephony.setSubscriberId(null);
        assertFalse(helper.isDianXin());
    }

    @Test
    public void networkBitmask() {
        // Both connected gives 7, which equals 6 | 5, the Wi-Fi-only and mobile-only results;
        // neither gives 0.
        assertEquals(7, networkStatus(true, true));
        assertEquals(6, networkStatus(true, false));
        assertEquals(5, networkStatus(false, true));
        assertEquals(0, networkStatus(false, false));

        // a Wi-Fi-only tablet has no mobile network info
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile info at all the result matches Wi-Fi connected alone.
        assertEquals(6, helper.getNetworkStatus());
    }

    private int networkStatus(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
        return helper.getNetworkStatus();
    }

    private static NetworkInfo network(int type, boolean connected) {
        // A NetworkInfo of the given type whose detailed and plain states agree; subtype 0 and
        // available true are fixed.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void keepScreenOnBothWaysAndDualSimWithoutHiddenClasses() {
        // 1 sets FLAG_KEEP_SCREEN_ON on the window, and 0 clears it again.
        helper.setScreenKeepOn(1);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        helper.setScreenKeepOn(0);
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        helper.initQualcommDoubleSim();
        // The setup is expected to fail here and log exactly this message, first under the
        // DeviceHelper tag.
        assertEquals("initQualcommDoubleSim failed!", ShadowLog.getLogsForTag("DeviceHelper").get(0).msg);
    }
}
