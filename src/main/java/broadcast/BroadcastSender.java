/*
 * Sends the camera scan's "MRZCameraPA" result inside the app through LocalBroadcastManager.
 * instance is made by idbox.BroadcastSender.startCameraScan, before CaptureActivity starts.
 */
package broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class BroadcastSender {
    public static BroadcastSender instance;
    public final LocalBroadcastManager manager;

    public BroadcastSender(Context context) {
        this.manager = LocalBroadcastManager.getInstance(context);
    }

    public final void sendBroadcast(Intent intent) {
        this.manager.sendBroadcast(intent);
    }
}
