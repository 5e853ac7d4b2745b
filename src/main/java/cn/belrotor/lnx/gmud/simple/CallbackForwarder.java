package cn.belrotor.lnx.gmud.simple;

import cn.belrotor.lnx.gmud.simple.core.EventListener;

class CallbackForwarder implements EventListener {
    final GmudApp app;

    CallbackForwarder(GmudApp gmudApp) {
        this.app = gmudApp;
    }

    @Override
    public void onEvent(int object_id) {
        if (this.app.eventListener != null) {
            this.app.eventListener.onEvent(object_id);
        }
    }

    /**
     * Unlike the one-argument form, this also reaches the observer, after the listener; a null
     * target is skipped.
     */
    @Override
    public void onEvent(long player_id, int object_id) {
        if (this.app.eventListener != null) {
            this.app.eventListener.onEvent(player_id, object_id);
        }
        if (this.app.eventObserver != null) {
            this.app.eventObserver.onEvent(player_id, object_id);
        }
    }
}
