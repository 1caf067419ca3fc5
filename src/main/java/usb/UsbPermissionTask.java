/*
 * UsbAccessManager.requestPermission runs it on a new thread to ask the user for access to
 * each attached device of the listed vendors that has none yet; the answer reaches the manager's
 * permission receiver through its PendingIntent.
 */
package usb;

import android.hardware.usb.UsbDevice;

public final class UsbPermissionTask implements Runnable {
    public final UsbAccessManager manager;

    public UsbPermissionTask(int kind, UsbAccessManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        synchronized (manager.lock) {
            for (UsbDevice device : manager.usbManager.getDeviceList().values()) {
                int vendor = device.getVendorId();
                if ((vendor == 0x2B78 || vendor == 0x1FFA || vendor == 0x1FC9 || vendor == 0x04E6)
                        && !manager.usbManager.hasPermission(device)) {
                    manager.usbManager.requestPermission(device, manager.permissionIntent);
                }
            }
        }
    }
}
