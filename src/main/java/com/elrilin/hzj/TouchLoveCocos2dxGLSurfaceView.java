/*
 * Cocos2d-x GL view where the back key needs two presses within two seconds to leave the game. The
 * first press shows a toast and stamps temptime, a second press inside that window finishes the
 * hosting activity and exits the process, and other keys go to the base view.
 */
package com.elrilin.hzj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class TouchLoveCocos2dxGLSurfaceView extends Cocos2dxGLSurfaceView {

    private long temptime = 0;
    /**
     * Must be a Cocos2dxActivity, since the exit path casts it to one.
     */
    private Context context;

    public TouchLoveCocos2dxGLSurfaceView(Context context) {
        super(context);
        this.context = context;
    }

    public TouchLoveCocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a toast at 10000 ms and a press at 11500 ms give 1500, so the game exits; a
            // press at 12500 ms instead shows the toast again.
            if (System.currentTimeMillis() - temptime > 2000) {
                System.out.println(1);
                Toast.makeText(context, "再按一次返回键退出游戏", Toast.LENGTH_LONG).show();
                temptime = System.currentTimeMillis();
            } else {
                ((Cocos2dxActivity) context).finish();
                System.exit(0);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
