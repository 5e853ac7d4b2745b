/*
 * Relays core engine events to the listener and observer held on the app. It reads those fields on
 * every call, so one set or cleared later takes effect without registering again.
 */
package cn.belrotor.lnx.gmud.simple;

import cn.belrotor.lnx.gmud.simple.core.EventListener;

class CallbackForwarder implements EventListener {
    final GmudApp app;

    CallbackForwarder(GmudApp gmudApp) {
        this.app = gmudApp;
    }

    @Override
    public void onEvent(int kind) {
        if (this.app.eventListener != null) {
            this.app.eventListener.onEvent(kind);
        }
    }

    /**
     * The two-argument event goes to both the listener and the observer, listener first, and a
     * null target is skipped.
     */
    @Override
    public void onEvent(long playerId, int objectId) {
        if (this.app.eventListener != null) {
            this.app.eventListener.onEvent(playerId, objectId);
        }
        if (this.app.eventObserver != null) {
            this.app.eventObserver.onEvent(playerId, objectId);
        }
    }
}
