/*
 * Dialog button handler that dismisses the dialog it is attached to, whichever button was pressed;
 * the activity reference is only stored.
 */
package cn.belrotor.lnx.gmud.simple;

import android.content.DialogInterface;

class CancelDismissListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    CancelDismissListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
