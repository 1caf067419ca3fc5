/*
 * One receiver class serves two roles, picked by mode. Mode 0 answers a USB attach broadcast by
 * asking the manager to request permission. Any other mode handles the permission result: it
 * stores the result in manager.permissionState, logs the device and, on denial, broadcasts the
 * manager's service notification action. Both roles do nothing when the manager has no UsbManager.
 */
package usb;

public final class UsbPermissionReceiver extends android.content.BroadcastReceiver {

    public final UsbAccessManager manager;
    /**
     * 0 for the attach receiver; UsbAccessManager passes 1 for the permission receiver.
     */
    public final int mode;

    public UsbPermissionReceiver(UsbAccessManager manager, int mode) {
        super();
        this.mode = mode;
        this.manager = manager;
    }


    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
        switch (mode) {

            case 0:
                if ((manager.usbManager != null) && android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED
                        .equals(intent.getAction())) {
                    // requestPermission starts its work on a new thread, so this callback returns
                    // at once.
                    manager.requestPermission();
                }
                break;

            default:
                if (manager.usbManager != null) {
                    // The action must match the one in the manager's PendingIntent; for package
                    // com.example.app it is com.example.app.USB_PERMISSION.
                    if ((manager.packageName + ".USB_PERMISSION").equals(intent.getAction())) {
                        // Locks this receiver instance, not the manager's lock field.
                        synchronized (this) {
                            android.hardware.usb.UsbDevice device = intent.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE);
                            // A missing granted extra reads as false, so it is handled as a
                            // denial.
                            if (intent.getBooleanExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (device != null) {
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Permission granted for device");
                                    // State 1 is recorded only when the intent names a device; a
                                    // grant without one leaves the state as it was.
                                    manager.permissionState = 1;

                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device name: " + device.getDeviceName() + "\n");
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device Id: " + device.getDeviceId() + "\n");
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device protocol: " + device.getDeviceProtocol() + "\n");
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device product id: " + device.getProductId() + "\n");
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device vendor id: " + device.getVendorId() + "\n");
                                }
                            } else {
                                // State 2 is recorded even when the intent names no device.
                                manager.permissionState = 2;
                                if (device != null) {
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Permission denied for device");
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device name: " + device.getDeviceName() + "\n");
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device Id: " + device.getDeviceId() + "\n");
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device protocol: " + device.getDeviceProtocol() + "\n");
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device product id: " + device.getProductId() + "\n");
                                    android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device vendor id: " + device.getVendorId() + "\n");
                                }
                                // Sent on every denial, using the action packageName +
                                // ".MODULE_SERVICE_NOTIFICATION" that the constructor built.
                                context.sendBroadcast(new android.content.Intent(manager.serviceNotificationAction));
                            }
                        }
                    }
                }
        }
    }
}
