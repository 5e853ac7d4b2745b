/*
 * Handles every message, whatever its content, by stopping the owning service under its latest
 * start id, unless a client is bound.
 */
package app.compat;

import android.os.Handler;
import android.os.Message;

class ServiceHandler extends Handler {

    final CompatForegroundService service;

    ServiceHandler(CompatForegroundService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (!service.isBound())
            service.stopSelfResult(CompatForegroundService.getLastStartId(service));
    }

}
