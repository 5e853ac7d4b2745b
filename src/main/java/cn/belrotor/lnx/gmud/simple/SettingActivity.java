package cn.belrotor.lnx.gmud.simple;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.umeng.agent.Scene;

/**
 * The game's settings: the keyboard background colour and the default key layout act on
 * KeyboardState at once and are kept in the prefs "design"; the "hide_keys" check box is applied
 * by GmudActivity when the game resumes.
 */
public class SettingActivity extends PreferenceActivity implements LayoutHolder, ColorChangeListener {
    private KeyboardLayout layout;
    /**
     * The colour picked last, waiting for the apply dialog.
     */
    private int pickedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        findPreference("keyboard_color").setOnPreferenceClickListener(new PreferenceClickListener(this));
        findPreference("reset_layout").setOnPreferenceClickListener(new SettingPreferenceClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Scene.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Scene.onPause(this);
    }

    /**
     * The keyboard colour preference: pick a colour, starting from the current one.
     */
    void handlePreferenceClick() {
        new ColorPickerDialog(this, this, KeyboardState.keyboardBackgroundColor).show();
    }

    @Override
    public void onColorChanged(int color) {
        this.pickedColor = color;
        new AlertDialog.Builder(this)
                .setTitle("使用这个键盘背景颜色？")
                .setPositiveButton("确定", new SettingApplyListener(this))
                .setNegativeButton("取消", new CancelDismissListener(this))
                .show();
    }

    void onApply() {
        KeyboardState.applyTo(this);
        this.layout.background = this.pickedColor;
        KeyboardState.loadFrom(this);
        KeyboardState.saveTo(this);
    }

    /**
     * The default layout preference: confirm first.
     */
    void onPreferenceClicked() {
        new AlertDialog.Builder(this)
                .setTitle("恢复默认按键布局？")
                .setPositiveButton("确定", new SettingConfirmListener(this))
                .setNegativeButton("取消", new DialogDismissListener(this))
                .show();
    }

    void onConfirm() {
        KeyboardState.reload();
        KeyboardState.saveTo(this);
    }

    @Override
    public KeyboardLayout getLayout() {
        return this.layout;
    }

    @Override
    public void setLayout(KeyboardLayout layout) {
        this.layout = layout;
    }
}
