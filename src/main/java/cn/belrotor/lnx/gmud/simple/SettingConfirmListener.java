/*
 * Dialog button handler that calls the activity's onConfirm for whichever button it is attached
 * to.
 */
package cn.belrotor.lnx.gmud.simple;

import android.content.DialogInterface;

class SettingConfirmListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    SettingConfirmListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.onConfirm();
    }
}
