/*
 * Cocos2d-x activity that loads the native game library at class load and installs the
 * double-back-press GL view. It also creates the shared VideoView with itself as listener, brings
 * the GL view to the front once the video surface exists, and detaches the video view before
 * pausing.
 */
package com.elrilin.hzj;

import android.os.Bundle;
import android.util.Log;

import com.elrilin.comm.UMUtils;
import com.elrilin.payapi.MMsmsUtils;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class touchlove extends Cocos2dxActivity implements
        VideoView.VideoViewListener {

    private final static String TAG = "touchlove";
    private TouchLoveCocos2dxGLSurfaceView glView;
    private boolean isStoped = false;
    static {
        Log.e("APP", "before load game");
        // Runs once when the class loads, before onCreate, so native methods such as onHomeClicked
        // can bind.
        System.loadLibrary("game");
        Log.e("APP", "after load game");
    }

    protected void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "touchlove::onCreate");

        super.onCreate(savedInstanceState);

        // The video wrappers work only after this; it runs after super.onCreate, once the activity
        // window exists.
        VideoView.init(this);
        VideoView.getInstance().setStatusListener(this);

        MMsmsUtils.Init(this, "YOUR_MM_APP_ID","YOUR_MM_APP_KEY");
        UMUtils.Init(this);
    }
    @Override
    public TouchLoveCocos2dxGLSurfaceView onCreateView() {
        TouchLoveCocos2dxGLSurfaceView glSurfaceView = new TouchLoveCocos2dxGLSurfaceView(this);
        // use custom glSurfaceView
        glView = glSurfaceView;
        return glSurfaceView;
    }
public TouchLoveCocos2dxGLSurfaceView getSurfaceView() {
    return glView;
    }
    @Override
    public void onVideoStatus(int code) {
    }

    @Override
    public void onVideoSurfaceCreated() {
        glView.bringToFront();
        Log.i(TAG, "VideoSurface created!");
    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause");
        VideoView.getInstance().toBackground();
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();
        MobclickAgent.onResume(this);
    }

    native void onHomeClicked();



}
