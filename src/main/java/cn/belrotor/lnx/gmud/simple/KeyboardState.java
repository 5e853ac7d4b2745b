/*
 * Holds the single, process-wide state of the on-screen keyboard: its layout rectangles, the
 * pressed-key bitmask and the drawing resources, all in static fields, with init, configure and
 * draw guarded by LOCK. init must run first, because it creates the Rect objects that applyLayout
 * later fills. configure then picks a default layout for the orientation and size, overlays any
 * layout saved as JSON in the "design" preferences and applies it. onTouch turns pointers into a
 * bitmask for KeyHandler and records which keys changed. invalidateKeys gives the area to redraw,
 * and draw paints the background, the keys and the game bitmap on its board.
 */
package cn.belrotor.lnx.gmud.simple;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

import cn.belrotor.lnx.gmud.simple.core.GameState;
import cn.belrotor.lnx.gmud.simple.core.KeyHandler;

final class KeyboardState {
    static final String TAG = KeyboardState.class.getName();
    static final Rect tmpRect = new Rect();
    protected static final Rect boardRect = new Rect();
    /**
     * Entries 9, 10 and 11 are the same objects as boardRect, keyBackgroundInset and labelInset,
     * so copying a layout into keyRects updates those rectangles too.
     */
    protected static final Rect[] keyRects = new Rect[12];
    protected static final Rect keyBackgroundInset = new Rect();
    /**
     * The area one key needs redrawn, relative to its top-left corner: the key size united with
     * both insets.
     */
    protected static final Rect pressInset = new Rect();
    protected static final Rect labelInset = new Rect();
    static int width;
    static int height;
    static Paint textPaint;
    static String[] keyLabels;
    static int keyboardBackgroundColor;
    private static final Object LOCK = new Object();
    private static final Rect clipRect = new Rect();
    private static final Drawable[] keyIcons = new Drawable[9];
    private static final Rect paddingRect = new Rect();
    public static float density = 1.0f;
    static final Rect viewRect = new Rect();
    private static Context context;
    private static Drawable keyBackground;
    private static boolean landscape;
    private static Paint bitmapPaint;
    private static Drawable panelBackground;
    private static KeyboardLayout landscapeLayout;
    private static KeyboardLayout portraitLayout;
    private static KeyboardLayout currentLayout;
    /**
     * Bit i is set while key i is held. changedMask marks keys whose state differs from the last
     * time they were drawn.
     */
    private static int pressedMask = 0;
    private static int changedMask = 0;
    private static boolean drawEnabled = true;

    /**
     * Returns a mask of every key under the point; overlapping keys can set several bits.
     */
    protected static int hitTest(int x, int y) {
        int ret = 0;
        for (int i = 0; i < 9; i++) {
            if (keyRects[i].contains(x, y)) {
                ret |= 1 << i;
            }
        }
        return ret;
    }

    private static Rect unionKeyRect(Rect rect, int index) {
        Rect keyRect = keyRects[index];
        // Places the press area at the key's top-left. For a 192x64 key at (100, 200) with
        // whole-key insets, it adds (100, 200, 292, 264).
        rect.union(keyRect.left + pressInset.left, keyRect.top + pressInset.top, keyRect.left + pressInset.right, keyRect.top + pressInset.bottom);
        return rect;
    }

