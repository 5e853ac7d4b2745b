/*
 * Static entry point that forwards init, onPause and onResume to one shared SessionTracker and
 * switches Logger.debug on or off.
 */
package com.umeng.agent;

import android.content.Context;

/**
 * Scene 对外接口
 */
public class Scene {

	/**
	 * Created once when the class loads and used by every call.
	 */
	private static final SessionTracker delegate = new SessionTracker();

    /**
     * 初始化Scene
     */
    public static void init(Context context) {
        delegate.init(context);
    }

    /**
     * 设置Debug模式
     */
    public static void setDebugMode(boolean isdebug) {
        com.umeng.common.Logger.debug = isdebug;
    }

    public static void onPause(final Context context) {
    	delegate.onPause(context);
    }

    public static void onResume(final Context context) {
    	delegate.onResume(context);
    }
}
