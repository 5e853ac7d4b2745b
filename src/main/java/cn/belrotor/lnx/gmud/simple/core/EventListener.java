package cn.belrotor.lnx.gmud.simple.core;

/**
 * Receives the game's requests to the app. The game thread calls onEvent(kind) when it needs a
 * character name; kind is the name prompt's kind.
 */
public interface EventListener {
    void onEvent(int kind);

    void onEvent(long playerId, int objectId);
}
