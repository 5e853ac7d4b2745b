package cn.belrotor.lnx.gmud.simple.core;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the game thread as the app starts it and presses keys as the on-screen keys do, each time
 * waiting until the game waits for a key again.
 */
class GameDriver {
    static final int EXIT = 1, ENTER = 2, DOWN = 4, LEFT = 8, UP = 16, RIGHT = 32;
    static Thread game;

    /**
     * Starts a fresh game whose name prompt is answered with name; the player then stands in the
     * first map.
     */
    static void start(String name) throws Exception {
        stop();
        Random.source = new java.util.Random(7);
        GameState.player = null;
        GameState.listener = new EventListener() {
            @Override
            public void onEvent(int kind) {
                GameState.submitName(name);
            }

            @Override
            public void onEvent(long player, int kind) {
            }
        };
        GameState.start(RuntimeEnvironment.getApplication());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("game") && t.isAlive()) {
                game = t;
            }
        }
        awaitInput();
    }

    static void stop() throws InterruptedException {
        KeyHandler.active = false;
        if (game != null) {
            game.join(5000);
        }
    }

    static void press(int keys) {
        KeyHandler.setState(keys);
        awaitInput();
    }

    static void press(int keys, int times) {
        for (int i = 0; i < times; i++) {
            press(keys);
        }
    }

    /**
     * Waits until the game thread sleeps in a wait for keys: a text box, a prompt, the main loop
     * or a mini-game's frame.
     */
    static void awaitInput() {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (KeyHandler.keyState == 0 && waiting(game.getStackTrace())) {
                return;
            }
            sleep(5);
        }
        fail("the game does not wait for a key: " + Arrays.toString(game.getStackTrace()));
    }

    private static boolean waiting(StackTraceElement[] stack) {
        for (int i = 0; i < stack.length && stack[0].getMethodName().equals("sleep"); i++) {
            String method = stack[i].getMethodName();
            if (stack[i].getClassName().endsWith(".GameState") && !method.equals("sleep")) {
                String caller = i + 1 < stack.length ? stack[i + 1].getClassName() : "";
                return method.equals("waitKey") || method.equals("pollInput")
                        || method.equals("loop") && GameState.player != null
                        || method.equals("delay") && (caller.endsWith("Game"));
            }
        }
        return false;
    }

    /**
     * Where the player stands in the map, in pixels from its left end.
     */
    static int x() throws Exception {
        return field("scrollOffset") + field("playerX");
    }

    private static int field(String name) throws Exception {
        Field f = Tiles.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(GameState.Panel);
    }

    /**
     * Walks until the player stands at x, give or take a step.
     */
    static void walkTo(int x) throws Exception {
        for (int i = 0; i < 400 && Math.abs(x() - x) > 4; i++) {
            press(x() < x ? RIGHT : LEFT);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
