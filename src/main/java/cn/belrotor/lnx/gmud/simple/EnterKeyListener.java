/*
 * Submits the name field's text to the activity when Enter is released inside the name dialog's
 * field.
 */
package cn.belrotor.lnx.gmud.simple;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

class EnterKeyListener implements View.OnKeyListener {
    final NameInputDialog nameDialog;
    final EditText editText;

    EnterKeyListener(NameInputDialog nameDialog, EditText editText) {
        this.nameDialog = nameDialog;
        this.editText = editText;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Submits once per press, on the key's release.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            GmudActivity.submitName(this.nameDialog.activity, this.editText.getText().toString());
        }
        // Returning false leaves the key event unconsumed, so the EditText and dialog still get
        // their own handling of Enter and of every other key.
        return false;
    }
}
