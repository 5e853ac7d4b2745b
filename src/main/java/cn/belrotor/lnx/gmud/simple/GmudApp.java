package cn.belrotor.lnx.gmud.simple;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.umeng.agent.Scene;

import cn.belrotor.lnx.gmud.simple.core.EventListener;
import cn.belrotor.lnx.gmud.simple.core.GameState;

/**
 * Holds the shell's event targets. The core only knows the forwarder registered here, so the
 * activity that currently shows the game can take over by setting eventListener.
 */
public class GmudApp extends Application {
    EventListener eventListener;
    EventListener eventObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The analytics stand-in logs its sessions only in a debuggable build.
        Scene.setDebugMode((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        Scene.init(this);
        GameState.listener = new CallbackForwarder(this);
    }
}
