/*
 * Tests the game package's VideoView on a started game, one listener collecting statuses per test:
 * how an asset video is sized to fill the window, when the skip button shows and what it does, how
 * failing to open, set or play ends a video, and how pausing affects it and analytics. Here 0
 * marks a start, 1 an end or failure, 2 a stop.
 */
package com.elrilin.hzj;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import support.Decoder;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    private final List<Integer> statuses = new ArrayList<Integer>();
    private ActivityController<touchlove> controller;
    private ViewGroup decor;

    @Before
    public void startGame() {
        Decoder.cutscene();
        // The controller is kept so the pause test can drive the lifecycle later.
        controller = Robolectric.buildActivity(touchlove.class).setup();
        decor = (ViewGroup) controller.get().getWindow().getDecorView();
        VideoView.getInstance().setStatusListener(new VideoView.VideoViewListener() {
            @Override
            public void onVideoStatus(int stats) {
                statuses.add(stats);
            }

            @Override
            public void onVideoSurfaceCreated() {
            }
        });
    }

    @Test
    public void assetVideoFillsTheWindowAndLeavesWhenDone() {
        VideoView.playVideoS("cutscene.mp4", 0);
        VideoView video = VideoView.getInstance();
        assertSame(decor, video.getParent());
        shadowOf(getMainLooper()).idle();
        // 64x36 filling a 320x470 window: scaled by its height, cropped at the sides
        assertEquals(836, video.getLayoutParams().width);
        assertEquals(470, video.getLayoutParams().height);
        // Status 0 is heard once the queued start work runs, before the clip ends.
        assertEquals("[0]", statuses.toString());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[0, 1]", statuses.toString());
        assertNull(video.getParent());
    }

    @Test
    public void fromTheSecondPlayTheSkipButtonStopsTheVideo() {
        VideoView.playVideoSExt("file:///sdcard/cutscene.mp4", 0);
        shadowOf(getMainLooper()).idle();
        // The first play shows no skip button.
        assertNull(decor.findViewById(R.id.skipbutton));
        // Lets the first play run out before the next one starts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        VideoView.playVideoSExt("file:///sdcard/cutscene.mp4", 1);
        shadowOf(getMainLooper()).idle();
        Button skip = decor.findViewById(R.id.skipbutton);
        // the first commit's R.java values: id/skipbutton and layout/videomp4
        assertSame(skip, decor.findViewById(0x7f060000));
        assertEquals(0x7f030000, R.layout.videomp4);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) skip.getLayoutParams();
        // 82 pixels in from the right of the 320-wide window gives 238; five sixths of 470 gives
        // 391 in integer math.
        assertEquals(320 - 82, params.leftMargin);
        assertEquals(470 * 5 / 6, params.topMargin);
        skip.performClick();
        // The click adds 2, as a stop does, and removes both the view and the button.
        assertEquals("[0, 1, 0, 2]", statuses.toString());
        assertNull(VideoView.getInstance().getParent());
        assertNull(decor.findViewById(R.id.skipbutton));
    }

    @Test
    public void aVideoThatCanNotBeOpenedSetOrPlayedEndsAndLeaves() {
        // A missing asset never attaches the view and reports 1 with no 0 first.
        VideoView.playVideoS("none.mp4", 0);
        assertNull(VideoView.getInstance().getParent());
        assertEquals("[1]", statuses.toString());

        // The shadow player throws on this source, so setting the data source fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("file:///sdcard/broken.mp4"), new IOException("unsupported"));
        VideoView.playVideoSExt("file:///sdcard/broken.mp4", 0);
        assertNull(VideoView.getInstance().getParent());
        assertEquals("[1, 1]", statuses.toString());

        VideoView.playVideoS("cutscene.mp4", 1);
        shadowOf(getMainLooper()).idle();
        // A player error after the start reports 1, like a natural end, and takes the view off.
        shadowOf(VideoView.getInstance().mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(VideoView.getInstance().getParent());
        assertEquals("[1, 1, 0, 1]", statuses.toString());
    }

    @Test
    public void pauseTakesTheVideoOffAndAnalyticsHearsPauseAndResume() {
        MobclickAgent.told.clear();
        VideoView.playVideoS("cutscene.mp4", 1);
        shadowOf(getMainLooper()).idle();
        VideoView video = VideoView.getInstance();
        assertSame(decor, video.getParent());
        controller.pause();
        assertNull(video.getParent());
        // the surface goes with the view: the cut-off video reports cancelled
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            // The callbacks are called by hand to play the surface's loss after the view is
            // detached.
            callback.surfaceDestroyed(video.getHolder());
        }
        assertEquals("[0, 2]", statuses.toString());
        controller.resume();
        // Analytics gets onPause then onResume, with nothing from the video in between.
        assertEquals("[onPause:touchlove, onResume:touchlove]", MobclickAgent.told.toString());
    }
}
