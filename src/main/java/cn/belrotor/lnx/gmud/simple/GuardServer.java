package cn.belrotor.lnx.gmud.simple;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import app.compat.CompatForegroundService;

/**
 * Keeps the process in the foreground, with a notification, while the game runs in the
 * background. GmudActivity starts it on pause and starts it again with EXTRA_RETURNED on resume,
 * which ends it through GuardMessageHandler.
 */
public class GuardServer extends CompatForegroundService {
    static final String EXTRA_RETURNED = "returned";
    private static final int NOTIFICATION_ID = 1;
    private GuardMessageHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, whose looper the handler takes.
        this.handler = new GuardMessageHandler(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_RETURNED, false)) {
            this.handler.sendEmptyMessage(4097);
            return;
        }
        PendingIntent back = PendingIntent.getActivity(this, 0, new Intent(this, GmudActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getText(R.string.app_name))
                .setContentText("游戏正在后台运行")
                .setContentIntent(back)
                .build();
        startForegroundCompat(NOTIFICATION_ID, notification);
    }

    void handleGuardEvent() {
        stopForegroundCompat(NOTIFICATION_ID);
        stopSelf();
    }
}
