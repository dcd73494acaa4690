package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalrelor.uac.android.api.Zalrelor;
import com.zalrelor.uac.android.api.comm.AssistActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standins.UacServers;

/** Plays the account site's pages that the user-account SDK opens in AssistActivity. */
public final class AccountPage {

    /** The page the SDK opened, checked against the start of the url it loaded. */
    public static ActivityController<AssistActivity> opened(Application app, String loaded) {
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<AssistActivity> page = Robolectric.buildActivity(AssistActivity.class, intent).setup();
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(loaded));
        return page;
    }

    public static WebView webView(ActivityController<AssistActivity> page) {
        ViewGroup frame = (ViewGroup) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
    }

    /** The page loads its callback url, as the account site sends it back. */
    public static void callsBack(ActivityController<AssistActivity> page, String query) {
        WebView web = webView(page);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "auth://auth.coolyun.com?" + query);
        assertTrue(page.get().isFinishing());
    }

    public static String tokenQuery(UacServers.Grant grant) {
        return "openid=" + grant.openId + "&access_token=" + grant.accessToken + "&refresh_token=" + grant.refreshToken
                + "&expires_in=" + grant.expiresIn;
    }

    /** Logs the user in through the login page, with a token that lives expiresIn milliseconds. */
    public static void login(Zalrelor uac, Application app, UacServers servers, UacServers.User user, long expiresIn, Outcomes outcomes) {
        uac.login(app, "basic", outcomes);
        String appId = uac.getToken().getAppId();
        callsBack(opened(app, "https://passport.coolyun.com/wap/login?response_type=token&appid=" + appId),
                tokenQuery(servers.grant(appId, user, expiresIn)));
        assertEquals("done", outcomes.next());
    }
}
