package example;

import android.app.Application;
import android.os.Bundle;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.api.Zalrelor;
import com.zalrelor.uac.android.api.auth.OAuth2;
import com.zalrelor.uac.android.api.score.ScoreInfo;
import com.zalrelor.uac.android.api.user.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.UacServers;
import support.AccountPage;
import support.Wait;

/**
 * The user-account SDK as an app uses it, against the stand-in servers: create the instance, log
 * in through the login page, then read the user's info and total score. Run on demand (README).
 */
@RunWith(RobolectricTestRunner.class)
public class UacExample {
    private volatile boolean done;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UacServers servers = new UacServers().serve();
        UacServers.User lin = servers.addUser("13800000000", "secret1", "Lin", 120, 20);

        Zalrelor uac = Zalrelor.createInstance(app, "app1", "key1");
        uac.login(app, "basic", new OAuth2.OnAuthListener() {
            public void onDone(Object result) {
                System.out.println("logged in: " + result);
                done = true;
            }

            public void onError(ErrInfo error) {
                System.out.println("login failed: " + error.getError());
            }

            public void onCancel() {
                System.out.println("login cancelled");
            }
        });
        // The user logs in on the account site's page, which calls back with a token.
        AccountPage.callsBack(AccountPage.opened(app, "https://passport.coolyun.com/wap/login"),
                AccountPage.tokenQuery(servers.grant("app1", lin, 3600000)));
        Wait.until(() -> done);

        done = false;
        uac.createUserInfo().getBasicUserInfo(new UserInfo.OnUserInfoListener() {
            public void onResult(Bundle info) {
                System.out.println("nickname: " + info.getString(UserInfo.UserParams.KEY_NICKNAME));
                done = true;
            }

            public void onError(ErrInfo err) {
                System.out.println("user info failed: " + err.getError());
            }
        });
        Wait.until(() -> done);

        done = false;
        uac.createScoreInfo().getTotalScore(new ScoreInfo.OnTotalScoreListener() {
            public void onResult(int totalScore) {
                System.out.println("total score: " + totalScore);
                done = true;
            }

            public void onError(ErrInfo error) {
                System.out.println("score failed: " + error.getError());
            }
        });
        Wait.until(() -> done);
    }
}
