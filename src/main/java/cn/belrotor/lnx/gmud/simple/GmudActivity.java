package cn.belrotor.lnx.gmud.simple;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.umeng.agent.Scene;

import cn.belrotor.lnx.gmud.simple.core.EventListener;
import cn.belrotor.lnx.gmud.simple.core.GameState;
import cn.belrotor.lnx.gmud.simple.core.KeyHandler;

/**
 * The game's screen. The game itself runs on the core's own thread; this activity shows it, passes
 * keys on, asks for names when the core needs one, and keeps a guard service while in the
 * background.
 */
public class GmudActivity extends Activity implements EventListener {
    private Show show;
    /**
     * Set while the guard service was started by onPause and not yet told that the game returned.
     */
    private boolean guarded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyboardState.init(getApplicationContext());
        this.show = new Show(this);
        setContentView(this.show);
        ((GmudApp) getApplication()).eventListener = this;
        GameState.start(getApplicationContext());
    }

    /**
     * Called from the game thread; the prompt is built on the UI thread.
     */
    @Override
    public void onEvent(int kind) {
        runOnUiThread(new NameInputDialog(this, kind));
    }

    /**
     * The core sends the activity nothing else.
     */
    @Override
    public void onEvent(long playerId, int objectId) {
    }

    /**
     * Enter, Ok and Back all land here; the core keeps only the first name per prompt.
     */
    static void submitName(GmudActivity activity, String name) {
        GameState.submitName(name);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyHandler.handleKey(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        KeyHandler.handleKey(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Scene.onResume(this);
        KeyboardState.setDrawEnabled(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hide_keys", false));
        AutoDrawThread drawThread = new AutoDrawThread(this.show);
        this.show.drawThread = drawThread;
        drawThread.start();
        if (this.guarded) {
            this.guarded = false;
            startService(new Intent(this, GuardServer.class).putExtra(GuardServer.EXTRA_RETURNED, true));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Scene.onPause(this);
        this.show.drawThread = null;
        startService(new Intent(this, GuardServer.class));
        this.guarded = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("设置");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingActivity.class));
        return true;
    }
}
