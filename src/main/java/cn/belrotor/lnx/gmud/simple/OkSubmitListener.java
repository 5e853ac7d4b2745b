/*
 * Submits the name field's current text to the activity when the dialog's Ok button is pressed,
 * ignoring the button index passed in.
 */
package cn.belrotor.lnx.gmud.simple;

import android.content.DialogInterface;
import android.widget.EditText;

class OkSubmitListener implements DialogInterface.OnClickListener {
    final NameInputDialog nameDialog;
    final EditText editText;

    OkSubmitListener(NameInputDialog nameDialog, EditText editText) {
        this.nameDialog = nameDialog;
        this.editText = editText;
    }

    public void onClick(DialogInterface dialog, int which) {
        GmudActivity.submitName(this.nameDialog.activity, this.editText.getText().toString());
    }
}
