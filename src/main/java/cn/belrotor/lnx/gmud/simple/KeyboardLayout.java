/*
 * Describes one screen arrangement: twelve rectangles, a background color and the size it was
 * built for. Entries 0 to 8 are the touch keys, 9 is the game board, and 10 and 11 are the
 * key-background and label insets, as KeyboardState maps them. The two factory methods compute
 * default arrangements for a width and height. fromJson and toJson move layouts to and from the
 * {w, h, bg, keys} JSON form that KeyboardState stores.
 */
package cn.belrotor.lnx.gmud.simple;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class KeyboardLayout {
    /**
     * Each row gives the {column, row} of a key in the portrait grid, which has three columns and
     * four rows below the board.
     */
    private static final int[][] PORTRAIT_KEY_MAP;
    /**
     * Each row gives {side, row}: side 0 is the left edge and side 1 the right edge, with rows 0
     * to 4.
     */
    private static final int[][] LANDSCAPE_KEY_MAP;

    static {
        int[][] map = new int[9][];
        map[0] = new int[]{0, 0};
        map[1] = new int[]{2, 0};
        map[2] = new int[]{1, 3};
        map[3] = new int[]{0, 3};
        map[4] = new int[]{1, 2};
        map[5] = new int[]{2, 3};
        map[6] = new int[]{0, 1};
        map[7] = new int[]{2, 1};
        map[8] = new int[]{1, 1};
        PORTRAIT_KEY_MAP = map;
        map = new int[9][];
        map[0] = new int[]{0, 0};
        map[1] = new int[]{1, 0};
        map[2] = new int[]{1, 4};
        map[3] = new int[]{1, 2};
        map[4] = new int[]{1, 1};
        map[5] = new int[]{1, 3};
        map[6] = new int[]{0, 2};
        map[7] = new int[]{0, 3};
        map[8] = new int[]{0, 1};
        LANDSCAPE_KEY_MAP = map;
    }

    protected final Rect[] keys = new Rect[12];
    protected int background;
    protected int height;
    protected int width;

    private KeyboardLayout(int width, int height) {
        this.width = width;
        this.height = height;
        this.background = -4799806;
        for (int i = 0; i < 12; i++) {
            this.keys[i] = new Rect();
        }
    }

    protected KeyboardLayout(KeyboardLayout copy) {
        copyFrom(copy);
    }

    /**
     * Starts from a deep copy of fallback. w, h and bg are required, and a missing one throws. The
     * key rectangles, each [left, top, right, bottom], replace the fallback's only when the array
     * has exactly 12 entries.
     */
    protected static KeyboardLayout fromJson(JSONObject json, KeyboardLayout fallback) throws JSONException {
        KeyboardLayout layout = new KeyboardLayout(fallback);
        layout.width = json.getInt("w");
        layout.height = json.getInt("h");
        layout.background = json.getInt("bg");
        JSONArray array = json.getJSONArray("keys");
        if (array != null && array.length() == 12) {
            Rect[] keys = layout.keys;
            for (int i = 0; i < 12; i++) {
                JSONArray a = array.getJSONArray(i);
                keys[i].set(a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3));
            }
        }
        return layout;
    }

    protected static void toJson(KeyboardLayout layout, JSONObject json) throws JSONException {
        json.put("w", layout.width);
        json.put("h", layout.height);
        json.put("bg", layout.background);
        JSONArray arr = new JSONArray();
        Rect[] keys = layout.keys;
        for (int i = 0; i < 12; i++) {
            Rect rect = keys[i];
            JSONArray a = new JSONArray();
            a.put(rect.left);
            a.put(rect.top);
            a.put(rect.right);
            a.put(rect.bottom);
            arr.put(a);
        }
        json.put("keys", arr);
    }

    protected static final KeyboardLayout landscapeLayout(int w, int h) {
        int scale;
        KeyboardLayout layout = new KeyboardLayout(w, h);
        int kbW = w - 160;
        int kbH = h - 80;
        // The board keeps a 2:1 ratio at a whole-number multiple of 160x80 that fits after 160 px
        // across and 80 px down are reserved. For 1280x720, 1120/160 = 7 and 640/80 = 8, so scale
        // 7 gives a 1120x560 board.
        float scaleH = kbW / 160.0f;
        float scaleV = kbH / 80.0f;
        if (scaleH < scaleV) {
            scale = (int) scaleH;
        } else {
            scale = (int) scaleV;
        }
        kbW = scale * 160;
        kbH = scale * 80;
        int keyW = (int) (96.0f * KeyboardState.density);
        int keyH = (int) (32.0f * KeyboardState.density);
        // padding is the margin beside the board minus one key width. When that is positive, the
        // key columns sit flush with the screen edges. Otherwise the left column starts at that x
        // and the right column mirrors it.
        int padding = ((w - kbW) - 16) / 2;
        int extra = padding - keyW;
        if (extra > 0) {
            padding = 0;
        } else {
            padding = extra;
        }
        // Five key rows with six equal gaps: h = 720 and keyH = 64 give dy = 66, so row r starts
        // at 66 + 130r.
        int dy = (h - (keyH * 5)) / 6;
        int startY = dy;
        Rect[] keys = layout.keys;
        int[][] keyMap = LANDSCAPE_KEY_MAP;
        for (int i = 0; i < 9; i++) {
            int left;
            if (keyMap[i][0] == 0) {
                left = padding;
            } else {
                left = (w - keyW) - padding;
            }
            int top = (keyMap[i][1] * (keyH + dy)) + startY;
            keys[i] = new Rect(left, top, left + keyW, top + keyH);
        }
        keys[9] = new Rect((w - kbW) / 2, (h - kbH) / 2, (w + kbW) / 2, (h + kbH) / 2);
        // The insets default to the whole key size at the origin, so the background and the label
        // each fill the key.
        keys[10] = new Rect(0, 0, keyW, keyH);
        keys[11] = new Rect(0, 0, keyW, keyH);
        return layout;
    }

    protected static final KeyboardLayout portraitLayout(int w, int h) {
        int scale;
        KeyboardLayout layout = new KeyboardLayout(w, h);
        int kbW = w;
        int kbH = h - 160;
        // The board spans the full width above a 160 px strip. For 720x1280 at density 2, scale =
        // min(4.5, 14) truncated to 4 gives a 640x320 board.
        float scaleH = kbW / 160.0f;
        float scaleV = kbH / 80.0f;
        if (scaleH < scaleV) {
            scale = (int) scaleH;
        } else {
            scale = (int) scaleV;
        }
        kbW = scale * 160;
        kbH = scale * 80;
        int keyW = (int) (96.0f * KeyboardState.density);
        int keyH = (int) (32.0f * KeyboardState.density);
        // Three columns with four equal gaps, and four rows with five gaps below the board. keyW
        // 192 gives dx = (720 - 576) / 4 = 36, and dy = (1280 - 320 - 256) / 5 = 140, so the first
        // row starts at 460.
        int dx = (w - (keyW * 3)) / 4;
        int dy = ((h - kbH) - (keyH * 4)) / 5;
        int startY = kbH + dy;
        Rect[] keys = layout.keys;
        int[][] keyMap = PORTRAIT_KEY_MAP;
        for (int i = 0; i < 9; i++) {
            int left = (keyMap[i][0] * (keyW + dx)) + dx;
            int top = (keyMap[i][1] * (keyH + dy)) + startY;
            keys[i] = new Rect(left, top, left + keyW, top + keyH);
        }
        // The board is centred horizontally at the top.
        keys[9] = new Rect((w - kbW) / 2, 0, (w + kbW) / 2, kbH);
        keys[10] = new Rect(0, 0, keyW, keyH);
        keys[11] = new Rect(0, 0, keyW, keyH);
        return layout;
    }

    /**
     * Each rectangle is copied, so the two layouts never share a Rect.
     */
    protected void copyFrom(KeyboardLayout copy) {
        this.width = copy.width;
        this.height = copy.height;
        this.background = copy.background;
        for (int i = 0; i < 12; i++) {
            this.keys[i] = new Rect(copy.keys[i]);
        }
    }

    /**
     * Lets a cached default layout be reused only while the screen size is unchanged.
     */
    protected boolean matchesSize(int w, int h) {
        return this.width == w && this.height == h;
    }
}
