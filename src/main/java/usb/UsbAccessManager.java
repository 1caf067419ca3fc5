/*
 * Manages USB permission for attached devices. The constructor registers an attach receiver and a
 * permission-result receiver and builds the PendingIntent that carries the result. Callers then
 * query getUsbStatus or checkDevicePermissions, trigger requestPermission, and finally call
 * unregisterReceivers. The receivers write their outcome into permissionState. Although the class
 * extends Activity, it is built with a plain constructor and does all registration through the
 * passed context.
 */
package usb;

public final class UsbAccessManager extends android.app.Activity {

	public final Object lock = new Object();
	/**
	 * The context this instance registers its receivers with; all register and unregister calls
	 * go through it.
	 */
	public android.content.Context appContext;
	public final String packageName;
	public final String serviceNotificationAction;
	public final android.hardware.usb.UsbManager usbManager;
	/**
	 * 3 until a result arrives; the receiver sets 1 on a grant that names a device and 2 on a
	 * denial, and unregisterReceivers also sets 2.
	 */
	public int permissionState = 3;
	public final android.app.PendingIntent permissionIntent;
	public static boolean initialized = false;
	public final UsbPermissionReceiver permissionReceiver;
	public final UsbPermissionReceiver attachReceiver;


    public UsbAccessManager(android.content.Context context, String packageName) {
        if (packageName == null)
		{
			android.util.Log.e("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "packageName cannot be null. This is required to get USB access permission for RENRITRA USB devices");
			throw new IllegalArgumentException();
		}
		appContext = context;
		this.packageName = packageName;

		// getSystemService may return null; the status checks and both receivers test usbManager
		// before using it.
		usbManager = (android.hardware.usb.UsbManager) context.getSystemService(
				android.content.Context.USB_SERVICE);
		initialized = true;
		serviceNotificationAction = (packageName + ".MODULE_SERVICE_NOTIFICATION");

		attachReceiver = new UsbPermissionReceiver(this, 0);
		permissionReceiver = new UsbPermissionReceiver(this, 1);

		final String actionUsbPermission = packageName + ".USB_PERMISSION";

		android.content.IntentFilter attachIntentFilter = new android.content.IntentFilter(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationUtils.registerExportedUsbReceiver(appContext, attachReceiver, attachIntentFilter);
		} else {
			appContext.registerReceiver(attachReceiver, attachIntentFilter);
		}

		// Uses request code 0 and, from SDK 31, the mutable flag so that the system can add the
		// device and the granted flag; the intent is kept to this app, and its action is the one
		// permissionReceiver filters on, so results sent through it reach that receiver.
		permissionIntent =
				android.app.PendingIntent.getBroadcast(
						appContext,
						0,
						new android.content.Intent(actionUsbPermission).setPackage(appContext.getPackageName()),
						android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? android.app.PendingIntent.FLAG_MUTABLE : 0);
		android.content.IntentFilter permissionIntentFilter = new android.content.IntentFilter(actionUsbPermission);
		// From SDK 33 the permission receiver is registered as not exported, so it takes only
		// broadcasts from this app and the system, which includes those sent through this app's
		// own PendingIntent.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			NotificationUtils.registerPrivateReceiver(appContext, permissionReceiver, permissionIntentFilter);
		} else {
			appContext.registerReceiver(permissionReceiver, permissionIntentFilter);
		}
    }

	/**
	 * Codes by branch: 1 means no UsbManager, 2 no device list, 3 an empty list, and 4 at least
	 * one device of any vendor.
	 */
	public int getUsbStatus() {
		if (usbManager == null) {
			return 1;
		}
		final java.util.HashMap<String, android.hardware.usb.UsbDevice> connectedDevices = usbManager.getDeviceList();
		if (connectedDevices == null) {
			return 2;
		}
		if (connectedDevices.size() == 0) {
			return 3;
		}
		return 4;
	}

	/**
	 * Returns false when nothing is attached, and true when no attached device has one of the four
	 * listed vendor IDs; for example, one attached device from another vendor gives true.
	 */
	public boolean checkDevicePermissions() {
		boolean allPermissionOk = true;

		if (usbManager == null) {
			return false;
		}

		final java.util.HashMap<String, android.hardware.usb.UsbDevice> connectedDevices = usbManager.getDeviceList();
		if (connectedDevices == null) {
			return false;
		}

		if (connectedDevices.size() == 0) {
			return false;
		}

		// The entries are copied to an array before the loop, which stops at the first
		// listed-vendor device that lacks permission.
		final java.util.Map.Entry<String, android.hardware.usb.UsbDevice>[] deviceEntries = connectedDevices.entrySet().toArray(new java.util.Map.Entry[0]);
		for (java.util.Map.Entry<String, android.hardware.usb.UsbDevice> stringUsbDeviceEntry : deviceEntries) {
			android.hardware.usb.UsbDevice device = stringUsbDeviceEntry.getValue();
			int vendor = device.getVendorId();
			if ((vendor == 0x2B78) ||
					(vendor == 0x1FFA) ||
					(vendor == 0x1FC9) ||
					(vendor == 0x04E6)) {
				if (!usbManager.hasPermission(device)) {
					allPermissionOk = false;
					android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Following device does not have permission\n");
					android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device name: " + device.getDeviceName() + "\n");
					android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device Id: " + device.getDeviceId() + "\n");
					android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device protocol: " + device.getDeviceProtocol() + "\n");
					android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device product id: " + device.getProductId() + "\n");
					android.util.Log.i("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "Device vendor id: " + device.getVendorId() + "\n");
					break;
				}
			}
		}

		return allPermissionOk;
	}

	public void requestPermission() {
		// Returns at once; the UsbPermissionTask runs on a new thread.
		new Thread(new UsbPermissionTask(7, this)).start();
	}

	public void unregisterReceivers() {
		if (appContext != null && attachReceiver != null) {
			// Each unregister call has its own try, so an IllegalArgumentException for a receiver
			// that is not registered, as on a second call, is logged and does not skip the other
			// receiver.
			try {
				appContext.unregisterReceiver(attachReceiver);
				android.util.Log.w("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "mUsbDeviceAttachReceiver unregistered");
			} catch (IllegalArgumentException e) {
				android.util.Log.w("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", e.getMessage());
			}
		}

		if (appContext != null && permissionReceiver != null) {
			try {
				// permissionState becomes 2 before unregistering, so it stays 2 even when that
				// call throws.
				permissionState = 2;
				appContext.unregisterReceiver(permissionReceiver);
				android.util.Log.w("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", "mUsbDevicePermissionReceiver unregistered");
			} catch (IllegalArgumentException e) {
				android.util.Log.w("com.renritra.idboxsdk.usbpermission.UsbPermissionActivity", e.getMessage());
			}
		}
	}
}
