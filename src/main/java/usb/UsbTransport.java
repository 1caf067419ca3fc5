/*
 * The USB side of a CCID reader (app.reader.CcidReader): the interface with the given number
 * (class 0x0B), its bulk OUT and IN endpoints and the open connection, claimed while open. The
 * reader frames its CCID messages itself and moves them with bulkTransfer on connection.
 */
package usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public final class UsbTransport {
    public final Context context;
    public final UsbDevice device;
    public final int interfaceNumber;
    public boolean isOpen;
    public boolean connected;
    public UsbInterface usbInterface;
    public UsbDeviceConnection connection;
    public UsbEndpoint endpointIn;
    public UsbEndpoint endpointOut;
    /** Bulk transfer timeout in ms. */
    public int timeout = 5000;
    public int productId;
    public String serialNumber;
    public int dwMaxCCIDMessageLength;
    /** The claimed interface while connected. */
    public Object handle;

    public UsbTransport(Context context, UsbDevice device, int interfaceNumber) {
        this.context = context;
        this.device = device;
        this.interfaceNumber = interfaceNumber;
        this.productId = device.getProductId();
    }

    /** Opens the device and claims the CCID interface; false when either fails. */
    public boolean open() {
        usbInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getId() == interfaceNumber && candidate.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                usbInterface = candidate;
            }
        }
        if (usbInterface == null) {
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointIn = endpoint;
                } else {
                    endpointOut = endpoint;
                }
            }
        }
        connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(device);
        if (connection == null) {
            return false;
        }
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            connection = null;
            return false;
        }
        serialNumber = connection.getSerial();
        // dwMaxCCIDMessageLength: offset 44 of the CCID class descriptor (length 54, type 0x21)
        byte[] descriptors = connection.getRawDescriptors();
        for (int pos = 0; descriptors != null && pos + 48 <= descriptors.length && descriptors[pos] > 0; pos += descriptors[pos] & 0xFF) {
            if ((descriptors[pos] & 0xFF) == 54 && descriptors[pos + 1] == 0x21) {
                dwMaxCCIDMessageLength = (descriptors[pos + 44] & 0xFF) | (descriptors[pos + 45] & 0xFF) << 8
                        | (descriptors[pos + 46] & 0xFF) << 16 | (descriptors[pos + 47] & 0xFF) << 24;
            }
        }
        handle = usbInterface;
        isOpen = true;
        connected = true;
        return true;
    }

    /** Releases the interface and closes the connection. */
    public void release() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
            connection = null;
        }
        isOpen = false;
    }

    public void close() {
        release();
        connected = false;
        handle = null;
    }
}
