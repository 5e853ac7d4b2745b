package cn.belrotor.lnx.gmud.simple;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

class EnterKeyListener implements View.OnKeyListener {
    final NameInputDialog nameDialog;
    final EditText editText;

    EnterKeyListener(NameInputDialog nameDialog2, EditText editText2) {
        this.nameDialog = nameDialog2;
        this.editText = editText2;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Submits once per press: 66 is KEYCODE_ENTER and 1 is ACTION_UP.
        if (keyCode == 66 && event.getAction() == 1) {
            GmudActivity.submitName(this.nameDialog.activity, this.editText.getText().toString());
        }
        // Returns false so the EditText still handles the key.
        return false;
    }
}
