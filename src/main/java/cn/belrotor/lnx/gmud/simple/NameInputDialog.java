/*
 * Builds and shows the name-entry dialog as a Runnable, so it can be posted to the UI thread. The
 * single-line field has three submit paths (Enter release, cancel and Ok), and each passes the
 * field's text to GmudActivity.submitName with this object's activity.
 */
package cn.belrotor.lnx.gmud.simple;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;
import app.compat.WeightedLengthFilter;

class NameInputDialog implements Runnable {
    final GmudActivity activity;
    final int kind;

    NameInputDialog(GmudActivity gmudActivity, int kind) {
        this.activity = gmudActivity;
        this.kind = kind;
    }

    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("名字：");
        EditText editText = new EditText(this.activity);
        // The hint only shows while the field is empty, and an empty submit passes an empty
        // string, not the hint.
        editText.setHint("[无名]");
        // Kind 0 allows a weighted length of 12; any other kind allows 8.
        editText.setFilters(new InputFilter[]{new WeightedLengthFilter(this.kind == 0 ? 12 : 8)});
        editText.setSingleLine(true);
        editText.setOnKeyListener(new EnterKeyListener(this, editText));
        builder.setView(editText);
        // Cancelling also submits, so backing out still sends whatever text is in the field.
        builder.setOnCancelListener(new CancelSubmitListener(this, editText));
        builder.setPositiveButton("Ok", new OkSubmitListener(this, editText));
        builder.show();
    }
}
