package com.elrilin.hzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import mm.billing.SMSBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchloveTest {

    @Test
    public void startShowsGameViewAndSetsUpServices() {
        MobclickAgent.told.clear();
        touchlove game = Robolectric.buildActivity(touchlove.class).setup().get();

        ViewGroup content = game.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) content.getChildAt(0);
        assertSame(game.getSurfaceView(), frame.getChildAt(0));
        assertTrue(game.getSurfaceView().hasFocus());
        assertSame(game, VideoView.getInstance().getContext());
        assertEquals("YOUR_MM_APP_ID", SMSBilling.getInstance().appId);
        assertEquals("[updateOnlineConfig:touchlove, onResume:touchlove]", MobclickAgent.told.toString());
    }
}
