/*
 * Tests the settings opened from the game's options menu and how they reach the game. openSettings
 * pauses the game and builds SettingActivity from the intent the game started; backToGame destroys
 * it and resumes the game. In between, tests click preferences by title, press dialog buttons, and
 * drive the colour picker with touches at fixed coordinates. They then check pixels of game
 * screenshots and the rectangles and colour in KeyboardState, reusing ShellTest's helpers; each
 * test gets a fresh game and stops it afterwards.
 */
package cn.belrotor.lnx.gmud.simple;

import static cn.belrotor.lnx.gmud.simple.ShellTest.KEY_UP;
import static cn.belrotor.lnx.gmud.simple.ShellTest.FRAME;
import static cn.belrotor.lnx.gmud.simple.ShellTest.idle;
import static cn.belrotor.lnx.gmud.simple.ShellTest.keyPixel;
import static cn.belrotor.lnx.gmud.simple.ShellTest.shot;
import static cn.belrotor.lnx.gmud.simple.ShellTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings reached from the game's menu, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest {
    /**
     * The keyboard background with no chosen colour, read at the content view's bottom-left pixel.
     */
    static final int DEFAULT_BACKGROUND = 0xffb6c2c2;
    private ActivityController<GmudActivity> game;
    /**
     * Null until openSettings builds it.
     */
    private ActivityController<SettingActivity> settings;

    @Before
    public void setUp() throws Exception {
        this.game = ShellTest.startGame();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the game thread as well, so it does not run into the next test.
        ShellTest.stopGame(this.game);
    }

    private void openSettings() {
        // The settings entry must be the first menu item.
        shadowOf(this.game.get()).clickMenuItem(0);
        // Pausing the game matches what happens when another activity covers it.
        this.game.pause();
        // The activity is built from the intent the game itself started, so its extras are the
        // ones the game sends.
        this.settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(this.game.get()).getNextStartedActivity()).setup();
    }

    private void backToGame() {
        this.settings.pause().stop().destroy();
        // The game resumes only after settings is destroyed, and idle runs the work posted by the
        // resume before any check.
        this.game.resume();
        idle();
    }

    private void clickPreference(String title) {
        ListView list = this.settings.get().getListView();
        // Every row with a matching title is clicked, and its position doubles as its id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Preference) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Time stamps are zero; coordinates are in the picker's own space.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * At density 1 the picker is drawn centred in its 216 x 216 size, at (108,108): the ring's top at
     * (108,23), the saturation/value square from (58,58) to (158,158), hue 120 at (65.5,34.4), the left
     * oval near (15,30) and the right one near (185,30).
     */
    private static void drag(View picker, float fromX, float fromY, float toX, float toY) {
        touch(picker, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(picker, MotionEvent.ACTION_MOVE, toX, toY);
        touch(picker, MotionEvent.ACTION_UP, toX, toY);
    }

    private static void tap(View picker, float x, float y) {
        drag(picker, x, y, x, y);
    }

    /**
     * The colour preference: full saturation and value at the current hue, taken with the right oval.
     */
    private Dialog pickBrightColour() throws Exception {
        clickPreference("键盘背景颜色");
        Dialog picker = ShadowDialog.getLatestDialog();
        View view = ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The drag ends at the square's top-right corner. The default background 0xffb6c2c2 has
        // red below equal green and blue, hue 180, so the colour taken is cyan 0xff00ffff.
        drag(view, 108, 108, 158, 58);
        shot(picker.getWindow().getDecorView(), "colour-picker");
        // The right oval closes the picker; what remains is the preference's alert dialog with its
        // positive and negative buttons.
        tap(view, 185, 30);
        assertTrue(!picker.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickButton(int which) {
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        idle();
    }

    private int backgroundPixel(String name) throws Exception {
        View view = show(this.game);
        // Pixel (1, height - 1) is the bottom-left corner of the drawn game view.
        return shot(view, name).getPixel(1, view.getHeight() - 1);
    }

    @Test
    public void appliedColourShowsInGameAndSurvivesRestartCancelLeavesIt() throws Exception {
        openSettings();
        pickBrightColour();
        // Cancelling must leave the default background in the game.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        backToGame();
        assertEquals(DEFAULT_BACKGROUND, backgroundPixel("colour-cancelled"));
        openSettings();
        pickBrightColour();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        backToGame();
        // Hue 180 at full saturation and value is 0xff00ffff.
        int cyan = Color.HSVToColor(new float[]{180, 1, 1});
        assertEquals(cyan, backgroundPixel("colour-applied"));
        ShellTest.stopGame(this.game);
        // After a restart the colour must come back from what was saved, since startGame clears
        // KeyboardState's context.
        this.game = ShellTest.startGame();
        assertEquals(cyan, backgroundPixel("colour-restarted"));
    }

    @Test
    public void restoreDefaultPutsGeneratedKeysBack() throws Exception {
        View view = show(this.game);
        // The layout the game generates for this view size, to compare with after the restore.
        KeyboardLayout generated = KeyboardLayout.portraitLayout(view.getWidth(), view.getHeight());
        KeyboardLayout moved = new KeyboardLayout(generated);
        // Key 4 is moved 20 px down and the background set to 0xff000080, so the restore has both
        // a position and a colour to undo.
        moved.keys[4].offset(0, 20);
        moved.background = 0xff000080;
        JSONObject json = new JSONObject();
        KeyboardLayout.toJson(moved, json);
        // Writes the portrait entry in the same JSON form toJson makes; commit writes at once, so
        // the restart reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("design", 0).edit().putString("port", json.toString()).commit();
        ShellTest.stopGame(this.game);
        this.game = ShellTest.startGame();
        // The restarted game must load the saved, moved layout.
        assertEquals(moved.keys[4], KeyboardState.keyRects[4]);
        openSettings();
        clickPreference("恢复默认按键布局");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        backToGame();
        assertEquals(generated.keys[4], KeyboardState.keyRects[4]);
        assertEquals(DEFAULT_BACKGROUND, backgroundPixel("layout-restored"));
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("design", 0).getString("port", null);
        // The saved entry must also hold the generated position of key 4, not the moved one.
        assertEquals(generated.keys[4], KeyboardLayout.fromJson(new JSONObject(saved), moved).keys[4]);
    }

    @Test
    public void hiddenKeysLeaveTheBoardAlone() throws Exception {
        openSettings();
        // One click of the hide preference, then back to the game.
        clickPreference("隐藏屏幕按键");
        backToGame();
        Bitmap shot = shot(show(this.game), "keys-hidden");
        // With keys hidden, the corner of each of keys 0..8 shows plain background; index 9 is the
        // board rectangle.
        for (int i = 0; i < 9; i++) {
            assertEquals(DEFAULT_BACKGROUND, keyPixel(shot, i));
        }
        Rect board = KeyboardState.boardRect;
        // The board frame is still drawn 2 px below the board.
        assertEquals(FRAME, shot.getPixel(board.centerX(), board.bottom + 2));
    }

    @Test
    public void pickerTakesHueFromRingAndSaturationValueFromSquareLeftOvalResets() {
        int[] picked = new int[1];
        // The picker starts at blue 0xff0000ff, and each confirm stores its colour in picked[0].
        View picker = new ColorPickerView(this.game.get(), color -> picked[0] = color, 0xff0000ff);
        // measure(0, 0) asks for the picker's own size, 216 x 216 at density 1.
        picker.measure(0, 0);
        // The point at hue 120 on the ring keeps the full saturation and value of blue, giving
        // green 0xff00ff00.
        drag(picker, 65.5f, 34.4f, 65.5f, 34.4f);
        tap(picker, 185, 30);
        assertEquals(0xff00ff00, picked[0]);
        // The drag ends past the square's bottom-left corner at (58,158), so the value drops to 0
        // and the colour is black at any hue.
        drag(picker, 108, 108, 58, 208);
        tap(picker, 185, 30);
        assertEquals(0xff000000, picked[0]);
        // The square's centre gives saturation and value 0.5, and the hue is still the 120 taken
        // from the ring.
        drag(picker, 108, 108, 108, 108);
        tap(picker, 185, 30);
        assertEquals(Color.HSVToColor(new float[]{120, 0.5f, 0.5f}), picked[0]);
        // The left oval resets to the starting blue.
        tap(picker, 15, 30);
        tap(picker, 185, 30);
        assertEquals(0xff0000ff, picked[0]);
    }

    @Test
    public void layoutIsKeptPerOrientation() {
        View view = show(this.game);
        int w = view.getWidth();
        int h = view.getHeight();
        openSettings();
        // Sets the colour directly, without the picker, then applies it.
        this.settings.get().onColorChanged(0xff800000);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Landscape, with width and height swapped, keeps the default background and its own
        // generated layout.
        KeyboardState.configure(true, h, w);
        assertEquals(DEFAULT_BACKGROUND, KeyboardState.keyboardBackgroundColor);
        assertEquals(KeyboardLayout.landscapeLayout(h, w).keys[0], KeyboardState.keyRects[0]);
        // Back in portrait, the applied colour and the portrait layout return.
        KeyboardState.configure(false, w, h);
        assertEquals(0xff800000, KeyboardState.keyboardBackgroundColor);
        assertEquals(KeyboardLayout.portraitLayout(w, h).keys[0], KeyboardState.keyRects[0]);
    }
}
