/*
 * Gallery that, while fling is disabled (the default), turns each fling into a single D-pad key
 * press, so one swipe moves exactly one item. It also removes fading edges and plays no sound
 * effects.
 */
package cn.briletia.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 可以禁用惯性滑动的Gallery, 禁用时每次滑动只切换一项
 */
public class MGallery extends Gallery {

    private boolean flingEnabled = false;

    public MGallery(Context context) {
        this(context, null);
    }

    public MGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 取消左右侧有个黑框.
        setFadingEdgeLength(0);
    }

    @Override
    public void setSpacing(int padding) {
        super.setSpacing(padding);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (flingEnabled) {
            return super.onFling(e1, e2, velocityX, velocityY);
        } else {
            // A rightward swipe (positive velocityX) sends DPAD_LEFT and selects the previous
            // item; either way the fling is reported as handled.
            if (velocityX > 0)
                onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
            else
                onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }
        return true;
    }

    public void setFlingEnable(boolean enable) {
        flingEnabled = enable;
    }

    /**
     * Disable sound effects.
     */
    @Override
    public void playSoundEffect(int soundConstantId) {
    }
}
