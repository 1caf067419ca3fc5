/*
 * Stand-in USB host side (tests and the launcher only): the Robolectric shadow of
 * android.hardware.usb.UsbDeviceConnection, registered for every run in robolectric.properties. A
 * connection from UsbManager.openDevice carries its UsbDevice; this shadow hands bulk and control
 * transfers, getRawDescriptors, getSerial and claim/release of interfaces to the plugged
 * StandInUsbDevice of that UsbDevice. Without one (never plugged, unplugged, or the connection
 * closed) they fail as a real device gone from the bus does: -1, null or false.
 */
package stubs.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowStandInConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private volatile boolean closed;

    private StandInUsbDevice device() {
        StandInUsbDevice device = StandInUsbDevice.of(ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice"));
        return closed || device == null || !device.isPlugged() ? null : device;
    }

    boolean isClosed() {
        return closed;
    }

    // UsbDeviceConnection.checkBounds
    private static void checkBounds(byte[] buffer, int start, int length) {
        if (length < 0 || start < 0 || start + length > (buffer != null ? buffer.length : 0)) {
            throw new IllegalArgumentException("Buffer start or length out of bounds.");
        }
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        StandInUsbDevice device = device();
        return device == null ? null : device.rawDescriptors();
    }

    @Implementation
    protected String getSerial() {
        StandInUsbDevice device = device();
        return device == null ? null : device.serial;
    }

    @Override
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        StandInUsbDevice device = device();
        return device != null && device.hasInterface(usbInterface);
    }

    @Override
    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return claimInterface(usbInterface, false);
    }

    @Implementation
    protected void close() {
        StandInUsbDevice device = device();
        closed = true;
        if (device != null) {
            device.wake();
        }
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        checkBounds(buffer, offset, length);
        StandInUsbDevice device = device();
        return device == null ? -1 : device.control(requestType, request, value, index, buffer, offset, length);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        checkBounds(buffer, offset, length);
        StandInUsbDevice device = device();
        return device == null ? -1 : device.transfer(this, endpoint, buffer, offset, length, timeout);
    }
}
