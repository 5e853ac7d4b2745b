package cn.belrotor.lnx.gmud.simple;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A key's label, centred in its bounds with the shared KeyboardState.textPaint: white when
 * released, yellow and one dp lower at any other level (pressed).
 */
final class LabelDrawable extends Drawable {
    private final String label;
    private int alpha;

    LabelDrawable(String label) {
        this.label = label;
        this.alpha = 255;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = KeyboardState.textPaint;
        Rect bounds = getBounds();
        float density = KeyboardState.density;
        // Half the key's height, but no larger than 16 dp on a stretched key.
        paint.setTextSize(Math.min(bounds.height() / 2.0f, 16.0f * density));
        boolean pressed = getLevel() != 0;
        paint.setColor(pressed ? -128 : -1);
        paint.setAlpha(this.alpha);
        float x = bounds.exactCenterX() - paint.measureText(this.label) / 2.0f;
        float y = bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2.0f;
        canvas.drawText(this.label, x, pressed ? y + density : y, paint);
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
        return PixelFormat.TRANSLUCENT;
    }
}
