/*
 * Stand-in for the analytics SDK, which is not rebuilt: it keeps the session's start and pause
 * times and logs them when Logger.debug is set; nothing is sent anywhere.
 */
package com.umeng.agent;

import android.content.Context;
import android.util.Log;

import com.umeng.common.Logger;

public class SessionTracker {
    private static final String TAG = "SessionTracker";
    private long startTime;
    private long pauseTime;

    public void init(Context context) {
        log("init " + context.getPackageName());
    }

    public void onResume(Context context) {
        this.startTime = System.currentTimeMillis();
        log("session start " + context.getClass().getSimpleName() + " at " + this.startTime);
    }

    public void onPause(Context context) {
        this.pauseTime = System.currentTimeMillis();
        log("session pause " + context.getClass().getSimpleName() + " at " + this.pauseTime
                + " after " + (this.pauseTime - this.startTime) + " ms");
    }

    private static void log(String message) {
        if (Logger.debug) {
            Log.d(TAG, message);
        }
    }
}
