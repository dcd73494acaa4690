/*
 * Checks the game activity's start-up and its back-key exit. After setup the surface view is first
 * in the content frame and focused, and video, billing and analytics are set up; one back press
 * shows a toast, a second finishes the activity and calls exit.
 */
package com.elrilin.hzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import mm.billing.SMSBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class TouchloveTest {

    @Test
    public void startShowsGameViewAndSetsUpServices() {
        // told is cleared so the list holds only the calls made during this start.
        MobclickAgent.told.clear();
        touchlove game = Robolectric.buildActivity(touchlove.class).setup().get();

        ViewGroup content = game.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) content.getChildAt(0);
        assertSame(game.getSurfaceView(), frame.getChildAt(0));
        assertTrue(game.getSurfaceView().hasFocus());
        assertSame(game, VideoView.getInstance().getContext());
        assertSame(game, ReflectionHelpers.getField(VideoView.getInstance(), "videoViewListener"));
        assertEquals("YOUR_MM_APP_ID", SMSBilling.getInstance().appId);
        // Analytics hears the online-config update first, then onResume, both for the game
        // activity.
        assertEquals("[updateOnlineConfig:touchlove, onResume:touchlove]", MobclickAgent.told.toString());
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishesTheGame() {
        touchlove game = Robolectric.buildActivity(touchlove.class).setup().get();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回键退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());

        // The second press ends the process: the exit is refused, so the test's JVM goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing turns System.exit(0) into a SecurityException the test can catch and
                // read the status from.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Cleared in finally so later tests run without this manager even if an assertion
            // fails.
            System.setSecurityManager(null);
        }
        // The activity is finishing even though the exit call was stopped.
        assertTrue(game.isFinishing());
    }
}
