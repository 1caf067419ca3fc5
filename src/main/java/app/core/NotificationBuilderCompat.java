/*
 * Static helpers that apply one Notification.Builder setting each, and register a BroadcastReceiver
 * with Context.RECEIVER_NOT_EXPORTED so broadcasts from other apps are not delivered to it. The
 * builder methods return the builder for chaining, except setGroupAlertAll, which changes it in
 * place and returns nothing. The clear methods pass null or 0L to the matching setter.
 */
package app.core;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class NotificationBuilderCompat {

    public static Notification.Builder setBadgeIconTypeNone(Notification.Builder builder) {
        return builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void setGroupAlertAll(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }

    public static void registerUnexportedReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static Notification.Builder clearSettingsText(Notification.Builder builder) {
        return builder.setSettingsText(null);
    }

    public static Notification.Builder clearShortcutId(Notification.Builder builder) {
        return builder.setShortcutId(null);
    }

    public static Notification.Builder clearTimeoutAfter(Notification.Builder builder) {
        return builder.setTimeoutAfter(0L);
    }
}
