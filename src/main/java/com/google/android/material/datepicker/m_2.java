/*
 * The app's click listener for SettingActivity's Exit button (kind 4): stops the server and the
 * service and closes the app.
 */
package com.google.android.material.datepicker;

import android.content.Intent;
import android.view.View;

import renmeren.IDWService;
import renmeren.SettingActivity;

public final class m_2 implements View.OnClickListener {
    public final int kind;
    public final Object owner;

    public m_2(int kind, Object owner) {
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
