/*
 * Drives one VideoView through four plays on a started game, checking where it is attached, its
 * size and the statuses its listener hears: a full play, one stopped by stopVideoS, one stopped
 * before starting, one losing its surface. Here 0 marks a start, 1 a natural end, 2 a stop.
 */
package com.elrilin.comm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;

import com.elrilin.hzj.touchlove;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Decoder;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    @Test
    public void videoFitsTheWindowLeavesWhenDoneAndReportsStop() {
        Decoder.cutscene();
        touchlove game = Robolectric.buildActivity(touchlove.class).setup().get();
        final List<Integer> statuses = new ArrayList<Integer>();
        VideoView.init(game);
        VideoView.getInstance().setStatusListener(new VideoView.VideoViewListener() {
            @Override
            public void onVideoStatus(int status) {
                statuses.add(status);
            }

            @Override
            public void onVideoSurfaceCreated() {
            }
        });

        VideoView.playVideoS("cutscene.mp4", 0);
        VideoView video = VideoView.getInstance();
        assertSame(game.getWindow().getDecorView(), video.getParent());
        // idle() runs the queued main-thread work, after which the layout size is set.
        shadowOf(getMainLooper()).idle();
        // 64x36 fitting a 320x470 window: scaled by its width
        assertEquals(320, video.getLayoutParams().width);
        // 320 / 64 is 5, and 36 * 5 is 180, which fits inside the 470 height.
        assertEquals(180, video.getLayoutParams().height);
        // One simulated second is enough for this clip to finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(video.getParent());

        VideoView.playVideoSExt("file:///sdcard/cutscene.mp4", 1);
        shadowOf(getMainLooper()).idle();
        assertSame(game.getWindow().getDecorView(), video.getParent());
        VideoView.stopVideoS();
        assertNull(video.getParent());
        // 0 and 1 from the first play, then 0 and 2 from the stopped one.
        assertEquals("[0, 1, 0, 2]", statuses.toString());

        // stopped while still preparing: it never starts
        VideoView.playVideoS("cutscene.mp4", 0);
        VideoView.stopVideoS();
        shadowOf(getMainLooper()).idle();
        // Stopping before the start adds only a 2, with no 0 before it.
        assertEquals("[0, 1, 0, 2, 2]", statuses.toString());
        assertNull(video.getParent());

        // the surface goes away mid-video: it reports stopped
        VideoView.playVideoS("cutscene.mp4", 1);
        shadowOf(getMainLooper()).idle();
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(video.getHolder());
        }
        // The last play adds 0 when it starts and 2 when its surface is destroyed.
        assertEquals("[0, 1, 0, 2, 2, 0, 2]", statuses.toString());
    }
}
