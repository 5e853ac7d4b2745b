/*
 * Base service that puts itself in the foreground through whichever platform call exists, and
 * counts bindings so queued stop requests can be dropped. onCreate must run before the compat
 * start and stop methods: it finds startForeground and stopForeground by reflection, or falls back
 * to setForeground plus a notification posted by hand. Each start request records its start id and
 * passes the intent to the subclass's onHandleIntent. ServiceHandler reads the bind count and last
 * start id and stops the service only when nothing is bound; clearing the handler's messages
 * cancels such a stop.
 */
package app.compat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class CompatForegroundService extends Service {
    /**
     * Parameter types for looking up startForeground(int, Notification), stopForeground(boolean)
     * and setForeground(boolean) with getMethod.
     */
    @SuppressWarnings("rawtypes")
    private static final Class[] START_FOREGROUND_SIGNATURE = new Class[]{
            int.class, Notification.class};
    @SuppressWarnings("rawtypes")
    private static final Class[] STOP_FOREGROUND_SIGNATURE = new Class[]{
            boolean.class};
    @SuppressWarnings("rawtypes")
    private static final Class[] SET_FOREGROUND_SIGNATURE = new Class[]{
            boolean.class};

    /**
     * onBind and onRebind raise it and onUnbind lowers it; isBound treats any positive count as
     * bound.
     */
    private int bindCount = 0;
    private Handler handler;
    /**
     * Stays -1 until the first start request; stopSelfResult stops the service only if no newer
     * start has arrived since this id.
     */
    private int lastStartId = -1;

    private NotificationManager notificationManager;

    /**
     * Looked up only when startForeground or stopForeground is missing, and only then used.
     */
    private Method setForegroundMethod;

    // startForeground is used if and only if startForegroundMethod is defined
    private Method startForegroundMethod;
    private Method stopForegroundMethod;

    protected static final int getLastStartId(CompatForegroundService service) {
        return service.lastStartId;
    }

    public CompatForegroundService() {
        // A Handler built without a Looper argument attaches to the looper of the thread that
        // constructs the service.
        handler = new ServiceHandler(this);
    }

    /**
     * Removes any pending stops.
     */
    private void removePendingStops() {
        // A null token matches every callback and message, so all queued stops are dropped.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Failures thrown inside the called method or by access checks are only printed, and the
     * caller goes on as if the call had succeeded.
     */
    private void invokeQuietly(final Method method, final Object[] args) {
        try {
            method.invoke(this, args);
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void stopForegroundCompat(final int id) {
        // If we have the new stopForeground API, then use it.
        if (stopForegroundMethod != null) {
            // Passing true also removes the notification that startForeground showed.
            invokeQuietly(stopForegroundMethod, new Object[]{true});
        } else {
            // Fall back on the old API.
            notificationManager.cancel(id);
            invokeQuietly(setForegroundMethod, new Object[]{false});
        }
    }

    public void startForegroundCompat(final int id,
                                      final Notification notification) {
        if (startForegroundMethod != null) {
            invokeQuietly(startForegroundMethod,
                    new Object[]{id, notification});
        } else {
            // Fall back on the old API.
            invokeQuietly(setForegroundMethod, new Object[]{true});
            // The old API shows no notification of its own, so it is posted here under id;
            // stopForegroundCompat needs the same id to cancel it.
            notificationManager.notify(id, notification);
        }
    }

    protected abstract void onHandleIntent(Intent intent);

    /**
     * Clears any pending stops.
     */
    protected final void resetPendingStops() {
        removePendingStops();
    }

    protected boolean isBound() {
        return bindCount > 0;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        ++bindCount;
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        try {
            // getMethod searches the runtime subclass's public methods, inherited ones included,
            // so the Service methods are found there.
            startForegroundMethod = getClass().getMethod("startForeground",
                    START_FOREGROUND_SIGNATURE);
            stopForegroundMethod = getClass().getMethod("stopForeground",
                    STOP_FOREGROUND_SIGNATURE);
            resetPendingStops();
        } catch (final NoSuchMethodException e) {
            // 如果没有 startForegound 方法，则调用 setForeground 方法
            // Running on an older platform.
            startForegroundMethod = null;
            // Both are cleared even if only startForeground was found, so the newer pair is used
            // together or not at all.
            stopForegroundMethod = null;
            try {
                setForegroundMethod = getClass().getMethod("setForeground",
                        SET_FOREGROUND_SIGNATURE);
                resetPendingStops();
            } catch (final NoSuchMethodException ex) {
                // Service creation fails, because neither path could put the service in the
                // foreground.
                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removePendingStops();
    }

    @Override
    public void onRebind(final Intent intent) {
        ++bindCount;
        super.onRebind(intent);
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        // Older entry point. onStartCommand below handles a start the same way and does not call
        // this method, so no start is handled twice.
        lastStartId = startId;
        onHandleIntent(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        lastStartId = startId;
        onHandleIntent(intent);
        // The service is not restarted if its process is killed after this start.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        --bindCount;
        if (bindCount <= 0) {
            resetPendingStops();
        }
        // Returning true makes the system call onRebind on the next bind, which restores the
        // count.
        return true;
    }

}
