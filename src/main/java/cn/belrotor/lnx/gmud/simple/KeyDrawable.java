/*
 * Key background that draws one of two shared drawables chosen by level: the up image at level 0
 * and the down image at any other level. Both images are loaded once into static fields and reused
 * by every instance.
 */
package cn.belrotor.lnx.gmud.simple;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class KeyDrawable extends Drawable {
    private static Drawable upDrawable;
    private static Drawable downDrawable;
    private int alpha;

    public KeyDrawable(Resources resources) {
        if (upDrawable == null) {
            upDrawable = resources.getDrawable(R.drawable.key_up);
        }
        if (downDrawable == null) {
            downDrawable = resources.getDrawable(R.drawable.key_down);
        }
        this.alpha = 255;
    }

    private Drawable currentDrawable() {
        return getLevel() == 0 ? upDrawable : downDrawable;
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable d = currentDrawable();
        if (d != null) {
            // Alpha is set on the shared drawable only for this draw and reset to 255 afterwards,
            // so other users of it see it unchanged.
            if (this.alpha != 255) {
                d.setAlpha(this.alpha);
            }
            d.setBounds(getBounds());
            d.draw(canvas);
            if (this.alpha != 255) {
                d.setAlpha(255);
            }
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells the framework that the look changed, so a switch of level causes a
        // redraw.
        if (downDrawable == null || upDrawable == null) {
            return super.onLevelChange(level);
        }
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
