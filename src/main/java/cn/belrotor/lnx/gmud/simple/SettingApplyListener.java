/*
 * Dialog button handler that calls the activity's onApply for whichever button it is attached to.
 */
package cn.belrotor.lnx.gmud.simple;

import android.content.DialogInterface;

class SettingApplyListener implements DialogInterface.OnClickListener {
    final SettingActivity activity;

    SettingApplyListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.onApply();
    }
}
