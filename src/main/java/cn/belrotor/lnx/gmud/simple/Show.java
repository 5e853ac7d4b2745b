package cn.belrotor.lnx.gmud.simple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import cn.belrotor.lnx.gmud.simple.core.Effects;

/**
 * The game view: the key overlay and the 160x80 board, as KeyboardState lays them out for the
 * view's size.
 */
class Show extends View {
    private final Rect dirtyRect = new Rect();
    private int frame;
    /**
     * The thread allowed to draw; the activity sets a new one on each resume and clears it on pause.
     */
    volatile AutoDrawThread drawThread;

    Show(Context context) {
        super(context);
    }

    /**
     * Runs on the drawing thread. A thread from an earlier resume finds itself replaced and stops.
     */
    boolean drawFrame(int frame) {
        if (Thread.currentThread() != this.drawThread) {
            return false;
        }
        this.frame = frame;
        postInvalidate();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        KeyboardState.configure(w > h, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        KeyboardState.draw(canvas, Effects.screen, this.frame);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (KeyboardState.onTouch(event)) {
            // Only the keys whose state changed are redrawn.
            Rect dirty = this.dirtyRect;
            dirty.setEmpty();
            KeyboardState.invalidateKeys(dirty);
            invalidate(dirty);
        }
        return true;
    }
}
