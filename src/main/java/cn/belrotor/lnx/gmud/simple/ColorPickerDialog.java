package cn.belrotor.lnx.gmud.simple;

import android.app.Dialog;
import android.content.Context;

/**
 * Shows a ColorPickerView; tapping its right-hand oval reports the colour to listener and closes
 * the dialog (ColorSelectListener).
 */
class ColorPickerDialog extends Dialog {
    final ColorChangeListener listener;

    ColorPickerDialog(Context context, ColorChangeListener listener, int initialColor) {
        super(context);
        this.listener = listener;
        setTitle("键盘背景颜色");
        setContentView(new ColorPickerView(context, new ColorSelectListener(this), initialColor));
    }
}
