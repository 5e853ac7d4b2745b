/*
 * Tests the Android shell under Robolectric and provides the static helpers SettingTest imports.
 * startGame and stopGame bring the game up and take it down around each test; idle and waitFor run
 * main looper work; show, shot and keyPixel draw the game view and sample it. The tests cover the
 * board and keys in both orientations, touches turned into KeyHandler bits, the name prompt and
 * its length filter, the service started on pause, session logging and the JSON round trip of
 * layouts. Static state in KeyboardState, GameState and KeyHandler outlives a test, so startGame
 * resets it and tests that change it put it back.
 */
package cn.belrotor.lnx.gmud.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.SpannedString;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.compat.WeightedLengthFilter;
import cn.belrotor.lnx.gmud.simple.core.GameState;
import cn.belrotor.lnx.gmud.simple.core.KeyHandler;

/**
 * The Android shell as the app joins it: start, keys, the name prompt, the guard service
 * and analytics, and the rules under them. SettingTest uses its helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTest {
    /**
     * Pixel colours checked: a released key, a pressed key and the board frame.
     */
    static final int KEY_UP = 0xff3c5a82;
    static final int KEY_DOWN = 0xffb4501e;
    static final int FRAME = 0xff403020;
    private ActivityController<GmudActivity> game;

    /**
     * Starts the game with no character, as Android starts a new process: KeyboardState first
     * forgets the previous test's app.
     */
    static ActivityController<GmudActivity> startGame() throws Exception {
        field(KeyboardState.class, "context").set(null, null);
        // With no character the game asks for a name, which namePromptLimitsByWeightAndSubmitsOnce
        // waits for.
        GameState.player = null;
        ActivityController<GmudActivity> game = Robolectric.buildActivity(GmudActivity.class).setup();
        // Runs looper work posted during setup.
        idle();
        return game;
    }

    /**
     * The core runs its thread while KeyHandler.active.
     */
    static void stopGame(ActivityController<GmudActivity> game) throws Exception {
        game.pause().stop().destroy();
        // Every live thread named "game" is waited for; each pass clears active again and waits up
        // to 100 ms until the thread has ended.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            while (t.getName().equals("game") && t.isAlive()) {
                KeyHandler.active = false;
                t.join(100);
            }
        }
    }

    static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds fields declared by c itself only, private ones included, not
        // inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void idle() {
        // Runs main looper work that is due now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 200 polls of 25 ms, about five seconds, each draining the main looper, where work
        // posted by the game thread runs; the assert below fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static View show(ActivityController<GmudActivity> game) {
        // The first child of the content view is the game's view.
        return ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Draws the view as the screen shows it and keeps the picture under target/shots.
     */
    static Bitmap shot(View view, String name) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target/shots").mkdirs();
        try (OutputStream out = new FileOutputStream("target/shots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /**
     * Inside the key's top-left corner, clear of its label; landscape keys may hang off the left.
     */
    static int keyPixel(Bitmap shot, int key) {
        Rect r = KeyboardState.keyRects[key];
        // Two pixels inside the corner; left is clamped to 0 because a landscape key can start off
        // screen, as key 0 at x = -24 in the 800 x 480 layout.
        return shot.getPixel(Math.max(r.left, 0) + 2, r.top + 2);
    }

    static int savedKeyState() throws Exception {
        // The bit set of keys held in KeyHandler, read by reflection.
        return field(KeyHandler.class, "savedState").getInt(null);
    }

    static MotionEvent touch(int action, Rect key) {
        // The key's centre in the game view's coordinates.
        return MotionEvent.obtain(0, 0, action, key.exactCenterX(), key.exactCenterY(), 0);
    }

    @Before
    public void setUp() throws Exception {
        this.game = startGame();
    }

    @After
    public void tearDown() throws Exception {
        stopGame(this.game);
    }

    private void assertFramedBoardAndKeys(String name, KeyboardLayout expected) throws Exception {
        Bitmap shot = shot(show(this.game), name);
        // Ten rectangles are compared, including the board at index 9; only the nine keys are
        // sampled for colour below.
        for (int i = 0; i < 10; i++) {
            assertEquals(expected.keys[i], KeyboardState.keyRects[i]);
        }
        for (int i = 0; i < 9; i++) {
            assertEquals(KEY_UP, keyPixel(shot, i));
            Rect r = KeyboardState.keyRects[i];
            int white = 0;
            // Columns are clamped to the bitmap, since a landscape key can reach past either edge.
            for (int x = Math.max(r.left, 0); x < Math.min(r.right, shot.getWidth()); x++) {
                for (int y = r.top; y < r.bottom; y++) {
                    // -1 is 0xffffffff, opaque white; more than 3 white pixels inside a key count
                    // as its label.
                    white += shot.getPixel(x, y) == -1 ? 1 : 0;
                }
            }
            assertTrue("label of key " + i, white > 3);
        }
        Rect board = KeyboardState.boardRect;
        // The frame is drawn 2 px below the board.
        assertEquals(FRAME, shot.getPixel(board.centerX(), board.bottom + 2));
    }

    @Test
    public void startShowsFramedBoardAndNineKeysInBothOrientations() throws Exception {
        View view = show(this.game);
        // Robolectric's default qualifiers give a portrait screen.
        assertTrue(view.getHeight() > view.getWidth());
        assertFramedBoardAndKeys("start-port", KeyboardLayout.portraitLayout(view.getWidth(), view.getHeight()));
        RuntimeEnvironment.setQualifiers("+land");
        // The view taken before the change is checked again after it, so the activity must take
        // the change without being recreated.
        this.game.configurationChange();
        idle();
        assertTrue(view.getWidth() > view.getHeight());
        assertFramedBoardAndKeys("start-land", KeyboardLayout.landscapeLayout(view.getWidth(), view.getHeight()));
        Rect board = KeyboardState.boardRect;
        // In landscape the frame also shows 2 px left of the board.
        assertEquals(FRAME, shot(view, "start-land").getPixel(board.left - 2, board.centerY()));
    }

    @Test
    public void touchedKeyShowsPressedAndDrivesKeyHandler() throws Exception {
        View view = show(this.game);
        Rect right = KeyboardState.keyRects[5];
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, right));
        // Key i sets bit i, so key 5 gives 1 << 5 = 32.
        assertEquals(32, savedKeyState());
        assertEquals(KEY_DOWN, keyPixel(shot(view, "touch-right"), 5));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, right));
        // Releasing clears the bit again.
        assertEquals(0, savedKeyState());
        assertEquals(KEY_UP, keyPixel(shot(view, "touch-released"), 5));
    }

    @Test
    public void hitTestSetsOverlappingKeysAndTouchKeepsHighBits() throws Exception {
        Rect[] keys = KeyboardState.keyRects;
        // Key 1 becomes a copy of key 0 shifted half a width right, so the two overlap.
        keys[1].set(keys[0]);
        keys[1].offset(keys[0].width() / 2, 0);
        // A point in the overlap sets both bits, 1 | 2 = 3; key 0's left edge sets only bit 0; a
        // point just above sets none.
        assertEquals(3, KeyboardState.hitTest(keys[0].right - 1, keys[0].top));
        assertEquals(1, KeyboardState.hitTest(keys[0].left, keys[0].top));
        assertEquals(0, KeyboardState.hitTest(keys[0].left, keys[0].top - 1));
        // Bit 9 is set beforehand; a touch on key 1 adds bit 1 and keeps it, 512 | 2, and the
        // release clears only bit 1.
        field(KeyboardState.class, "pressedMask").setInt(null, 1 << 9);
        assertTrue(KeyboardState.onTouch(touch(MotionEvent.ACTION_DOWN, keys[1])));
        assertEquals(512 | 2, savedKeyState());
        assertTrue(KeyboardState.onTouch(touch(MotionEvent.ACTION_UP, keys[1])));
        assertEquals(512, savedKeyState());
        // Cleared so later tests start with nothing pressed.
        field(KeyboardState.class, "pressedMask").setInt(null, 0);
    }

    @Test
    public void namePromptLimitsByWeightAndSubmitsOnce() throws Exception {
        // The prompt appears only once the game thread asks for a name.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(dialog).getView();
        // Wide characters weigh 2 and the limit is 12, so eight of them are cut to six.
        text.setText("一二三四五六七八");
        assertEquals("一二三四五六", text.getText().toString());
        // Two wide characters weigh 4 and eight narrow ones 8, exactly 12, so all are kept.
        text.setText("阿青abcdefgh");
        assertEquals("阿青abcdefgh", text.getText().toString());
        // Enter submits the name; the text set and button click after it must not change the name
        // the player gets.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        text.setText("乙");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> GameState.player != null);
        Object player = GameState.player;
        // The player's name is read by reflection.
        assertEquals("阿青abcdefgh", field(player.getClass(), "name").get(player));
    }

    @Test
    public void backgroundStartsGuardNotificationAndReturnEndsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Pausing starts the service; it is built from the started intent, and start id 1 makes it
        // post a foreground notification.
        this.game.pause();
        GuardServer guard = Robolectric.buildService(GuardServer.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(guard);
        assertNotNull(shadow.getLastForegroundNotification());
        this.game.resume();
        Intent returned = shadowOf(app).getNextStartedService();
        // Resuming starts it again; the same instance gets the new intent with id 2 and must leave
        // the foreground and stop itself.
        guard.onStartCommand(returned, 0, 2);
        idle();
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void analyticsReachTheStandIn() throws Exception {
        // Earlier logs are cleared so only this pause and resume are checked.
        ShadowLog.clear();
        this.game.pause().resume();
        String logs = ShadowLog.getLogsForTag("SessionTracker").toString();
        assertTrue(logs, logs.contains("session pause GmudActivity"));
        assertTrue(logs, logs.contains("session start GmudActivity"));
    }

    @Test
    public void filterWeighsWideCharsTwiceAndKeepsSurrogatePairsWhole() {
        // The limit is in weight units, with wide characters counting 2.
        WeightedLengthFilter filter = new WeightedLengthFilter(12);
        SpannedString empty = new SpannedString("");
        // Seven wide characters weigh 14, so the seventh is cut.
        assertEquals("一二三四五六", filter.filter("一二三四五六七", 0, 7, empty, 0, 0).toString());
        // The field holds 10 narrow characters, so of "中文" (source 2..4) only "中" fits in the 2
        // left.
        assertEquals("中", filter.filter("xx中文", 2, 4, new SpannedString("abcdefghij"), 10, 10).toString());
        // Replacing one wide character (dest 0..1, weight 2) with "ab" (weight 2) fits, and null
        // keeps the input unchanged as InputFilter defines.
        assertNull(filter.filter("ab", 0, 2, new SpannedString("一二三四五六"), 0, 1));
        // The field already weighs 12, so nothing more fits and "" rejects the input.
        assertEquals("", filter.filter("a", 0, 1, new SpannedString("一二三四五六"), 6, 6));
        // With limit 4 the surrogate pair after "a" does not fit in what remains and is dropped
        // whole rather than split; "b" after it is dropped too.
        assertEquals("a", new WeightedLengthFilter(4).filter("a\uD83D\uDE00b", 0, 4, empty, 0, 0).toString());
        // With limit 2 the pair alone is rejected, so it weighs more than 2.
        assertEquals("", new WeightedLengthFilter(2).filter("\uD83D\uDE00", 0, 2, empty, 0, 0).toString());
    }

    @Test
    public void layoutsPlaceBoardAndKeysAndSurviveJson() throws Exception {
        KeyboardLayout port = KeyboardLayout.portraitLayout(480, 800);
        // In 480 x 800 portrait the board, index 9, spans the full width and the top 240 rows;
        // keys are 96 x 32.
        assertEquals(new Rect(0, 0, 480, 240), port.keys[9]);
        assertEquals(new Rect(48, 326, 144, 358), port.keys[0]);
        assertEquals(new Rect(336, 680, 432, 712), port.keys[5]);
        KeyboardLayout land = KeyboardLayout.landscapeLayout(800, 480);
        // In 800 x 480 landscape the board sits 80 px in from each side, and key 0 starts off
        // screen at x = -24.
        assertEquals(new Rect(80, 80, 720, 400), land.keys[9]);
        assertEquals(new Rect(-24, 53, 72, 85), land.keys[0]);
        assertEquals(new Rect(728, 393, 824, 425), land.keys[2]);
        port.background = 0xff123456;
        JSONObject json = new JSONObject();
        KeyboardLayout.toJson(port, json);
        // The layout goes through JSON text and back; although the landscape layout is passed
        // along, the result must carry the portrait size, background and keys.
        KeyboardLayout back = KeyboardLayout.fromJson(new JSONObject(json.toString()), land);
        assertTrue(back.matchesSize(480, 800));
        assertEquals(0xff123456, back.background);
        // Twelve rectangles are compared, more than the board and nine keys checked elsewhere.
        for (int i = 0; i < 12; i++) {
            assertEquals(port.keys[i], back.keys[i]);
        }
    }
}
