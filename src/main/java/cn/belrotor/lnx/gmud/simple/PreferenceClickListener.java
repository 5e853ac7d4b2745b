/*
 * Forwards a preference click to the settings activity's handler.
 */
package cn.belrotor.lnx.gmud.simple;

import android.preference.Preference;

class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SettingActivity activity;

    PreferenceClickListener(SettingActivity settingActivity) {
        this.activity = settingActivity;
    }

    public boolean onPreferenceClick(Preference preference) {
        this.activity.handlePreferenceClick();
        // Returning false reports the click as unhandled, so the preference's default click
        // behavior still runs.
        return false;
    }
}
