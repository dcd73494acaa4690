/*
 * Plays a video full-screen on a SurfaceView laid over the activity's decor view, reached through
 * static wrappers on one shared instance. A play request runs on the UI thread, adds the view,
 * opens an asset or URI and starts an async prepare. surfaceCreated binds the player to the
 * surface, and onPrepared scales the video to cover the screen, centres it and starts it.
 * Completion, the skip button, stop, or loss of the surface reset the player, close any held asset
 * descriptor, detach the view and report a status to the listener.
 */
package com.elrilin.hzj;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener {

    public static VideoView getInstance(){ return instance;}
    /**
     * init must run before playVideoS, playVideoSExt or stopVideoS, since they dereference
     * instance; the constructor itself stores into instance too, so the latest view built wins.
     */
    public static void init(Activity activity)
    {
        instance = new VideoView(activity);
    }
    public static void removeViewS(){}
    public static void playVideoS(String videopath,int loop) {
        instance.playVideo(videopath,loop);
    }
    public static void playVideoSExt(String videopath,int loop) {
        instance.playVideoExt(videopath,loop);
    }
    public static void stopVideoS() {
        instance.stop();
    }

    private static VideoView instance = null;
    private static final String TAG = "VideoView";

    private Activity gameActivity = null;
    private VideoViewListener videoViewListener = null;
    /**
     * Tracks membership in viewGroup so that adding and removing each happen once per showing.
     */
    private boolean isAddToGroup = false;
    /**
     * Set by the first onPrepared; later videos reuse that size and offset without recomputing
     * them, whatever their own dimensions.
     */
    private boolean isSurfaceSizeSet = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Offsets of the scaled video from the screen's top-left; they are zero or negative because
     * the scaled video is never smaller than the screen, so overflow is cropped evenly.
     */
    private int videoOffX = 0;
    private int videoOffY = 0;
    /**
     * Count of play requests; the skip button is inflated only once this exceeds 1, i.e. from the
     * second request on.
     */
    private int times = 0;
    ViewGroup viewGroup;
    /**
     * Descriptor of the current asset video, held until dispose closes it.
     */
    private AssetFileDescriptor fd;
    MediaPlayer mPlayer;

    public VideoView(Activity activity) {
        super(activity);

        instance = this;
        gameActivity = activity;
        // The decor view is the window's root, so the video view sits over all the activity's
        // content.
        viewGroup = (ViewGroup)gameActivity.getWindow().getDecorView();
        mPlayer = new MediaPlayer();
        mPlayer.setScreenOnWhilePlaying(true);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);

        SurfaceHolder holder = this.getHolder();
        // Surface callbacks come back to this view; the player gets its display only in
        // surfaceCreated.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Logs the view tree depth-first with one more space per level, e.g. the decor view at "" and
     * its children at " ".
     */
    private void logContentView(View view, String offset) {
        Log.i(TAG, offset + view.getClass().getName());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                logContentView(group.getChildAt(i), offset + " ");
            }
        }
    }

    /**
     * surfaceCreated calls this too, after the view was already added, and that call only logs.
     */
    public void addToViewGroup() {
        if (!isAddToGroup) {
            Log.i(TAG, "addToViewGroup");
            viewGroup.addView(instance);
            // Orders this surface above the GL surface view sharing the window.
            setZOrderMediaOverlay(true);
            // From the second play on, a fresh skip layout is inflated into the decor view each
            // time the video view is added.
            if(times>1)
            {
                LayoutInflater mInflater =(LayoutInflater) gameActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                layout =  mInflater.inflate(R.layout.videomp4, null);
                viewGroup.addView(layout);
                Button skipbtn = layout.findViewById(R.id.skipbutton);
                skipbtn.setOnClickListener(listener);
                // The cast holds only while the button's parent in the skip layout is a
                // LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) skipbtn.getLayoutParams();

                int width = gameActivity.getWindowManager().getDefaultDisplay().getWidth();
                int height = gameActivity.getWindowManager().getDefaultDisplay().getHeight();

                System.out.println("width: " + width + "height: " + height);
                // Places the button 82 px left of the right edge at five sixths of the height; a
                // 1280x720 display gives left margin 1198 and top 600.
                params.setMargins(width-82, height*5/6, 0, 0);
                skipbtn.setLayoutParams(params);
            }
            isAddToGroup = true;
        } else {
            Log.i(TAG, "addToViewGroup no need");
        }
    }

    public void removeFromViewGroup() {
        if (isAddToGroup) {
            Log.i(TAG, "removeFromViewGroup");
            viewGroup.removeView(instance);
            // layout stays null until the first skip layout is inflated, so a first play removes
            // only the video view.
            if(layout!=null)
                viewGroup.removeView(layout);

            isAddToGroup = false;
        } else {
            Log.i(TAG, "removeFromViewGroup no need");
        }
    }
    private View layout;
    /**
     * Only the skip button is wired here; a click cancels playback through stop.
     */
    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Button btn = (Button)arg0;
            System.out.println("Android listener");
            switch (btn.getId()) {
                case R.id.skipbutton:
                    System.out.println("Android listener->skipbutton");
                    VideoView.this.stop();
                    break;

            }
        }
    };
    /**
     * Status 0 comes from onPrepared, 1 from onCompletion (also used for sources that fail to
     * open), and 2 from stop or from losing the surface while playing.
     */
    public interface VideoViewListener {
        public void onVideoStatus(int stats); // 0 : playing 1: complete 2: canceled

        public void onVideoSurfaceCreated();
    }

    public VideoView setStatusListener(VideoViewListener l) {
        videoViewListener = l;
        return this;
    }

    public void setVideo(Uri resUri,int loop) {
        // reset is needed before setDataSource; a player left in any other state rejects a new
        // source. A source that fails ends the video as a completion would.
        dispose();
        mPlayer.reset();
        try {
            mPlayer.setDataSource(gameActivity, resUri);
            mPlayer.setLooping(loop != 0);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            onCompletion(mPlayer);
        }
    }

    public void setVideo(AssetFileDescriptor res,int loop) {
        // The descriptor is kept so dispose can close it once playback ends; an earlier one is
        // closed first.
        dispose();
        fd = res;
        mPlayer.reset();
        try {
            mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength());
            mPlayer.setLooping(loop != 0);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            onCompletion(mPlayer);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format,
                               int width, int height) {
        Log.i(TAG, "***surfaceChanged: " + width + "," + height);

        // Re-applies the rect computed in onPrepared; before any prepare all four values are 0,
        // giving an empty frame.
        this.layout(videoOffX, videoOffY, videoOffX + videoWidth, videoOffY
                + videoHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        addToViewGroup();

        // Binds the player to the new surface; each time the surface is recreated it is bound
        // again.
        mPlayer.setDisplay(holder);
        if (videoViewListener != null) {
            videoViewListener.onVideoSurfaceCreated();
        }

        logContentView(gameActivity.getWindow().getDecorView(), "");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.i(TAG, "surfaceDestroyed");
        // Once the surface is gone the player cannot render, so playback is stopped and the player
        // reset; a video cut off while playing is reported as cancelled.
        if (mPlayer != null) {
            boolean playing = mPlayer.isPlaying();
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.setDisplay(null);
            dispose();
            if (playing && videoViewListener != null) {
                videoViewListener.onVideoStatus(2);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.i(TAG, "onPrepared");

        if (videoViewListener != null) {
            videoViewListener.onVideoStatus(0);
        }

        if (!isSurfaceSizeSet) {

            int wWidth = gameActivity.getWindowManager().getDefaultDisplay()
                    .getWidth();
            int wHeight = gameActivity.getWindowManager().getDefaultDisplay()
                    .getHeight();
            Log.i(TAG, "size: " + wWidth + ", " + wHeight);
            int vWidth = mPlayer.getVideoWidth();
            int vHeight = mPlayer.getVideoHeight();
            Log.i(TAG, "size: " + vWidth + ", " + vHeight);

            // Example: a 1920x1080 video on a 1280x800 screen gives wRatio 1.5 and hRatio 1.35, so
            // dividing by 1.35 yields 1423x800 after ceil, and the offsets become (1280-1423)/2 =
            // -71 and 0, cropping the sides.
            float wRatio = (float) vWidth / wWidth;
            float hRatio = (float) vHeight / wHeight;

            Log.i(TAG, "ratio: " + wRatio + ", " + hRatio);
            // the smaller ratio scales the video to fill the screen
            float ratio = hRatio < wRatio ? hRatio : wRatio;
            Log.i(TAG, "ratio: " + ratio);
            vWidth = (int) Math.ceil((float) vWidth / ratio);
            vHeight = (int) Math.ceil((float) vHeight / ratio);
            Log.i(TAG, "size: " + vWidth + ", " + vHeight);

            videoWidth = vWidth;
            videoHeight = vHeight;
            // Relies on the view already being in viewGroup, which playVideo and playVideoExt
            // ensure before setting a video.
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            lp.width = vWidth;
            lp.height = vHeight;
            this.setLayoutParams(lp);

            int halfX = (wWidth - vWidth) / 2;
            int halfY = (wHeight - vHeight) / 2;

            Log.i(TAG, "size: " + halfX + ", " + halfY);
            videoOffX = halfX;
            videoOffY = halfY;

            isSurfaceSizeSet = true;
        }

        // Positions the view on every prepare, including later videos that skip the sizing step
        // above.
        this.layout(videoOffX, videoOffY, videoOffX + videoWidth, videoOffY
                + videoHeight);

        mPlayer.start();
        Log.i(TAG, "video started!");
    }

    /**
     * Resets the player, which also drops a pending prepare, then closes and clears the held asset
     * descriptor, logging a failed close. It runs before each new source and at each end of
     * playback.
     */
    private void dispose(){
        mPlayer.reset();
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fd = null;
        }

    }
    @Override
    public void onCompletion(MediaPlayer arg0) {
        Log.i(TAG, "onCompletion");
        mPlayer.stop();
        dispose();
        // Detaches the view, so the next play has to add it again.
        toBackground();
        if (videoViewListener != null) {
            videoViewListener.onVideoStatus(1);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
        // Every info event is only logged and reported as handled.
        Log.e(TAG, "onInfo");
        return true;
    }

    @Override
    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        Log.e(TAG, "onError");
        // Returning false leaves the error unhandled, so the player calls onCompletion afterwards.
        mPlayer.stop();
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer arg0, int arg1, int arg2) {
        Log.i(TAG, "onVideoSizeChanged: " + arg1 + "," + arg2);
    }

    public void stop() {
        Log.i(TAG, "stop");

        // stop runs only while playing; dispose also cancels a pending prepare. The view is removed
        // and status 2 reported either way.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        dispose();

        toBackground();

        if (videoViewListener != null) {
            videoViewListener.onVideoStatus(2);
        }
    }

    /**
     * Only detaches the view; removing it takes away its surface, and surfaceDestroyed then stops
     * and resets the player.
     */
    public void toBackground() {
        removeFromViewGroup();
    }

    public void playVideo( final String name,final int loop) {
        // View changes must happen on the UI thread, so the work is posted there and the caller
        // returns at once.
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                times++;
                Log.i("","name="+name);
                // The view is added first; a video that can't be opened or set takes it off again.
                addToViewGroup();
                try {

                    // name is a path inside the app's assets; openFd throws for a missing or
                    // compressed asset, and the catch turns that into a completion.
                    AssetFileDescriptor afd = gameActivity.getAssets().openFd(name);
                    setVideo(afd,loop);
                } catch (IOException e) {
                    e.printStackTrace();
                    onCompletion(mPlayer);
                }
            }});

    }
    public void playVideoExt( final String path,final int loop) {
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                times++;
                Log.i("","name="+path);
                addToViewGroup();
                try {

                    // path is parsed as a URI and passed to setVideo, whose own catch reports a
                    // source that fails to open as a completion.
                    Uri uri = Uri.parse(path);
                    setVideo(uri,loop);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }});

    }
}
