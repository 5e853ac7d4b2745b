package cn.belrotor.lnx.gmud.simple;

/**
 * Something that edits a key layout: KeyboardState.applyTo hands it the live layout and loadFrom
 * takes its layout back.
 */
interface LayoutHolder {
    KeyboardLayout getLayout();

    void setLayout(KeyboardLayout layout);
}
