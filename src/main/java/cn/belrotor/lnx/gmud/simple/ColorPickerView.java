/*
 * Circular color picker: a hue ring around a saturation/value square, with two ovals in the top
 * corners showing the starting color and the color being edited. The shared hsv array is the
 * working color. setColor loads it and places both cursors, touch drags rewrite its entries and
 * the cursor positions, and onDraw paints everything from it with the view centre as origin. A tap
 * on the edited-color oval hands getColor() to the listener, while a tap on the start oval reloads
 * currentColor.
 */
package cn.belrotor.lnx.gmud.simple;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

class ColorPickerView extends View {
    /**
     * Seven stops close the sweep, with red at angle zero and again at the full turn.
     * SweepGradient runs clockwise on screen, so going clockwise from red passes magenta and then
     * blue, the order of falling hue. This matches setHue, which places larger hues
     * counterclockwise.
     */
    private static final int[] SWEEP_COLORS;

    static {
        int[] colors = new int[7];
        colors[0] = Color.RED;
        colors[1] = Color.MAGENTA;
        colors[2] = Color.BLUE;
        colors[3] = Color.CYAN;
        colors[4] = Color.GREEN;
        colors[5] = Color.YELLOW;
        colors[6] = Color.RED;
        SWEEP_COLORS = colors;
    }

    private final int MODE_NONE = 0;
    private final int MODE_SATURATION_VALUE = 1;
    private final int MODE_HUE = 2;
    private final int MODE_OTHER = 3;
    /**
     * Working color as hue in degrees, with saturation and value in 0..1; currentColor keeps the
     * color it was last loaded from.
     */
    final float[] hsv = new float[3];
    private ColorChangeListener listener;
    private RectF originalColorRect;
    private Paint indicatorPaint;
    private Paint cursorStrokePaint;
    private Paint fillPaint;
    private Paint huePaint;
    private int currentColor;
    private int viewHalfWidth;
    private int viewHalfHeight;
    private int hueRadius;
    private int dragMode;
    private int touchOuterRadius;
    private int ringStrokeWidth;
    private int cursorRadius;
    private int selectorRadius;
    private int ringOuterRadius;
    private int ringInnerRadius;
    private float hueCursorX;
    private float hueCursorY;
    private float svCursorY;
    private float svCursorX;
    private RectF selectedColorRect;
    private int svHalfHeight;
    private int svHalfWidth;

