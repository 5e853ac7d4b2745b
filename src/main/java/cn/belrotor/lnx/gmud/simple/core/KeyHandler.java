package cn.belrotor.lnx.gmud.simple.core;

import android.view.KeyEvent;

/******************************************************************************
 * Keyboard input handling. Maps key codes to the internal keyState bitmask.
 ******************************************************************************/
public class KeyHandler {


    public static boolean active = false;

    static int keyState     = 0;
    static int lastKeyCode  = 0;
    static int idleKeyCode  = -1;

    /**
     * Android key codes, indexed by the position used in mapKeyToState.
     */
    private static final byte[] keyCodes = new byte[9];

    private static int savedState   = 0;
    private static int spareState   = 0;



    /**
     * Activates the keyboard handler, initializes the key code array
     * and clears the key state.
     */
    protected static void activate() {
        active = true;
        initKeyCodes();
        clearState();
    }

    /**
     * Sets both the current and the saved key state.
     */
    public static synchronized void setState(int state) {
        keyState = state;
        savedState = state;
    }

    /**
     * Returns false on every path, so the event is never consumed. Only ACTION_UP clears
     * lastKeyCode, which lets the same key register on its next press.
     */
    public static boolean handleKey(int keyCode, KeyEvent event) {
        if (!active) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mapKeyToState(keyCode);
            return false;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            lastKeyCode = 0;
        }
        return false;
    }

    static void clearIdle() {
    }

    /**
     * Maps a raw key code to the keyState bitmask.
     * Only registers a new state when the key code actually changes
     * (to avoid repeat-key flooding).
     */
    static synchronized void mapKeyToState(int keyCode) {
        int i;
        // An unmapped key leaves i at 9, which no case matches. keyState then stays unchanged, but
        // lastKeyCode is still updated.
        for (i = 0; i < 9 && keyCode != keyCodes[i]; i++) { }
        // Repeated ACTION_DOWN events for a held key carry the same code and are ignored until a
        // release.
        boolean isNewKey = (keyCode != lastKeyCode);
        lastKeyCode = keyCode;

        if (isNewKey) {
            switch (i) {
                case 0:
                    keyState = 16;
                    break;
                case 1:
                    keyState = 4;
                    break;
                case 2:
                    keyState = 8;
                    break;
                case 3:
                    keyState = 32;
                    break;
                case 4:
                    // 72 is 64 plus 8, so this key also sets the bit used by keyCodes[2].
                    keyState = 72;
                    break;
                case 5:
                    // 160 is 128 plus 32, so this key also sets the bit used by keyCodes[3].
                    keyState = 160;
                    break;
                case 6:
                    keyState = 2;
                    break;
                case 7:
                    keyState = 1;
                    break;
                case 8:
                    keyState = 256;
                    break;
            }
        }

    }

    /**
     * Stops processing keys.
     */
    static synchronized void deactivate() {
        active = false;
    }

    /**
     * Clears the key state.
     */
    static synchronized void clearState() {
        keyState = 0;
    }

    /**
     * Returns the saved key state.
     */
    protected static synchronized int getSavedState() {
        return savedState;
    }

    /**
     * Initialize the key code lookup array.
     */
    private static void initKeyCodes() {
        // The array order must match the case numbers in mapKeyToState.
        keyCodes[0] = KeyEvent.KEYCODE_W;
        keyCodes[1] = KeyEvent.KEYCODE_S;
        keyCodes[2] = KeyEvent.KEYCODE_DPAD_LEFT;
        keyCodes[3] = KeyEvent.KEYCODE_DPAD_RIGHT;
        keyCodes[4] = KeyEvent.KEYCODE_A;
        keyCodes[5] = KeyEvent.KEYCODE_D;
        keyCodes[6] = KeyEvent.KEYCODE_E;
        keyCodes[7] = KeyEvent.KEYCODE_Q;
        keyCodes[8] = KeyEvent.KEYCODE_F;
    }
}
