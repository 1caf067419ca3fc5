/*
 * Static one-call wrappers around Android APIs: they build notification channels and builders, set
 * a Configuration color mode, clip a Canvas, register broadcast receivers with an explicit export
 * flag, and set JobInfo constraints. UsbAccessManager calls two of the receiver wrappers only
 * after checking Build.VERSION.SDK_INT.
 */
package usb;

public abstract class NotificationUtils {

    /**
     * The id and the user-visible name are the same literal, and the channel has no effect until
     * it is passed to NotificationManager.createNotificationChannel.
     */
    public static android.app.NotificationChannel createServiceChannel() {
        return new android.app.NotificationChannel("IDWWebsocket",
                "IDWWebsocket",
                android.app.NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Vibration and light settings must be applied before the channel is created with the system,
     * because later changes to an existing channel's behavior are ignored.
     */
    public static void enableChannelVibration(android.app.NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void enableChannelLights(android.app.NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static android.app.Notification.Builder newNotificationBuilder(
            android.content.Context context, String channelId) {
        return new android.app.Notification.Builder(context, channelId);
    }

    /**
     * Returns null when no channel with this id has been created; createAvailabilityChannel uses
     * the same id, so the two literals must change together.
     */
    public static android.app.NotificationChannel getAvailabilityChannel(
            android.app.NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel(
                "com.google.android.gms.availability");
    }

    public static android.app.NotificationChannel createAvailabilityChannel(String name) {
        return new android.app.NotificationChannel("com.google.android.gms.availability", name,
                android.app.NotificationManager.IMPORTANCE_HIGH);
    }

    public static void hideBadge(android.app.NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void setColorMode(android.content.res.Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    /**
     * clipOutRect subtracts boundsF from the clip, so drawing after this call leaves that
     * rectangle untouched until the canvas state is restored.
     */
    public static void clipOutBounds(android.graphics.Canvas canvas, android.graphics.RectF boundsF) {
        canvas.clipOutRect(boundsF);
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system, while the
     * RECEIVER_EXPORTED wrappers also accept broadcasts from other apps.
     */
    public static void registerServiceReceiver(
            renmeren.IDWService activity,
            app.reader.handler.MultiReceiver notificationReceiver,
            android.content.IntentFilter intentFilter) {
        activity.registerReceiver(notificationReceiver, intentFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * UsbAccessManager uses this one for the system's USB attach broadcast.
     */
    public static void registerExportedUsbReceiver(
            android.content.Context context,
            usb.UsbPermissionReceiver receiver,
            android.content.IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, android.content.Context.RECEIVER_EXPORTED);
    }

    public static void registerExportedReceiver(
            android.content.Context context,
            app.reader.handler.MultiReceiver receiver,
            android.content.IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, android.content.Context.RECEIVER_EXPORTED);
    }

    public static void registerActivityReceiver(
            renmeren.MainActivity activity,
            app.reader.handler.MultiReceiver notificationReceiver,
            android.content.IntentFilter intentFilter) {
        activity.registerReceiver(notificationReceiver, intentFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerPrivateReceiver(
            android.content.Context context,
            android.content.BroadcastReceiver receiver,
            android.content.IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Unlike registerActivityReceiver, this registers the receiver on the activity as exported.
     */
    public static void registerReceiverOnActivity(
            android.app.Activity activity,
            app.reader.handler.MultiReceiver receiver,
            android.content.IntentFilter intentFilter) {
        activity.registerReceiver(receiver, intentFilter, android.content.Context.RECEIVER_EXPORTED);
    }


    /**
     * These set JobInfo constraints, so when required is true a scheduled job waits until storage,
     * or the battery, is not low.
     */
    public static void setRequiresStorageNotLow(android.app.job.JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }

    public static void requireBatteryNotLow(android.app.job.JobInfo.Builder builder, boolean required) {
        builder.setRequiresBatteryNotLow(required);
    }
}
