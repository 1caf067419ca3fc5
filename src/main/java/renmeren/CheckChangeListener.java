/*
 * SettingActivity's autostart box: its state is saved under "autostart".
 */
package renmeren;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Its prefs are the SharedPreferences that each toggle writes to.
     */
    public final SettingActivity activity;
    public final CheckBox checkBox;

    public CheckChangeListener(SettingActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // apply() updates memory at once and writes to disk in the background, so a toggle does
        // not block the UI thread; each toggle overwrites the last value.
        activity.prefs.edit().putBoolean("autostart", checked).apply();
    }
}
