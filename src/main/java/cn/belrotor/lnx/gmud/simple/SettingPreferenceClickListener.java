/*
 * Calls the activity's onPreferenceClicked on each click of the preference, then returns false, so
 * the framework's default click handling still runs.
 */
package cn.belrotor.lnx.gmud.simple;

import android.preference.Preference;

class SettingPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SettingActivity activity;

    SettingPreferenceClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        this.activity.onPreferenceClicked();
        return false;
    }
}