    ColorPickerView(Context context, ColorChangeListener listener, int defaultColor) {
        super(context);
        // -1 means no drag; it stays so until an ACTION_DOWN lands on the square or on the ring.
        this.dragMode = -1;
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are dp converted to pixels. The ring is stroked at radius 88 with width 24, so it
        // covers 76 to 100, and touches on it count between ringInnerRadius (77) and
        // touchOuterRadius (100).
        this.viewHalfWidth = (int) (100.0f * density);
        this.viewHalfHeight = (int) (100.0f * density);
        this.ringOuterRadius = (int) (88.0f * density);
        this.ringInnerRadius = (int) (77.0f * density);
        this.touchOuterRadius = (int) (100.0f * density);
        this.ringStrokeWidth = (int) (24.0f * density);
        this.cursorRadius = (int) (6.0f * density);
        this.hueRadius = (int) (88.0f * density);
        this.svHalfWidth = (int) (50.0f * density);
        this.svHalfHeight = (int) (50.0f * density);
        this.selectorRadius = (int) (41.0f * density);
        // Both ovals hang from the top corners of the 200 dp box, selectorRadius wide and twice
        // that tall: the start color on the left and the edited color on the right.
        this.originalColorRect = new RectF((float) (-this.viewHalfWidth), (float) (-this.viewHalfHeight), (float) ((-this.viewHalfWidth) + this.selectorRadius), (float) ((-this.viewHalfHeight) + (this.selectorRadius * 2)));
        this.selectedColorRect = new RectF((float) (this.viewHalfWidth - this.selectorRadius), (float) (-this.viewHalfHeight), (float) this.viewHalfWidth, (float) ((-this.viewHalfHeight) + (this.selectorRadius * 2)));
        this.listener = listener;
        // setColor must run before any draw or touch, because it fills hsv and the cursor
        // positions.
        setColor(defaultColor);
        Shader s = new SweepGradient(0.0f, 0.0f, SWEEP_COLORS, null);
        this.huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.huePaint.setShader(s);
        this.huePaint.setStyle(Paint.Style.STROKE);
        this.huePaint.setStrokeWidth((float) this.ringStrokeWidth);
        this.indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.indicatorPaint.setColor(defaultColor);
        this.indicatorPaint.setStrokeWidth(5.0f);
        this.cursorStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.cursorStrokePaint.setStyle(Paint.Style.STROKE);
        this.cursorStrokePaint.setStrokeWidth(density);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private int getColor() {
        return Color.HSVToColor(this.hsv);
    }

    private void setHue(float hue) {
        this.hsv[0] = hue;
        // Converts the angle (90 + hue) from degrees to radians, which gives x = r*cos(hue) and y
        // = -r*sin(hue). Hue 0 lands at (88, 0) on the right and hue 90 at (0, -88) at the top in
        // dp, since canvas y grows downward.
        double a = ((double) ((90.0f + hue) * 2.0f)) * 3.141592653589793d;
        this.hueCursorX = (float) (((double) this.hueRadius) * Math.sin(a / 360.0d));
        this.hueCursorY = (float) (((double) this.hueRadius) * Math.cos(a / 360.0d));
    }

    private void setColor(int color) {
        this.currentColor = color;
        Color.colorToHSV(color, this.hsv);
        setHue(this.hsv[0]);
        // Saturation maps linearly onto x across the square. With svHalfWidth 50, s = 0 gives -50,
        // s = 0.5 gives 0 and s = 1 gives 50; the clamps only catch values outside 0..1.
        this.svCursorX = ((float) ((this.svHalfWidth + this.svHalfWidth) * this.hsv[1])) - ((float) this.svHalfWidth);
        if (this.svCursorX > ((float) this.svHalfWidth)) {
            this.svCursorX = (float) this.svHalfWidth;
        }
        if (this.svCursorX < ((float) (-this.svHalfWidth))) {
            this.svCursorX = (float) (-this.svHalfWidth);
        }
        // Value runs upward: v = 1 puts the cursor on the top edge (-50) and v = 0 on the bottom
        // edge (50).
        this.svCursorY = ((float) this.svHalfHeight) - ((float) ((this.svHalfHeight + this.svHalfHeight) * this.hsv[2]));
        if (this.svCursorY > ((float) this.svHalfHeight)) {
            this.svCursorY = (float) this.svHalfHeight;
        }
        if (this.svCursorY < ((float) (-this.svHalfHeight))) {
            this.svCursorY = (float) (-this.svHalfHeight);
        }
    }

    private void setSaturation(float s) {
        this.hsv[1] = s;
    }

    private void setValue(float v) {
        this.hsv[2] = v;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the view centre, so every stored coordinate is centre-relative.
        canvas.translate((float) (getMeasuredWidth() >> 1), (float) (getMeasuredHeight() >> 1));
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(this.currentColor);
        canvas.drawOval(this.originalColorRect, fillPaint);
        // The right oval and the disc inside the ring both show the color being edited.
        fillPaint.setColor(getColor());
        canvas.drawOval(this.selectedColorRect, fillPaint);
        canvas.drawCircle(0.0f, 0.0f, (float) this.ringInnerRadius, fillPaint);
        // huePaint is stroked, so only a band ringStrokeWidth wide around ringOuterRadius is
        // painted.
        canvas.drawCircle(0.0f, 0.0f, (float) this.ringOuterRadius, this.huePaint);
        fillPaint.setStyle(Paint.Style.FILL);
        // White at the top to black at the bottom, multiplied by white on the left to the pure hue
        // on the right. The top-left corner is white, the top-right is the full hue and the bottom
        // edge is black, which matches the saturation and value mapping in setColor and
        // ACTION_MOVE.
        Shader svShader = new LinearGradient(0.0f, (float) (-this.svHalfHeight), 0.0f, (float) this.svHalfHeight, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        int hueColor = Color.HSVToColor(new float[]{this.hsv[0], 1.0f, 1.0f});
        Shader alphaShader = new LinearGradient((float) (-this.svHalfWidth), 0.0f, (float) this.svHalfWidth, 0.0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
        fillPaint.setShader(new ComposeShader(svShader, alphaShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect((float) (-this.svHalfWidth), (float) (-this.svHalfHeight), (float) this.svHalfWidth, (float) this.svHalfHeight, fillPaint);
        // Cleared so the ovals and the disc on the next draw get a flat color and not this
        // gradient.
        fillPaint.setShader(null);
        Paint stroke = this.cursorStrokePaint;
        // Cursor outlines are white below the centre line and black above it, so the square's
        // cursor stands out against its darker lower half.
        if (this.hueCursorY > 0.0f) {
            stroke.setColor(Color.WHITE);
        } else {
            stroke.setColor(Color.BLACK);
        }
        canvas.drawCircle(this.hueCursorX, this.hueCursorY, (float) this.cursorRadius, stroke);
        if (this.svCursorY > 0.0f) {
            stroke.setColor(Color.WHITE);
        } else {
            stroke.setColor(Color.BLACK);
        }
        canvas.drawCircle(this.svCursorX, this.svCursorY, (float) this.cursorRadius, stroke);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is fixed at the 200 dp box plus 16 px and ignores the parent's measure specs,
        // so the centre sits at viewHalfWidth + 8.
        setMeasuredDimension((this.viewHalfWidth * 2) + 16, (this.viewHalfHeight * 2) + 16);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates are shifted by half the measured size, as onDraw is, to share the
        // centre-based frame used by the cursors.
        float x = event.getX() - ((float) (getMeasuredWidth() >> 1));
        float y = event.getY() - ((float) (getMeasuredHeight() >> 1));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 1 = dragging in the saturation/value square, 0 = dragging on the hue ring
                if (x >= ((float) (-this.svHalfWidth)) && x <= ((float) this.svHalfWidth) && y >= ((float) (-this.svHalfHeight)) && y <= ((float) this.svHalfHeight)) {
                    this.dragMode = 1;
                } else {
                    // The squared distance avoids a square root. The ring counts from just inside
                    // the painted band out to the edge of the box.
                    float rr = (x * x) + (y * y);
                    if (rr > ((float) (this.ringInnerRadius * this.ringInnerRadius)) && rr < ((float) (this.touchOuterRadius * this.touchOuterRadius))) {
                        this.dragMode = 0;
                    } else {
                        this.dragMode = -1;
                    }
                }
                if (this.dragMode != -1) {
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap only acts when the press began outside both the square and the ring. The
                // test uses each oval's bounding rectangle, so its corners count too.
                if (this.dragMode == -1) {
                    if (this.selectedColorRect.contains(x, y)) {
                        // Reports the edited color and leaves currentColor as it was.
                        this.listener.onColorChanged(getColor());
                        invalidate();
                        break;
                    }
                    if (this.originalColorRect.contains(x, y)) {
                        // Reloads hsv and both cursors from currentColor, which drops the edits.
                        setColor(this.currentColor);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.dragMode == 1) {
                    // Clamping lets a drag that leaves the square keep moving the cursor along its
                    // edge.
                    if (x < ((float) (-this.svHalfWidth))) {
                        x = (float) (-this.svHalfWidth);
                    }
                    if (x > ((float) this.svHalfWidth)) {
                        x = (float) this.svHalfWidth;
                    }
                    if (y < ((float) (-this.svHalfHeight))) {
                        y = (float) (-this.svHalfHeight);
                    }
                    if (y > ((float) this.svHalfHeight)) {
                        y = (float) this.svHalfHeight;
                    }
                    this.svCursorX = x;
                    this.svCursorY = y;
                    // Inverse of setColor. With half sizes of 50, the point (-25, -50) gives
                    // saturation 0.25 and value 1.
                    setSaturation((x + ((float) this.svHalfWidth)) / ((float) (this.svHalfWidth + this.svHalfWidth)));
                    setValue(1.0f - ((y + ((float) this.svHalfHeight)) / ((float) (this.svHalfHeight + this.svHalfHeight))));
                    invalidate();
                    break;
                }
                if (this.dragMode == 0) {
                    // atan2(y, -x) + pi turns the centre-relative point into an angle in 0..2pi,
                    // which is then scaled to degrees. A point at the right edge gives 360 and one
                    // straight up gives 90, the inverse of setHue's placement.
                    setHue((((float) Math.atan2((double) y, (double) (-x))) + 3.1415925f) * 360.0f / 6.283185f);
                    invalidate();
                }
                break;
            default:
                break;
        }
        // Always consumes the event, so the moves and the up of the gesture keep arriving here.
        return true;
    }
}
