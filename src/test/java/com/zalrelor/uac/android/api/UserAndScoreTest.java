package com.zalrelor.uac.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.zalrelor.uac.android.api.score.ScoreInfo;
import com.zalrelor.uac.android.api.user.UserInfo;
import com.zalrelor.uac.android.api.ws.RequestBuilder;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standins.UacServers;
import support.AccountPage;
import support.Outcomes;

@RunWith(RobolectricTestRunner.class)
public class UserAndScoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Outcomes outcomes = new Outcomes();
    private UacServers servers;
    private UacServers.User user;
    private Zalrelor uac;

    @Before
    public void startApp() throws Exception {
        ReflectionHelpers.setStaticField(Zalrelor.class, "coolclouds", new HashMap<String, Zalrelor>());
        servers = new UacServers().serve();
        servers.addApp("app1", 50);
        user = servers.addUser("13800000000", "secret1", "Lin", 120, 20);
        uac = Zalrelor.createInstance(app, "app1", "key1");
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
        scores.getDetailScoreInfo(new Listener());
        assertEquals("done 120/20/100", outcomes.next());
        scores.getExchangeRate(new Listener());
        assertEquals("done 50", outcomes.next());

        servers.revoke(user);
        scores.getTotalScore(new Listener());
        assertEquals("error 2013", outcomes.next());
        ReflectionHelpers.setStaticField(Zalrelor.class, "coolclouds", new HashMap<String, Zalrelor>());
        Zalrelor other = Zalrelor.createInstance(app, "app2", "key2");
        AccountPage.login(other, app, servers, user, 3600000, outcomes);
        other.createScoreInfo().getExchangeRate(new Listener());
        assertEquals("error 2008", outcomes.next());
    }

    @Test
    public void requestsByUidAndSid() {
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
        assertEquals("error 3002", outcomes.next());

        session.putString("sid", "stale");
        request.requestbySid("GET", "/api/m/user/get_basic_user_info", session, outcomes);
        assertEquals("error 2035", outcomes.next());
        new CoolRequest2(app, login.getString("Uid"), null).requestbySid("GET", "/api/m/user/get_basic_user_info", session, outcomes);
        assertEquals("error 2035", outcomes.next());
        new CoolRequest2(app, null, "s").requestAsyncBySid("GET", "/api/m/user/get_basic_user_info", session, outcomes);
        assertEquals("error 2035", outcomes.next());
    }
}
