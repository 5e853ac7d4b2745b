/*
 * Sends the name field's current text, which may be empty, to the activity when the name dialog is
 * cancelled, so backing out still submits what was typed.
 */
package cn.belrotor.lnx.gmud.simple;

import android.content.DialogInterface;
import android.widget.EditText;

class CancelSubmitListener implements DialogInterface.OnCancelListener {
    final NameInputDialog nameDialog;
    final EditText editText;

    CancelSubmitListener(NameInputDialog nameDialog, EditText editText) {
        this.nameDialog = nameDialog;
        this.editText = editText;
    }

    public void onCancel(DialogInterface dialog) {
        GmudActivity.submitName(this.nameDialog.activity, this.editText.getText().toString());
    }
}
