/*
 * Stand-in for the system's list of running services (tests and the launcher only): as on a
 * device, a service counts as running from the moment the app starts it until it is stopped, so
 * MainActivity's isServiceRunning starts IDWService once. AndroidHost keeps the list.
 */
package stubs.host;

import android.app.ActivityManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowRunningServices extends ShadowActivityManager {
    @Implementation
    @Override
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (AndroidHost.current != null && AndroidHost.current.serviceRunning()) {
            running.add(AndroidHost.current.serviceInfo);
        }
        return running;
    }
}
