/*
 * Drives a USB card reader (the type 1 driver). connect asks for USB permission when the app has
 * none and waits for the answer (latch, counted down by MultiReceiver kind 2 on
 * "com.android.example.USB_PERMISSION"), opens the reader's card link (connection, up to
 * retryTimes tries) and loads the card through ReaderDriver.load. reader is the card reader of the
 * last PermissionWaiter made. reset and prepare power the card up again, refresh powers it off so
 * that the reader's slot status can be read, readBytes gives the photo.
 */
package app.card;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;

import app.reader.handler.MultiReceiver;

import usb.NotificationUtils;

import java.util.concurrent.CountDownLatch;

public final class PermissionWaiter extends ReaderDriver {
    public static CardReader reader = null;
    public static final CardReaderLink connection = new CardReaderLink();
    public CountDownLatch latch;

    public PermissionWaiter(Activity act, String serial, String token) {
        super(act, serial, token);
        reader = new CardReader(serial);
    }

    public final int connect(ReaderInfo info, int retryTimes) {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(info.usbDevice)) {
            String action = "com.android.example.USB_PERMISSION";
            latch = new CountDownLatch(1);
            MultiReceiver receiver = new MultiReceiver(2, this);
            if (Build.VERSION.SDK_INT >= 33) {
                NotificationUtils.registerPrivateReceiver(activity, receiver, new IntentFilter(action));
            } else {
                activity.registerReceiver(receiver, new IntentFilter(action));
            }
            Intent intent = new Intent(action).setPackage(activity.getPackageName());
            usbManager.requestPermission(info.usbDevice, PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_MUTABLE));
            try {
                latch.await();
            } catch (InterruptedException e) {
            }
            activity.unregisterReceiver(receiver);
        }
        int result = connection.open(usbManager, info.usbDevice);
        for (int i = 1; i < retryTimes && result == -3; i++) {
            result = connection.open(usbManager, info.usbDevice);
        }
        return result == -3 ? -3 : load(reader, connection, info);
    }

    /** The value part of the card info for an S-text key. */
    public final String resolveCode(String key) {
        return parseResponse(reader, key);
    }

    public static void reset() {
        connection.reset();
    }

    public static void prepare() {
        connection.reset();
    }

    public static void refresh() {
        try {
            connection.cardReader.powerOff();
        } catch (RuntimeException e) {
        }
    }

    public static byte[] readBytes() {
        return readStreamBytes(reader);
    }
}
