/*
 * Tests single sign-on through a companion app for the Zalrelor SDK under Robolectric. Each test
 * starts with an empty static instance map, no SSOConnMgr connection and no user signed in to
 * SSOService. installCompanion registers the companion package at a version and routes binds of
 * the START_SSO intent to SSOService's binder. Outcomes turns every listener result into a text
 * line, which the tests read in order with next().
 */
package com.zalrelor.uac.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.zalrelor.uac.android.api.auth.CoolOAuth2;
import com.zalrelor.uac.android.api.auth.OAuth2Future;
import com.zalrelor.uac.android.api.comm.SSOConnMgr;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standins.SSOService;
import support.AccountPage;
import support.Outcomes;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class SSOTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Outcomes outcomes = new Outcomes();
    private Zalrelor uac;
    private CoolOAuth2 auth;

    @Before
    public void startApp() {
        // Resetting the instance map and the connection manager keeps instances and bound
        // connections from leaking between tests.
        ReflectionHelpers.setStaticField(Zalrelor.class, "coolclouds", new HashMap<String, Zalrelor>());
        ReflectionHelpers.setStaticField(SSOConnMgr.class, "connMgr", null);
        // Passing null leaves the companion's service with no signed-in user.
        SSOService.signIn(null);
        uac = Zalrelor.createInstance(app, "app1", "key1");
        auth = new CoolOAuth2(app, "app1", "key1");
    }

    /** Installs the companion app at that version and lets its sign-in service be bound. */
    private void installCompanion(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.zalrelor.uac.android";
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Robolectric returns SSOService's binder whenever this action and package are bound.
        Intent start = new Intent("com.zalrelor.uac.START_SSO").setPackage(info.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(info.packageName, SSOService.class.getName()),
                Robolectric.setupService(SSOService.class).onBind(start));
    }

    private static Bundle signedInUser() {
        Bundle user = new Bundle();
        user.putString("username", "13800000000");
        user.putString("openId", "open1");
        user.putString("uid", "1000");
        user.putString("sid", "s1");
        user.putString("accessToken", "a1");
        user.putString("refreshToken", "r1");
        user.putLong("expireTimeMillis", 3600000);
        return user;
    }

    @Test
    public void withoutTheCompanionAppOrWithAnOldOneNobodyIsSignedInAndThereIsNoAccountOrSession() {
        // Version 0 installs nothing and version 1 installs an old companion. In both cases nobody
        // is signed in, account and session give 4002, and login opens the web login page.
        for (int version : new int[] { 0, 1 }) {
            if (version > 0) {
                installCompanion(version);
            }
            uac.isSystemLogin(app, outcomes);
            assertEquals("done false", outcomes.next());
            auth.getDefaultAccount(app, null, outcomes);
            assertEquals("error 4002", outcomes.next());
            auth.getDefaultSession(app, null, outcomes);
            assertEquals("error 4002", outcomes.next());
            uac.login(app, "basic", outcomes);
            AccountPage.opened(app, "https://passport.coolyun.com/wap/login");
        }
    }

    @Test
    public void throughTheCompanionAppWithItsSignedInUser() {
        installCompanion(2);
        // Version 2 enables SSO; with no user in the companion, login fails with 1107 rather than
        // opening a page.
        assertTrue(uac.isSSOEnabled());
        uac.isSystemLogin(app, outcomes);
        assertEquals("done false", outcomes.next());
        uac.login(app, "basic", outcomes);
        assertEquals("error 1107", outcomes.next());

        SSOService.signIn(signedInUser());
        uac.isSystemLogin(app, outcomes);
        assertEquals("done true", outcomes.next());
        auth.getDefaultAccount(app, null, outcomes);
        // Once the companion has a user, the account and session come back as JSON built from its
        // bundle fields.
        assertEquals("done {\"openId\":\"open1\",\"account\":\"13800000000\"}", outcomes.next());
        auth.getDefaultSession(app, null, outcomes);
        assertEquals("done {\"uid\":\"1000\",\"sid\":\"s1\"}", outcomes.next());

        uac.login(app, "basic", outcomes);
        assertEquals("done", outcomes.next());
        // Login through the companion reports loginType "wap" and adopts the companion's access
        // token "a1".
        assertEquals("wap", outcomes.bundle().getString("loginType"));
        assertEquals("a1", uac.getToken().getAccessToken());
        assertTrue(uac.getToken().isTokenValid());

        uac.getAuthCode(app, "basic", null, outcomes);
        String code = outcomes.next();
        assertEquals("done " + SSOService.authCode, code);
        OAuth2Future<Integer> shown = uac.showUserInfo(app);
        Wait.until(shown::isDone);
        assertEquals(Integer.valueOf(0), shown.getResult());
        // The user-info call completes with 0 and starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aServiceThatCannotBeBoundGives4003() {
        installCompanion(2);
        // A bind that throws SecurityException turns into error 4003.
        shadowOf(app).setThrowInBindService(new SecurityException("not allowed"));
        uac.isSystemLogin(app, outcomes);
        assertEquals("error 4003", outcomes.next());
    }
}
