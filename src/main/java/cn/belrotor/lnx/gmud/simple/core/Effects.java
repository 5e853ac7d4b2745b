package cn.belrotor.lnx.gmud.simple.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Drawing on the 160x80 board. The game thread draws into a back bitmap; flush copies it to
 * screen, the bitmap the view shows, so the view never shows a half-drawn frame. Cleared pixels
 * are transparent and let the board's frame colour show through. Rects are x, y, width, height.
 */
public class Effects {
    static final int WIDTH = 160;
    static final int HEIGHT = 80;
    static final int INK = 0xff202818;
    public static final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private static final Bitmap back = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    static final Canvas canvas = new Canvas(back);
    static final Paint paint = new Paint();
    private static final Paint clearPaint = new Paint();
    private static final Paint behindPaint = new Paint();
    private static final int[] pixels = new int[WIDTH * HEIGHT];

    static {
        paint.setColor(INK);
        paint.setTextSize(12);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Rooms are filled behind what is already drawn, so the player and the tiles stay on top.
        behindPaint.setColor(0xffc8bc98);
        behindPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
    }

    static void flush() {
        back.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        synchronized (screen) {
            screen.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        }
    }

    static void clear() {
        back.eraseColor(0);
    }

    static void clearRect(int x, int y, int w, int h) {
        canvas.drawRect(x, y, x + w, y + h, clearPaint);
    }

    /**
     * The outline stays inside the box, so clearRect on the same box erases it.
     */
    static void drawRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x + 0.5f, y + 0.5f, x + w - 0.5f, y + h - 0.5f, paint);
    }

    static void fillRect(int x, int y, int w, int h) {
        canvas.drawRect(x, y, x + w, y + h, behindPaint);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
    }

    /**
     * y is the top of the text.
     */
    static void drawText(String s, int x, int y) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(s, x, y - paint.ascent(), paint);
    }

    static void drawBitmap(Bitmap bitmap, int x, int y) {
        canvas.drawBitmap(bitmap, x, y, null);
    }

    static void drawCircle(int x, int y, int r) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x + 0.5f, y + 0.5f, r, paint);
    }

    static void fillCircle(int x, int y, int r) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x + 0.5f, y + 0.5f, r, paint);
    }

    /**
     * Flashes the whole board in ink the given number of times, then shows it as it was.
     */
    static void trigger(int times) {
        back.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        int[] saved = pixels.clone();
        for (int i = 0; i < times; i++) {
            back.eraseColor(INK);
            GameState.delay(80);
            back.setPixels(saved, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
            GameState.delay(80);
        }
    }
}