    private static KeyboardLayout loadLayout(boolean landscape, KeyboardLayout fallback) {
        // Saved JSON is keyed "land" or "port". When it is absent or cannot be parsed, the result
        // is a plain copy of fallback.
        String layoutJson = context.getSharedPreferences("design", Context.MODE_PRIVATE).getString(layoutPrefKey(landscape), null);
        if (layoutJson != null) {
            try {
                return KeyboardLayout.fromJson(new JSONObject(layoutJson), fallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new KeyboardLayout(fallback);
    }

    protected static void reload() {
        // Applies the default layout for the stored orientation and size, without overlaying the
        // saved preferences.
        applyLayout(getLayout(landscape, width, height));
    }

    public static void init(Context ctx) {
        synchronized (LOCK) {
            // Once context is set, later calls do nothing, so the first context and its resources
            // stay in use.
            if (!isInitialized()) {
                context = ctx;
                Resources resources = ctx.getResources();
                density = resources.getDisplayMetrics().density;
                keyBackground = new KeyDrawable(resources);
                panelBackground = resources.getDrawable(R.drawable.panel);
                keyLabels = resources.getStringArray(R.array.key_labels);
                if (panelBackground != null) {
                    panelBackground.getPadding(paddingRect);
                }
                bitmapPaint = new Paint();
                bitmapPaint.setAntiAlias(true);
                bitmapPaint.setFilterBitmap(true);
                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setFilterBitmap(true);
                textPaint.setFakeBoldText(true);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setShadowLayer(3.0f, 1.0f, 2.0f, Color.BLACK);
                for (int i = 0; i < 9; i++) {
                    keyRects[i] = new Rect();
                    keyIcons[i] = new LabelDrawable(keyLabels[i]);
                }
                // Aliasing these entries lets applyLayout set the board and the insets in the same
                // loop as the keys.
                keyRects[9] = boardRect;
                keyRects[10] = keyBackgroundInset;
                keyRects[11] = labelInset;
            }
        }
    }

    private static void drawKey(Canvas canvas, int index, Rect rect) {
        int which = 1 << index;
        int x = rect.left;
        int y = rect.top;
        // Level 1 selects the pressed image in KeyDrawable.
        int level = (pressedMask & which) == 0 ? 0 : 1;
        Drawable background = keyBackground;
        background.setBounds(keyBackgroundInset.left + x, keyBackgroundInset.top + y, keyBackgroundInset.right + x, keyBackgroundInset.bottom + y);
        background.setLevel(level);
        background.draw(canvas);
        Drawable label = keyIcons[index];
        label.setBounds(labelInset.left + x, labelInset.top + y, labelInset.right + x, labelInset.bottom + y);
        label.setLevel(level);
        label.draw(canvas);
        // Drawing a key clears its changed bit, so invalidateKeys stops reporting it.
        if ((changedMask & which) != 0) {
            changedMask &= ~which;
        }
    }

    public static void draw(Canvas canvas, Bitmap gameBitmap, int animState) {
        synchronized (LOCK) {
            if (isInitialized()) {
                drawBackgroundColor(canvas);
                // Keys can be hidden while the board is still painted.
                if (drawEnabled) {
                    drawKeys(canvas);
                }
                drawBoard(canvas, gameBitmap);
            }
        }
    }

    protected static void setDrawEnabled(boolean enabled) {
        drawEnabled = enabled;
    }

    protected static boolean onTouch(MotionEvent ev) {
        int action = ev.getAction();
        int pc = ev.getPointerCount();
        int comb;
        // Masking drops the pointer index. Up and cancel release every key, while other actions
        // re-test all pointers.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                comb = 0;
                break;
            default:
                comb = 0;
                for (int i = 0; i < pc; i++) {
                    comb |= hitTest((int) ev.getX(i), (int) ev.getY(i));
                }
                break;
        }
        // Returning false lets the caller skip a redraw when the set of held keys did not change.
        if (comb == pressedMask) {
            return false;
        }
        // XOR marks keys that went up or down: held 0b101 and touched 0b100 give changed 0b001.
        changedMask = pressedMask ^ comb;
        // the low nine bits follow the touched keys, higher bits are kept
        pressedMask = comb | pressedMask & -512;
        KeyHandler.setState(pressedMask);
        return true;
    }

    /**
     * Grows rect by the press area of each changed key. Call it before draw, since drawing clears
     * those bits.
     */
    protected static void invalidateKeys(Rect rect) {
        for (int i = 0; i < 9; i++) {
            if ((changedMask & (1 << i)) != 0) {
                unionKeyRect(rect, i);
            }
        }
    }

    public static void configure(boolean landscape, int w, int h) {
        synchronized (LOCK) {
            if (isInitialized()) {
                // The default layout is both the base and the fallback for the saved one.
                // landscape, width and height are updated only after the layout is applied.
                KeyboardLayout layout = getLayout(landscape, w, h);
                KeyboardLayout loaded = loadLayout(landscape, layout);
                if (loaded == null) {
                    loaded = layout;
                }
                applyLayout(loaded);
                KeyboardState.landscape = landscape;
                width = w;
                height = h;
                viewRect.set(0, 0, w, h);
            }
        }
    }

    private static KeyboardLayout getLayout(boolean landscape, int w, int h) {
        KeyboardLayout layout = landscape ? landscapeLayout : portraitLayout;
        // Defaults are cached per orientation and rebuilt when the screen size differs.
        if (layout == null || !layout.matchesSize(w, h)) {
            if (landscape) {
                layout = KeyboardLayout.landscapeLayout(w, h);
                landscapeLayout = layout;
            } else {
                layout = KeyboardLayout.portraitLayout(w, h);
                portraitLayout = layout;
            }
        }
        return layout;
    }

    private static String layoutPrefKey(boolean landscape) {
        return landscape ? "land" : "port";
    }

    static void drawBackgroundColor(Canvas canvas) {
        canvas.drawColor(keyboardBackgroundColor);
    }

    /**
     * Returns the result of commit, or false when serializing fails.
     */
    private static boolean persistLayout(boolean landscape, KeyboardLayout layout) {
        SharedPreferences prefs = context.getSharedPreferences("design", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject json = new JSONObject();
        boolean success = false;
        try {
            KeyboardLayout.toJson(layout, json);
            editor.putString(layoutPrefKey(landscape), json.toString());
            success = editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    private static boolean isInitialized() {
        synchronized (LOCK) {
            // LOCK is reentrant for the thread holding it, so callers already inside the lock can
            // call this.
            return context != null;
        }
    }

    private static void drawBoard(Canvas canvas, Bitmap gameBitmap) {
        if (panelBackground != null) {
            // The panel is stretched past the board by its own padding, so its frame surrounds the
            // board.
            panelBackground.setBounds(padRect(boardRect));
            panelBackground.draw(canvas);
        }
        if (gameBitmap != null && !gameBitmap.isRecycled()) {
            // The whole bitmap is scaled into boardRect; a null or recycled bitmap is skipped.
            canvas.drawBitmap(gameBitmap, null, boardRect, bitmapPaint);
        }
    }

    private static Rect unionPressArea(Rect rect, Rect keyRect) {
        // The same press-area union as unionKeyRect, for a key rectangle passed in directly.
        rect.union(keyRect.left + pressInset.left, keyRect.top + pressInset.top, keyRect.left + pressInset.right, keyRect.top + pressInset.bottom);
        return rect;
    }

    /**
     * Writes the live rectangles and background color back into layout.
     */
    private static void copyKeysTo(KeyboardLayout layout) {
        for (int i = 0; i < 12; i++) {
            layout.keys[i].set(keyRects[i]);
        }
        layout.background = keyboardBackgroundColor;
    }

    protected static void saveTo(LayoutHolder holder) {
        // Copies the live rectangles into currentLayout, saves them for the current orientation,
        // then reapplies them so currentLayout becomes a fresh copy.
        KeyboardLayout layout = currentLayout;
        copyKeysTo(layout);
        persistLayout(landscape, layout);
        applyLayout(layout);
    }

    private static Rect getKeyRect(int index) {
        // Returns the shared tmpRect, which stays valid only until the next call.
        tmpRect.setEmpty();
        return unionKeyRect(tmpRect, index);
    }

    private static void drawKeys(Canvas canvas) {
        canvas.getClipBounds(clipRect);
        for (int i = 0; i < 9; i++) {
            // Keys whose press area lies outside the clip are skipped, so a partial invalidate
            // redraws only those keys.
            if (Rect.intersects(clipRect, getKeyRect(i))) {
                drawKey(canvas, i, keyRects[i]);
            }
        }
    }

    private static Rect padRect(Rect rect) {
        // Works on a copy and leaves boardRect unchanged.
        Rect padded = new Rect(rect);
        padded.left -= paddingRect.left;
        padded.top -= paddingRect.top;
        padded.right += paddingRect.right;
        padded.bottom += paddingRect.bottom;
        return padded;
    }

    protected static void loadFrom(LayoutHolder holder) {
        applyLayout(holder.getLayout());
    }

    private static void applyLayout(KeyboardLayout layout) {
        // Stored as a copy, so later edits to the passed layout or to keyRects do not reach
        // currentLayout until saveTo.
        currentLayout = new KeyboardLayout(layout);
        for (int i = 0; i < 12; i++) {
            keyRects[i].set(layout.keys[i]);
        }
        // The press area uses key 0's size for every key.
        pressInset.set(0, 0, keyRects[0].width(), keyRects[0].height());
        pressInset.union(keyBackgroundInset);
        pressInset.union(labelInset);
        keyboardBackgroundColor = layout.background;
        // Hands over boardRect itself, the same object that this method's copy loop updates.
        GameState.setBoardRect(boardRect);
    }

    protected static void applyTo(LayoutHolder holder) {
        holder.setLayout(currentLayout);
    }
}
