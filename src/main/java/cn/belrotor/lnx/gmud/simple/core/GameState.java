package cn.belrotor.lnx.gmud.simple.core;

import android.content.Context;
import android.graphics.Rect;

import java.util.Arrays;

/**
 * The game thread and its loop, the character, the waits for keys and time. Key bits: 1 exit,
 * 2 enter, 4 down, 8 left, 16 up, 32 right.
 */
public class GameState {
    /** One clock tick, in ms; Ticker adds five game seconds per tick. */
    static final int TICK_MS = 1000;
    /** How far the map scrolls per step once the player walks at its edge. */
    static final int SCROLL_STEP = 8;

    public static PlayerState player;
    /** Where the game asks the app for a name: onEvent(kind) with the name prompt's kind. */
    public static EventListener listener;
    static final Tiles Panel = Tiles.getInstance();
    static final Session session = new Session();
    static final Rect boardRect = new Rect();
    private static Thread thread;
    private static boolean askingName;
    private static String name;

    /** Counts kept per session; beating the bandit takes one off each. */
    static final class Session {
        final Counter primary = new Counter();
        final Counter secondary = new Counter();
    }

    static final class Counter {
        int remaining;
    }

    /**
     * Starts the game thread unless it runs already.
     */
    public static synchronized void start(Context context) {
        if (thread == null || !thread.isAlive()) {
            ImageLoader.assets = context.getAssets();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "game");
            thread.start();
        }
    }

    /**
     * Takes the first name submitted for the open request; later ones are ignored.
     */
    public static synchronized void submitName(String s) {
        if (askingName) {
            askingName = false;
            name = s;
        }
    }

    public static void setBoardRect(Rect rect) {
        boardRect.set(rect);
    }

    /**
     * Runs while KeyHandler is active: a new character when there is none, then one action per
     * key press and a clock tick every TICK_MS.
     */
    static void loop() {
        KeyHandler.activate();
        long nextTick = System.currentTimeMillis() + TICK_MS;
        while (KeyHandler.active) {
            if (player == null) {
                newCharacter();
            }
            int keys = KeyHandler.keyState;
            if (keys != 0 && player != null) {
                KeyHandler.clearState();
                act(keys);
                // A key that closed a text box during the action must not act again.
                KeyHandler.clearState();
                Effects.flush();
            }
            if (System.currentTimeMillis() >= nextTick && player != null) {
                Ticker.tick();
                nextTick += TICK_MS;
                // People who come back show at once.
                Panel.scrollTo(-1);
                Effects.flush();
            }
            sleep(20);
        }
    }

    static void act(int keys) {
        if ((keys & 8) != 0) {
            Panel.moveLeft(SCROLL_STEP);
        } else if ((keys & 32) != 0) {
            Panel.moveRight(SCROLL_STEP);
        } else if ((keys & 16) != 0) {
            Panel.processEvent();
        } else if ((keys & 4) != 0) {
            Panel.checkExit();
        } else if ((keys & 2) != 0) {
            // Facing the screen is the stance in which the player can act; the map is drawn again
            // over the text boxes the action left.
            Panel.setPosition(-1, 0);
            Panel.triggerEvent();
            Panel.scrollTo(-1);
        }
    }

    /**
     * Asks the app for a name and starts the world afresh for the new character in the first map.
     */
    static void newCharacter() {
        synchronized (GameState.class) {
            name = null;
            askingName = true;
        }
        listener.onEvent(0);
        String s = null;
        while (s == null && KeyHandler.active) {
            sleep(50);
            synchronized (GameState.class) {
                s = name;
            }
        }
        if (s == null) {
            return;
        }
        player = new PlayerState(s);
        Arrays.fill(EventScript.state, 0);
        EventScript.resetSlots();
        Ticker.resetSlots();
        for (int i = 0; i < 180; i++) {
            MonsterData.redrawCell(i);
        }
        Panel.reset();
        Panel.loadFaces(player.spriteSet);
        Panel.loadMap(0);
        Panel.setPosition(0, 4);
        Panel.scrollTo(0);
        Effects.flush();
    }

    /**
     * Waits for any key and returns its bits, leaving them set so that pollInput can take the key
     * that closed a text box as its answer. Keys pressed before the wait are dropped.
     */
    static int waitKey() {
        KeyHandler.clearState();
        int keys = 0;
        while (keys == 0 && KeyHandler.active) {
            sleep(20);
            keys = KeyHandler.keyState;
        }
        return keys;
    }

    /**
     * Waits until a key in mask is down, consumes it and returns its bits within mask.
     */
    static int pollInput(int mask) {
        int keys = 0;
        while (keys == 0 && KeyHandler.active) {
            keys = KeyHandler.keyState & mask;
            if (keys == 0) {
                sleep(20);
            }
        }
        KeyHandler.clearState();
        return keys;
    }

    /**
     * Shows the board as drawn so far, then waits.
     */
    static void delay(int ms) {
        Effects.flush();
        sleep(ms);
    }

    static void refresh() {
        Effects.flush();
    }

    /**
     * The clock runs in game seconds; the smithy measures its waits with it.
     */
    static void setClock(int minutes, int seconds) {
        player.time = minutes * 60 + seconds;
    }

    /**
     * A beaten player is carried home.
     */
    static void handleDefeat() {
        Panel.loadMap(0);
        Panel.setPosition(0, 4);
    }

    static void resumeAfterDefeat() {
        Panel.scrollTo(0);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
