/*
 * Stand-in for the system's receiver registry (tests and the launcher only): as on a device
 * (Android 11 and later), registering a receiver again with the same filter is ignored, so a
 * broadcast reaches it once. Robolectric would add it twice.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowReceiverRegistry extends ShadowContextImpl {
    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // A registration judged a repeat returns null without looking for a sticky broadcast,
        // while a first one goes to Robolectric. It counts as a repeat when the same receiver
        // object already has a filter with the same actions in the same order; categories and data
        // are not compared.
        return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, flags);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler) {
        return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, permission, scheduler);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
        return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, permission, scheduler, flags);
    }

    private static boolean registered(BroadcastReceiver receiver, IntentFilter filter) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == receiver && actions(wrapper.intentFilter).equals(actions(filter))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> actions(IntentFilter filter) {
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < filter.countActions(); i++) {
            actions.add(filter.getAction(i));
        }
        return actions;
    }
}
