package cn.belrotor.lnx.gmud.simple;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;
import app.compat.WeightedLengthFilter;

/**
 * Builds and shows the name prompt when run; Enter, Ok and cancel all submit the typed text.
 */
class NameInputDialog implements Runnable {
    final GmudActivity activity;
    final int maxLength;

    NameInputDialog(GmudActivity gmudActivity, int i) {
        this.activity = gmudActivity;
        this.maxLength = i;
    }

    public void run() {
        GmudActivity activity2 = this.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity2);
        builder.setTitle("名字：");
        EditText editText = new EditText(activity2);
        editText.setHint("[无名]");
        // A maxLength of 0 allows a weighted length of 12; any other value allows 8.
        editText.setFilters(new InputFilter[]{new WeightedLengthFilter(this.maxLength == 0 ? 12 : 8)});
        editText.setSingleLine(true);
        editText.setOnKeyListener(new EnterKeyListener(this, editText));
        builder.setView(editText);
        builder.setOnCancelListener(new CancelSubmitListener(this, editText));
        builder.setPositiveButton("Ok", new OkSubmitListener(this, editText));
        builder.show();
    }
}
