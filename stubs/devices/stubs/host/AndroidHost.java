/*
 * Stand-in for the Android system around the app under Robolectric (tests and the launcher only).
 * Robolectric records what the app asks of the system but does not carry it out; this host does:
 * it launches MainActivity as the launcher would (notification and camera permissions granted,
 * "Appear on top" allowed), runs each service the app starts (onCreate once, onStartCommand per
 * start) and lists it among the running services, destroys a service that is stopped, hands an
 * intent for the running MainActivity to onNewIntent (singleTask), and turns the main looper.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import renmeren.IDWService;
import renmeren.MainActivity;

public final class AndroidHost {
    public static AndroidHost current;
    public final ActivityManager.RunningServiceInfo serviceInfo = new ActivityManager.RunningServiceInfo();
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication system = shadowOf(app);
    public ActivityController<MainActivity> main;
    public ServiceController<IDWService> service;
    private int startId;
    // The other screens the app opened (settings, camera, system screens), for the user to drive.
    public final List<Intent> startedActivities = new ArrayList<>();

    // Launches MainActivity; once this returns the WebSocket server is started (it may still be
    // binding its port).
    public MainActivity start() {
        current = this;
        serviceInfo.service = new ComponentName(app, IDWService.class);
        system.grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        turnUntil(() -> service != null && service.get().serverTask != null);
        return main.get();
    }

    // One round of the system's work.
    public void turn() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(IDWService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // As on a device, stopSelfResult stops the service only for the latest start id.
            if (shadowOf(service.get()).getStopSelfResultId() != startId) {
                ReflectionHelpers.setField(shadowOf(service.get()), "selfStopped", false);
            }
        }
        if (service != null && (system.getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        for (Intent intent; (intent = system.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                main.newIntent(intent);
            } else {
                startedActivities.add(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The screen of that class the app opened last, taken off the list.
    public Intent startedActivity(Class<?> activity) {
        turn();
        for (int i = startedActivities.size() - 1; i >= 0; i--) {
            if (startedActivities.get(i).getComponent() != null
                    && startedActivities.get(i).getComponent().getClassName().equals(activity.getName())) {
                return startedActivities.remove(i);
            }
        }
        return null;
    }

    // Running from its start until it is stopped, as the system lists it.
    public boolean serviceRunning() {
        return service != null || system.peekNextStartedService() != null;
    }

    public void turnUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            turn();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Stops what the app left running: the service (and with it the server).
    public void close() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        current = null;
    }
}
