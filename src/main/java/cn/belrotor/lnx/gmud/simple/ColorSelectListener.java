/*
 * Passes a picked color on to the dialog's own listener, then dismisses the dialog, so each
 * selection closes it.
 */
package cn.belrotor.lnx.gmud.simple;

class ColorSelectListener implements ColorChangeListener {
    final ColorPickerDialog dialog;

    ColorSelectListener(ColorPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onColorChanged(int color) {
        this.dialog.listener.onColorChanged(color);
        this.dialog.dismiss();
    }
}
