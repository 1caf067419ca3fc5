/*
 * The app's click listener for SettingActivity's Exit button: stops the server and the
 * service and closes the app.
 */
package renmeren;

import android.content.Intent;
import android.view.View;

public final class ExitClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public ExitClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        SettingActivity activity = (SettingActivity) owner;
        Intent intent = new Intent("IDW_ServiceR").putExtra("action", "Stop_Server");
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
        activity.stopService(new Intent(activity.getApplicationContext(), IDWService.class));
        activity.finishAffinity();
    }
}
