/*
 * A dialog button handler whose onClick does nothing, so the dialog's own default dismissal is the
 * only effect.
 */
package cn.belrotor.lnx.gmud.simple;

import android.content.DialogInterface;

/**
 * A click listener that does nothing.
 */
class NoOpClickListener implements DialogInterface.OnClickListener {
    final GmudActivity activity;

    NoOpClickListener(GmudActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
    }
}
