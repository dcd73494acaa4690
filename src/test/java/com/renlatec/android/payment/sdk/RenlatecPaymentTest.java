/*
 * Runs the payment SDK end to end under Robolectric. Before each test, a local payment server
 * answers three hosts, a game activity is started, and the SDK singleton is rebuilt and
 * initialised. Login and pay calls start RenlatecPaymentActivity. The tests build that activity
 * from the recorded intent, call its JavaScript bridge as the page would, and pause it to trigger
 * the callbacks. Both callbacks append "isOK json" to one shared list, which the tests parse after
 * cutting off the "true " or "false " prefix. Auto sign-in and payment answers can arrive later,
 * so those checks poll with Wait.until.
 */
package com.renlatec.android.payment.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.elrilin.hzj.touchlove;
import com.renlatec.android.payment.sdk.RenlatecPaymentActivity.RenlatecJavascriptObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standins.Hosts;
import standins.PaymentServer;
import support.RecordingWebView;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class RenlatecPaymentTest {
    /**
     * Sent as mobileNbr in every login answer and signed in on the server with the same number, so
     * stored and server-side users agree.
     */
    private static final String MOBILE = "13800000000";

    /**
     * Synchronized because the auto sign-in callbacks are awaited with Wait.until rather than
     * asserted at once, so they may be added from another thread.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private final PaymentServer server = new PaymentServer();
    /**
     * The touchlove activity is the Context and launching activity for every SDK call, and
     * shadowOf(game) is where started intents are read back.
     */
    private touchlove game;

    private final LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onLoginComplete(boolean isOK, String strJsonInfo) {
            results.add(isOK + " " + strJsonInfo);
        }
    };

    private final PaymentCallback paymentCallback = new PaymentCallback() {
        @Override
        public void doCallback(boolean isOK, String strJsonInfo) {
            results.add(isOK + " " + strJsonInfo);
        }
    };

    @Before
    public void startGame() throws Exception {
        // The game id and key match the "g1" and "key1" passed to init, so requests the SDK signs
        // with them are accepted.
        server.addGame("g1", "key1");
        // All three hosts route to the same server, so whichever environment a test restarts the
        // SDK in reaches the same user and token records.
        for (String host : new String[] { "fox.example", "dev.fox.example", "rc.fox.example" }) {
            Hosts.serve(host, server);
        }
        game = Robolectric.buildActivity(touchlove.class).setup().get();
        restartSdk(RenlatecPayment.Environment.LIVE);
    }

    /** A new process: the SDK's singleton starts again and reads the stored user. */
    private RenlatecPayment restartSdk(RenlatecPayment.Environment env) {
        // Clearing both static fields makes getInstance build a new object, so any user it then
        // reports must have been read back from stored preferences.
        ReflectionHelpers.setStaticField(RenlatecPayment.class, "mInstance", null);
        ReflectionHelpers.setStaticField(RenlatecPayment.class, "mAppContext", null);
        RenlatecPayment.getInstance().init(game, env, true, "p1", "g1", "key1");
        return RenlatecPayment.getInstance();
    }

    private ActivityController<RenlatecPaymentActivity> openedPage() {
        // Takes the last intent the game started; it fails if no activity was started since the
        // previous read.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(RenlatecPaymentActivity.class.getName(), intent.getComponent().getClassName());
        // Building from that same intent keeps its extras, and setup runs create, start and resume
        // so the WebView and bridge exist.
        return Robolectric.buildActivity(RenlatecPaymentActivity.class, intent).setup();
    }

    private static WebView webView(ActivityController<RenlatecPaymentActivity> page) {
        return page.get().findViewById(101);
    }

    private static RenlatecJavascriptObject bridge(ActivityController<RenlatecPaymentActivity> page) {
        // Returns null when no interface is registered under that name, which the bridge test
        // relies on after leaving the server's own pages.
        return (RenlatecJavascriptObject) shadowOf(webView(page)).getJavascriptInterface("renlatecPayment");
    }

    private void loginThroughPage() {
        RenlatecPayment.getInstance().login(game, loginCallback, true);
        ActivityController<RenlatecPaymentActivity> page = openedPage();
        // The token comes from server.signIn, unlike the first test's "t1", so later auto sign-ins
        // can be checked by the server.
        bridge(page).onLoginDone("{\"stat\":1,\"notes\":\"ok\",\"uid\":\"u1\",\"mobileNbr\":\"" + MOBILE
                + "\",\"sToken\":\"" + server.signIn("u1", MOBILE) + "\"}");
        // Pausing is what makes the page deliver the login callback.
        page.pause();
    }

    @Test
    public void loginPageStoresTheUserEncryptedAndCallsBackOnLeaving() throws Exception {
        RenlatecPayment.getInstance().login(game, loginCallback, true);
        ActivityController<RenlatecPaymentActivity> page = openedPage();
        assertEquals("https://fox.example/users/login_mobile/g1", shadowOf(webView(page)).getLastLoadedUrl());
        bridge(page).onLoginDone("{\"stat\":1,\"notes\":\"ok\",\"uid\":\"u1\",\"mobileNbr\":\"" + MOBILE + "\",\"sToken\":\"t1\"}");
        // A successful answer alone reports nothing while the page is still open.
        assertTrue(results.isEmpty());

        page.pause();
        // Leaving the page delivers exactly one callback and finishes the activity.
        assertEquals(1, results.size());
        JSONObject json = new JSONObject(results.get(0).substring("true ".length()));
        assertEquals("u1", json.getString("uid"));
        assertEquals("t1", json.getString("sToken"));
        assertTrue(page.get().isFinishing());

        // Preferences file "hilvlrecords", key "contents", default "" when nothing was stored.
        String stored = game.getSharedPreferences("hilvlrecords", 0).getString("contents", "");
        // stored as Base64, which never holds the JSON's quotes
        assertFalse(stored.contains("\"uid\""));
        // Only the stored record can supply these values, because restartSdk dropped the in-memory
        // instance.
        RenlatecPayment restarted = restartSdk(RenlatecPayment.Environment.LIVE);
        assertTrue(restarted.isLogin());
        assertEquals("u1", restarted.getUserId());
        assertEquals(MOBILE, restarted.getMobileNbr());
        assertEquals("t1", restarted.getSToken());
    }

    @Test
    public void leavingThePageWithoutALoginCallsBackFailed() throws Exception {
        RenlatecPayment.getInstance().login(game, loginCallback, true);
        ActivityController<RenlatecPaymentActivity> page = openedPage();
        // A body that is not JSON raises an AlertDialog instead of ending the login.
        bridge(page).onLoginDone("<html>");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        page.get().onBackPressed();
        page.pause();
        assertEquals(1, results.size());
        // Backing out and pausing reports failure with status -101, and no user is kept.
        assertEquals(-101, new JSONObject(results.get(0).substring("false ".length())).getInt("status"));
        assertFalse(RenlatecPayment.getInstance().isLogin());
    }

    @Test
    public void autoSignInSucceedsAndFallsBackToThePageWhenRefusedOrFailing() throws Exception {
        loginThroughPage();
        results.clear();
        String token = RenlatecPayment.getInstance().getSToken();
        // For each environment, a restart plus login with the stored token signs in without
        // opening a page, and the token stays the same.
        for (RenlatecPayment.Environment env : new RenlatecPayment.Environment[] { RenlatecPayment.Environment.LIVE,
                RenlatecPayment.Environment.TEST, RenlatecPayment.Environment.RC }) {
            restartSdk(env).login(game, loginCallback, true);
            Wait.until(() -> results.size() == 1);
            assertTrue(results.remove(0).startsWith("true "));
            assertNull(shadowOf(game).getNextStartedActivity());
            assertEquals(token, RenlatecPayment.getInstance().getSToken());
        }

        // After the server signs u1 in again, the stored token is refused. The callback reports
        // status -101 (read with optInt, so a missing key gives 0), and the login page opens.
        server.signIn("u1", MOBILE);
        RenlatecPayment.getInstance().login(game, loginCallback, false);
        Wait.until(() -> results.size() == 1);
        assertEquals(-101, new JSONObject(results.remove(0).substring("false ".length())).optInt("status"));
        openedPage();

        // The RC host now answers 503 with no body, since -1 means no response body in HttpServer.
        // Sign-in fails and the page opens instead.
        Hosts.serve("rc.fox.example", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        restartSdk(RenlatecPayment.Environment.RC).login(game, loginCallback, false);
        Wait.until(() -> results.size() == 1);
        assertTrue(results.remove(0).startsWith("false "));
        openedPage();
    }

    @Test
    public void payNeedsLoginThenReportsPaidFailedAndCancelledWhenThePageIsLeft() throws Exception {
        RenlatecPayment pay = RenlatecPayment.getInstance();
        // The surrounding spaces in the notify URL are trimmed before it is URL-encoded into
        // callbackUrl, as the posted body below shows.
        pay.pay(game, 600, " http://game.example/notify ", paymentCallback);
        // Paying before any login only shows the not-logged-in toast and starts no activity.
        assertEquals("还没有登录hilvl支付平台, 请先登录!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());

        loginThroughPage();
        results.clear();
        // Three page outcomes: stat 1 paid, stat 0 failed, and null for leaving without an answer,
        // which is reported as stat -104.
        String[] pageResults = { "{\"stat\":1,\"notes\":\"paid\"}", "{\"stat\":0,\"notes\":\"failed\"}", null };
        for (int i = 0; i < pageResults.length; i++) {
            pay.pay(game, 600, " http://game.example/notify ", paymentCallback);
            ActivityController<RenlatecPaymentActivity> page = openedPage();
            // The RecordingWebView shadow keeps the URL and body of the last postUrl call.
            RecordingWebView web = Shadow.extract(webView(page));
            assertEquals("https://fox.example/users/landing_mobile", web.postedUrl);
            String post = new String(web.postedData, "UTF-8");
            // Only the start and end of the form body are fixed; reqTime sits in between and
            // changes per call.
            assertTrue(post, post.startsWith("appId=g1&uid=u1&mobileNbr=" + MOBILE + "&targetUrl=/packages/pmt_method&reqTime="));
            assertTrue(post, post.endsWith("&amt=600&callbackUrl=http%3A%2F%2Fgame.example%2Fnotify"));
            if (pageResults[i] != null) {
                bridge(page).onPayDone(pageResults[i]);
            }
            page.pause();
            final int answered = i + 1;
            // Each pay must have produced its own callback before the next one starts, so index i
            // in results matches pageResults[i].
            Wait.until(() -> results.size() == answered);
        }
        assertTrue(results.get(0).startsWith("true "));
        assertTrue(results.get(1).startsWith("false "));
        assertEquals(-104, new JSONObject(results.get(2).substring("false ".length())).getInt("stat"));
    }

    @Test
    public void userCenterIsTheCompanionAppIfInstalledElseTheWebSite() {
        RenlatecPayment pay = RenlatecPayment.getInstance();
        pay.gotoUserCenter(game);
        // Without a login, the site URL carries only appInstalled=false.
        assertEquals("https://fox.example/games?appInstalled=false", shadowOf(game).getNextStartedActivity().getDataString());

        loginThroughPage();
        pay.gotoUserCenter(game);
        Intent site = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // Once logged in, the same site URL adds uid and the current token as accessToken.
        assertEquals("https://fox.example/games?appInstalled=false&uid=u1&accessToken=" + pay.getSToken(), site.getDataString());

        ComponentName companion = new ComponentName("com.renlatec.gamestm", "com.renlatec.gamestm.Main");
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        // The companion counts as installed only once it has an activity with a MAIN/LAUNCHER
        // filter; then it is launched directly with env, userid and token extras.
        packages.addActivityIfNotPresent(companion);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(companion, launcher);
        pay.gotoUserCenter(game);
        Intent app = shadowOf(game).getNextStartedActivity();
        assertEquals(companion, app.getComponent());
        assertTrue(app.getBooleanExtra("env", false));
        assertEquals("u1", app.getStringExtra("userid"));
        assertEquals(pay.getSToken(), app.getStringExtra("token"));
    }

    @Test
    public void pageBridgeGivesOneDeviceUuidAndScalesToThePage() {
        RenlatecPayment.getInstance().login(game, loginCallback, true);
        ActivityController<RenlatecPaymentActivity> page = openedPage();
        String uuid = bridge(page).getUUID();
        // 36 characters is the length of a UUID in its dashed text form; repeated calls and
        // DeviceUuidFactory give the same value.
        assertEquals(36, uuid.length());
        assertEquals(uuid, bridge(page).getUUID());
        assertEquals(uuid, new DeviceUuidFactory(game.getApplicationContext()).toString());

        // The viewport string changes after onPageStarted for login.html, so the scale depends on
        // the page being loaded.
        assertTrue(bridge(page).getScaleViewport().endsWith("initial-scale=0.400000,minimum-scale=0.400000,maximum-scale=0.400000"));
        shadowOf(webView(page)).getWebViewClient().onPageStarted(webView(page), "https://fox.example/login.html", null);
        assertTrue(bridge(page).getScaleViewport().endsWith("maximum-scale=0.380952"));

        // only the payment server's own pages get the bridge; back from the pay site gets it again
        RenlatecJavascriptObject own = bridge(page);
        // Navigating to another host unregisters the bridge, and backing out restores the same
        // object.
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "https://mapi.alipay.com/gateway.do");
        assertNull(bridge(page));
        page.get().onBackPressed();
        assertSame(own, bridge(page));
        // A host that only begins with "fox.example" still counts as foreign, so the check is on
        // the whole host, not a prefix.
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "https://fox.example.pay.example/");
        assertNull(bridge(page));
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "https://fox.example/packages/pmt_method");
        assertSame(own, bridge(page));
    }

    @Test
    public void demoInitsLogsInAndFinishes() {
        // The demo activity finishes during setup, after starting the payment page for login with
        // a login_callback extra.
        ActivityController<com.renlatec.android.payment.sdk.test.MainActivity> demo =
                Robolectric.buildActivity(com.renlatec.android.payment.sdk.test.MainActivity.class).setup();
        assertTrue(demo.get().isFinishing());
        Intent login = shadowOf(demo.get()).getNextStartedActivity();
        assertEquals(RenlatecPaymentActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra("login_callback"));
    }
}
