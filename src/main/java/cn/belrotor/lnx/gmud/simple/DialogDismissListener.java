/*
 * Dialog button handler that only dismisses the dialog on any button; the activity it holds is not
 * touched.
 */
package cn.belrotor.lnx.gmud.simple;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    DialogDismissListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
