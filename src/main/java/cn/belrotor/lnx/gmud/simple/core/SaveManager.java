package cn.belrotor.lnx.gmud.simple.core;

/**
 * The character lives in memory only, so clearing it deletes it: the game loop then asks for a
 * new name.
 */
class SaveManager {
    static void clear() {
        GameState.player = null;
    }
}
