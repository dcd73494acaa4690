package com.elrilin.comm;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.IOException;

/**
 * Surface view that plays one asset or URI through a single MediaPlayer. It is centred in the
 * decor view, and status is reported through VideoViewListener.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback, OnPreparedListener, OnErrorListener, OnInfoListener,
		OnCompletionListener, OnVideoSizeChangedListener {
	private final static String	TAG					= "VideoView";

	MediaPlayer					mPlayer;
	/**
	 * The last constructed view; the static helpers act on it. Calling them before init or
	 * construction fails with a null reference.
	 */
	private static  VideoView	instance;
	private AssetFileDescriptor	fd;
	private Uri					resUri;
	private boolean				surfaceCreated;
	private VideoViewListener	videoViewListener	= null;
	private Activity			gameActivity;
	ViewGroup					viewGroup;
	private boolean				isAddToGroup		= false;
	private boolean				isSurfaceSizeSet	= false;
	private int					videoWidth			= 0;
	private int					videoHeight			= 0;
	private int					videoOffX			= 0;
	private int					videoOffY			= 0;
	private boolean				isAddBg				= false;
	private int					bgID				= 0;
	private int					isLoop				= 0;

	public interface VideoViewListener {
		// status 0: onPrepared, 1: onCompletion, 2: stop
		void onVideoStatus(int status);

		void onVideoSurfaceCreated();
	}

	public static void init(Activity activity){
		instance = new VideoView(activity);
	}
	public static void removeViewS(){
	}
	public static void playVideoS(String name, int loop)
	{
	   instance.playVideo(name,loop);
	}

	public static void playVideoSExt(String name, int loop)
	{
	   instance.playVideoExt(name,loop);
	}
	public static void stopVideoS()
	{
		instance.stop();
	}

	public static VideoView getInstance()
	{
		return  instance;
	}
	public VideoView(Activity context) {
		super(context);
		// Constructing any VideoView replaces the shared instance.
		instance = this;
		gameActivity = context;
		viewGroup = (ViewGroup) gameActivity.getWindow().getDecorView();
		mPlayer = new MediaPlayer();
		mPlayer.setScreenOnWhilePlaying(true);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// PUSH_BUFFERS is needed on older platforms for MediaPlayer to render into the surface.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	private void logContentView(View parent, String blank) {
		Log.i(TAG, blank + parent.getClass().getName());
		if (parent instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) parent;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				logContentView(child, blank + " ");
			}
		}
	}

	/**
	 * Guarded by isAddToGroup, so repeated calls from surfaceCreated and the play helpers add the
	 * view only once.
	 */
	public void addToViewGroup() {
		if (!isAddToGroup) {
			Log.i(TAG, "addToViewGroup");
			if (!isAddBg) {
				// An empty layout is added to the decor view once, before the video surface.
				View view = new LinearLayout(gameActivity);
				viewGroup.addView(view);
				isAddBg = true;
			}
			viewGroup.addView(instance);


			{
				// Keeps the surface beneath the window instead of on top of it.
				setZOrderMediaOverlay(false);
				setZOrderOnTop(false);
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

			isAddToGroup = false;
		} else {
			Log.i(TAG, "removeFromViewGroup no need");
		}
	}

	public VideoView setStatusListener(VideoViewListener videoViewListener) {

		this.videoViewListener = videoViewListener;

		return this;
	}

	public void setVideo(Uri resUri, int loop) {

		dispose();
		this.resUri = resUri;

		// reset() returns the player to the idle state, which setDataSource requires. A failure
		// ends the video as a completion would.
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

	public void setVideo(AssetFileDescriptor fd, int loop) {

		// Closes the descriptor of an earlier video first.
		dispose();
		this.fd = fd;

		mPlayer.reset();
		try {
			mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

			mPlayer.setLooping(loop != 0);

			mPlayer.prepareAsync();

		} catch (Exception e) {
			e.printStackTrace();
			onCompletion(mPlayer);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "***surfaceChanged: " + width + "," + height);
		// Keeps the computed video rectangle whenever the surface size changes. Before onPrepared
		// sets the size, this lays out a zero-size rectangle.
		layout(videoOffX, videoOffY, videoOffX + videoWidth, videoOffY + videoHeight);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		addToViewGroup();

		surfaceCreated = true;

		mPlayer.setDisplay(holder);
		if (videoViewListener != null) {
			videoViewListener.onVideoSurfaceCreated();
		}

		 logContentView(gameActivity.getWindow().getDecorView(),"");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		surfaceCreated = false;

		// The player is stopped and reset when the surface goes away, so a new source has to be
		// set to play again. A video cut off while playing is reported as stopped (2).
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
	public void onPrepared(MediaPlayer player) {
		Log.i(TAG, "onPrepared");
		if (videoViewListener != null) {
			videoViewListener.onVideoStatus(0);
		}

		// Size and offset are computed once, on the first prepare; later videos reuse them.
		if (!isSurfaceSizeSet) {
			int wWidth = gameActivity.getWindowManager().getDefaultDisplay().getWidth();
			int wHeight = gameActivity.getWindowManager().getDefaultDisplay().getHeight();

			Log.i(TAG, "size: " + wWidth + ", " + wHeight);

			int vWidth = mPlayer.getVideoWidth();
			int vHeight = mPlayer.getVideoHeight();

			Log.i(TAG, "size: " + vWidth + ", " + vHeight);

			// The larger ratio becomes the scale, so the video fits the window while keeping its
			// aspect ratio. Example: a 640x480 video in a 1920x1080 window gives ratios 0.333 and
			// 0.444. It is scaled to 1440x1080 at offset (240, 0).
			float wRatio = (float) vWidth / (float) wWidth;
			float hRatio = (float) vHeight / (float) wHeight;

			Log.i(TAG, "ratio: " + wRatio + ", " + hRatio);

			float ratio = wRatio;
			if (hRatio > wRatio) {
				ratio = hRatio;
			}

			Log.i(TAG, "ratio: " + ratio);

			// Fit the video inside the window, keeping its aspect ratio
			vWidth = (int) Math.ceil((float) vWidth / ratio);
			vHeight = (int) Math.ceil((float) vHeight / ratio);

			Log.i(TAG, "size: " + vWidth + ", " + vHeight);

			videoWidth = vWidth;
			videoHeight = vHeight;

			// getLayoutParams is set only once the view has been added to a parent.
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.width = vWidth;
			lp.height = vHeight;
			setLayoutParams(lp);

			int halfX = (wWidth - vWidth) / 2;
			int halfY = (wHeight - vHeight) / 2;

			Log.i(TAG, "size: " + halfX + ", " + halfY);

			videoOffX = halfX;
			videoOffY = halfY;

			isSurfaceSizeSet = true;
		}
		 layout(videoOffX, videoOffY, videoOffX + videoWidth, videoOffY + videoHeight);
		mPlayer.start();

		Log.i(TAG, "video started!");
	}

	/**
	 * Clears the source, closes any asset descriptor, and drops the URI reference.
	 */
	private void dispose() {
		mPlayer.reset();
		resUri = null;
		if (fd != null) {
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fd = null;
		}
	}

	public native void videoCallback(int status);

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "onCompletion");

		// The completion status (1) is reported only after the player has been released and the
		// view has left the window.
		mPlayer.stop();
		dispose();
		toBackground();

		if (videoViewListener != null) {
			videoViewListener.onVideoStatus(1);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onInfo");
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError");
		mPlayer.stop();
		// Returning false leaves the error unhandled, so the player calls onCompletion for it.
		return false;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.i(TAG, "onVideoSizeChanged: " + width + "," + height);
	}

	public void stop() {
		Log.i(TAG, "stop");

		// The player is stopped only if it is playing; dispose also cancels a pending prepare. The
		// view leaves the window and status 2 is sent either way.
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		dispose();
		toBackground();
		if (videoViewListener != null) {
			videoViewListener.onVideoStatus(2);
		}
	}

	public void toBackground() {
		{
			removeFromViewGroup();
		}

	}

	/**
	 * Work is posted to the UI thread because it touches the player and the view tree. The name is
	 * an asset path. The view is added first; if opening the asset fails, the video ends at once.
	 */
	public void playVideo(final String name, final int loop) {
		Runnable videorunable = new Runnable() {

			@Override
			public void run() {
				Log.i("", "name=" + name);
				addToViewGroup();
				try {
					isLoop = loop;
					AssetFileDescriptor afd = gameActivity.getAssets().openFd(name);
					setVideo(afd, loop);
				} catch (IOException e) {
					e.printStackTrace();
					onCompletion(mPlayer);
				}
			}
		};

		gameActivity.runOnUiThread(videorunable);
	}

	/**
	 * Same as playVideo, but the name is parsed as a URI.
	 */
	public void playVideoExt(final String name, final int loop) {
		Runnable videorunable = new Runnable() {

			@Override
			public void run() {
				isLoop = loop;
				Log.i("", "name=" + name);
				addToViewGroup();
				try {
					Uri uri = Uri.parse(name);
					setVideo(uri, loop);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		gameActivity.runOnUiThread(videorunable);
	}
}
