/*
 * Tests the Zalrelor account API against local account servers. The flows covered are page login,
 * token validation and refresh, auth codes, logout, the user-info page, token-carrying API
 * requests, UserInfo and ScoreInfo, and CoolRequest2 calls by uid and sid. Each test clears the
 * static instance map, starts the servers, registers app1 and one user, and creates the app1
 * instance. AccountPage finds the opened web page and feeds it callback query strings. Outcomes
 * records listener results as lines such as "done", "error 2013" or "cancel", and keeps the last
 * bundle.
 */
package com.zalrelor.uac.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.zalrelor.uac.android.api.auth.OAuth2Future;
import com.zalrelor.uac.android.api.comm.AssistActivity;
import com.zalrelor.uac.android.api.score.ScoreInfo;
import com.zalrelor.uac.android.api.user.UserInfo;
import com.zalrelor.uac.android.api.ws.RequestBuilder;
import com.zalrelor.uac.android.common.util.ZipUtils;

import java.util.Base64;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standins.Hosts;
import standins.UacServers;
import support.AccountPage;
import support.Outcomes;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class ZalrelorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Outcomes outcomes = new Outcomes();
    private UacServers servers;
    private UacServers.User user;
    private Zalrelor uac;

    @Before
    public void startApp() throws Exception {
        ReflectionHelpers.setStaticField(Zalrelor.class, "coolclouds", new HashMap<String, Zalrelor>());
        servers = new UacServers().serve();
        servers.addApp("app1", "key1", 50);
        // The user's nickname is Lin with 120 total score and 20 exchanged, so the detail result
        // below is 120/20/100 (100 = 120 - 20 left to exchange).
        user = servers.addUser("13800000000", "secret1", "Lin", 120, 20);
        uac = Zalrelor.createInstance(app, "app1", "key1");
    }

    /**
     * expiresIn is in milliseconds; 1 makes the token expire almost at once.
     */
    private void loginThroughPage(long expiresIn) {
        AccountPage.login(uac, app, servers, user, expiresIn, outcomes);
    }

    /** Logs in through the page, which hands on a token that was granted to another app. */
    private void loginWithATokenOfApp2() {
        uac.login(app, "basic", outcomes);
        AccountPage.callsBack(AccountPage.opened(app, "https://passport.coolyun.com/wap/login"),
                AccountPage.tokenQuery(servers.grant("app2", user, 3600000)));
        assertEquals("done", outcomes.next());
    }

    @Test
    public void oneInstanceForEachAppId() throws Exception {
        // A second createInstance for the same appId returns the existing instance and ignores the
        // new key; a new appId gets its own instance.
        assertSame(uac, Zalrelor.createInstance(app, "app1", "other"));
        assertSame(uac, Zalrelor.getInstance("app1"));
        assertSame(uac, Zalrelor.getInstance());
        assertNull(Zalrelor.getInstance("app2"));
        assertNotEquals(uac, Zalrelor.createInstance(app, "app2", "key2"));
    }

    @Test
    public void loginThroughThePageThenByTheValidToken() {
        loginThroughPage(3600000);
        Bundle token = outcomes.bundle();
        assertEquals(user.openId, token.getString("openId"));
        assertEquals("wap", token.getString("loginType"));
        assertTrue(uac.getToken().isTokenValid());

        // With a valid token, login opens no page and the last server command is ValidateToken.
        uac.login(app, "basic", outcomes);
        assertEquals("done", outcomes.next());
        assertEquals(token.getString("accessToken"), outcomes.bundle().getString("accessToken"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("ValidateToken", servers.commands.get(servers.commands.size() - 1).get("Cmd"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndARefusedOneLogsInAgain() throws Exception {
        loginThroughPage(1);
        // Sleeping past the 1 ms lifetime makes the next login refresh the token instead of
        // validating it.
        Thread.sleep(5);
        String expired = uac.getToken().getAccessToken();
        uac.login(app, "basic", outcomes);
        assertEquals("done", outcomes.next());
        assertNotEquals(expired, outcomes.bundle().getString("accessToken"));
        assertTrue(uac.getToken().isTokenValid());

        // Once the server revokes the user, login falls back to the page; usercancel, errorcode
        // and rtncode answers map to cancel and to those error numbers.
        servers.revoke(user);
        uac.login(app, "basic", outcomes);
        ActivityController<AssistActivity> page = AccountPage.opened(app, "https://passport.coolyun.com/wap/login");
        AccountPage.callsBack(page, "usercancel=1");
        assertEquals("cancel", outcomes.next());

        uac.login(app, "basic", outcomes);
        AccountPage.callsBack(AccountPage.opened(app, "https://passport.coolyun.com/wap/login"), "errorcode=1103");
        assertEquals("error 1103", outcomes.next());
        uac.login(app, "basic", outcomes);
        AccountPage.callsBack(AccountPage.opened(app, "https://passport.coolyun.com/wap/login"), "rtncode=2016");
        assertEquals("error 2016", outcomes.next());
    }

    @Test
    public void authCodeFromThePage() {
        uac.getAuthCode(app, "basic", null, outcomes);
        AccountPage.callsBack(AccountPage.opened(app, "https://passport.coolyun.com/wap/login?response_type=code&appid=app1"), "code=c0de&x=1");
        assertEquals("done c0de", outcomes.next());
        uac.getAuthCode(app, "basic", null, outcomes);
        // With both authcode and code present, the code parameter is what gets reported.
        AccountPage.callsBack(AccountPage.opened(app, "https://passport.coolyun.com/wap/login?response_type=code&appid=app1"), "authcode=a1&code=c0de");
        assertEquals("done c0de", outcomes.next());
    }

    @Test
    public void refreshTokenThenLogout() throws Exception {
        loginThroughPage(3600000);
        String first = uac.getToken().getAccessToken();
        uac.refreshToken(app, outcomes);
        assertEquals("done", outcomes.next());
        assertNotEquals(first, uac.getToken().getAccessToken());
        assertTrue(uac.getToken().isTokenValid());

        // an answer without its expiry fails the refresh: the listener and the future both end
        final byte[] noExpiry = Base64.getEncoder().encode(ZipUtils.gz(
                "<Response><RtnCode>0</RtnCode><AccessToken>a2</AccessToken></Response>".getBytes("UTF-8")));
        Hosts.serve("usermgr.example", exchange -> {
            exchange.sendResponseHeaders(200, noExpiry.length);
            exchange.getResponseBody().write(noExpiry);
            exchange.close();
        });
        OAuth2Future<Bundle> failed = uac.refreshToken(app, outcomes);
        // The refresh without an expiry fails with -1, and the returned future is done as well.
        assertEquals("error -1", outcomes.next());
        assertTrue(failed.isDone());

        uac.logout(app, outcomes);
        assertEquals("done 0", outcomes.next());
        // Logout clears the user but keeps the app id on the token.
        assertFalse(uac.getToken().hasUser());
        assertEquals("app1", uac.getToken().getAppId());
    }

    @Test
    public void userInfoPage() {
        loginThroughPage(3600000);
        OAuth2Future<Integer> shown = uac.showUserInfo(app);
        ActivityController<AssistActivity> page = AccountPage.opened(app, "https://passport.coolyun.com/wap/show_user_info?appid=app1&openid=" + user.openId);
        // The page loads with the current access token in its URL; rtncode=0 completes the future
        // with 0.
        assertTrue(shadowOf(AccountPage.webView(page)).getLastLoadedUrl().contains("access_token=" + uac.getToken().getAccessToken()));
        AccountPage.callsBack(page, "rtncode=0");
        Wait.until(shown::isDone);
        assertEquals(Integer.valueOf(0), shown.getResult());
    }

    @Test
    public void apiRequestsCarryTheToken() {
        Bundle input = new Bundle();
        input.putString("game", "touchlove");
        // request returns 0 even when the listener then gets 2013 for missing login.
        assertEquals(0, uac.request("GET", "/user/info", input, outcomes));
        assertEquals("error 2013", outcomes.next());
        loginWithATokenOfApp2();
        uac.request("GET", "/user/info", input, outcomes);
        assertEquals("error 2013", outcomes.next());

        loginThroughPage(3600000);
        assertEquals(0, uac.request("GET", "/user/info", input, outcomes));
        assertEquals("done", outcomes.next());
        assertEquals("Lin", outcomes.bundle().getString("nickname"));
        assertEquals("/user/info", outcomes.bundle().getString("path"));
        assertEquals("touchlove", outcomes.bundle().getString("game"));

        assertEquals(0, uac.requestAsync("POST", "score/add", input, outcomes));
        assertEquals("done", outcomes.next());
        // A path without a leading slash gets one: "score/add" reaches the server as "/score/add".
        assertEquals("/score/add", outcomes.bundle().getString("path"));
        assertEquals("touchlove", outcomes.bundle().getString("game"));

        uac.request("PUT", "/user/info", input, outcomes);
        // A PUT produces no listener result at all.
        assertTrue(outcomes.lines.isEmpty());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, both calls return 3006 directly and never reach the listener.
        assertEquals(3006, uac.request("GET", "/user/info", input, outcomes));
        assertEquals(3006, uac.requestAsync("GET", "/user/info", input, outcomes));
        assertTrue(outcomes.lines.isEmpty());
    }

    /** The listeners of UserInfo and ScoreInfo, kept as outcome lines. */
    private class Listener implements UserInfo.OnUserInfoListener, ScoreInfo.OnTotalScoreListener,
            ScoreInfo.OnDetailScoreInfoListener, ScoreInfo.OnExchangeRateListener {
        @Override
        public void onResult(Bundle info) {
            outcomes.onDone(info);
        }

        @Override
        public void onResult(int score) {
            outcomes.onDone(score);
        }

        @Override
        public void onResult(int totalScore, int exchangedScore, int exchangableScore) {
            outcomes.onDone(totalScore + "/" + exchangedScore + "/" + exchangableScore);
        }

        @Override
        public void onError(ErrInfo err) {
            outcomes.onError(err);
        }
    }

    @Test
    public void userInfoBasicAndDetail() {
        UserInfo info = uac.createUserInfo();
        info.getBasicUserInfo(new Listener());
        assertEquals("error 2013", outcomes.next());
        loginWithATokenOfApp2();
        uac.createUserInfo().getBasicUserInfo(new Listener());
        assertEquals("error 2013", outcomes.next());

        AccountPage.login(uac, app, servers, user, 3600000, outcomes);
        info.getBasicUserInfo(new Listener());
        assertEquals("done", outcomes.next());
        assertEquals("Lin", outcomes.bundle().getString(UserInfo.UserParams.KEY_NICKNAME));
        info.getDetailUserInfo(new Listener());
        assertEquals("done", outcomes.next());
        assertEquals(user.account, outcomes.bundle().getString("account"));
    }

    @Test
    public void scoresTotalDetailAndExchangeRate() {
        AccountPage.login(uac, app, servers, user, 3600000, outcomes);
        ScoreInfo scores = uac.createScoreInfo();
        scores.getTotalScore(new Listener());
        assertEquals("done 120", outcomes.next());
        // the request's log line leaves out the token that it carries
        Wait.until(() -> !ShadowLog.getLogsForTag("CoolRequest2").isEmpty());
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("CoolRequest2")) {
            assertFalse(line.msg, line.msg.contains(uac.getToken().getAccessToken()));
        }
        scores.getDetailScoreInfo(new Listener());
        assertEquals("done 120/20/100", outcomes.next());
        scores.getExchangeRate(new Listener());
        assertEquals("done 50", outcomes.next());

        servers.revoke(user);
        scores.getTotalScore(new Listener());
        // After revocation, score calls fail with 2013.
        assertEquals("error 2013", outcomes.next());
        ReflectionHelpers.setStaticField(Zalrelor.class, "coolclouds", new HashMap<String, Zalrelor>());
        Zalrelor other = Zalrelor.createInstance(app, "app2", "key2");
        AccountPage.login(other, app, servers, user, 3600000, outcomes);
        other.createScoreInfo().getExchangeRate(new Listener());
        // app2 was never added to the servers, so its exchange-rate query fails with 2008.
        assertEquals("error 2008", outcomes.next());
    }

    @Test
    public void requestsByUidAndSid() {
        // Logs in directly with account and password, without any page, to get the Uid and Sid
        // used below.
        RequestBuilder.Requester login = new RequestBuilder().buildLoginRequest(user.account, "secret1", null);
        login.execute();
        assertTrue(login.isOK());
        Bundle session = new Bundle();
        session.putString("uid", login.getString("Uid"));
        session.putString("sid", login.getString("Sid"));

        CoolRequest2 request = new CoolRequest2(app, login.getString("Uid"), login.getString("Sid"));
        request.requestbySid("GET", "/api/m/user/get_basic_user_info", session, outcomes);
        assertEquals("done", outcomes.next());
        assertEquals("Lin", outcomes.bundle().getString("nickname"));
        request.requestAsyncBySid("POST", "/api/m/score/get_total_score", session, outcomes);
        assertEquals("done", outcomes.next());
        assertEquals("120", outcomes.bundle().getString("total_score"));

        request.requestbySid("GET", "/api/m/user/none", session, outcomes);
        // An unknown API path gives 3002.
        assertEquals("error 3002", outcomes.next());

        session.putString("sid", "stale");
        request.requestbySid("GET", "/api/m/user/get_basic_user_info", session, outcomes);
        // A stale sid, a null sid or a null uid each give 2035, whether the call is sync or async.
        assertEquals("error 2035", outcomes.next());
        new CoolRequest2(app, login.getString("Uid"), null).requestbySid("GET", "/api/m/user/get_basic_user_info", session, outcomes);
        assertEquals("error 2035", outcomes.next());
        new CoolRequest2(app, null, "s").requestAsyncBySid("GET", "/api/m/user/get_basic_user_info", session, outcomes);
        assertEquals("error 2035", outcomes.next());
    }
}
