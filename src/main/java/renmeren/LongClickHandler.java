/*
 * Long clicks on the info dialog: mode 0 (the WS port) opens SettingActivity for result 9, mode 1
 * (the log label) turns the chip-read log on or off and shows which.
 */
package renmeren;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

public final class LongClickHandler implements View.OnLongClickListener {
    public final MainActivity activity;
    public final int mode;

    public LongClickHandler(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public boolean onLongClick(View view) {
        if (mode == 0) {
            activity.startActivityForResult(new Intent(activity, SettingActivity.class), 9);
        } else {
            activity.scanner.logging = !activity.scanner.logging;
            ((TextView) view).setText(activity.scanner.logging ? "Log: On" : "Log: Off");
        }
        return true;
    }
}
