/*
 * Dispatches guard messages to the guard server on the looper of the thread that created this
 * handler.
 */
package cn.belrotor.lnx.gmud.simple;

import android.os.Handler;
import android.os.Message;

/**
 * A handler that forwards guard messages to the server.
 */
final class GuardMessageHandler extends Handler {
    final GuardServer server;

    GuardMessageHandler(GuardServer guardServer) {
        this.server = guardServer;
    }

    public void handleMessage(Message message) {
        switch (message.what) {
            // Only code 4097 triggers the server's guard event, and the base Handler ignores other
            // codes.
            case 4097:
                this.server.handleGuardEvent();
                break;

            default:
                super.handleMessage(message);
                break;
        }
    }
}
