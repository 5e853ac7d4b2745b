/*
 * Callback that receives one packed color int when a color is picked.
 */
package cn.belrotor.lnx.gmud.simple;

public interface ColorChangeListener {
    void onColorChanged(int color);
}
