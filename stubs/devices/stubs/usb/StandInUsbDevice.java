/*
 * Stand-in USB device (tests and the launcher only): the base of the stand-in devices that the app's
 * USB code reaches under Robolectric. It holds the device's descriptors (device, one configuration,
 * its interfaces with their class descriptors and endpoints, three string descriptors), builds the
 * android.hardware.usb.UsbDevice that Robolectric's ShadowUsbManager lists, takes bulk OUT data
 * (received, on the writer's thread), hands queued data to bulk IN reads (send) and answers the
 * standard GET_DESCRIPTOR control request. plug/unplug put a device on the USB bus with permission
 * granted; ShadowStandInConnection routes every UsbDeviceConnection to the device it was opened for.
 */
package stubs.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StandInUsbDevice {
    private static final Map<String, StandInUsbDevice> plugged = new ConcurrentHashMap<>();
    private static int nextAddress = 1;

    public final int vendorId;
    public final int productId;
    public final String manufacturer;
    public final String product;
    public final String serial;
    private final List<UsbInterface> interfaces = new ArrayList<>();
    private final List<byte[]> classDescriptors = new ArrayList<>();
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    private UsbDevice device;

    protected StandInUsbDevice(int vendorId, int productId, String manufacturer, String product, String serial) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.manufacturer = manufacturer;
        this.product = product;
        this.serial = serial;
    }

    /** Puts the device on the bus: UsbManager lists it, with permission, and gets USB_DEVICE_ATTACHED. */
    public static UsbDevice plug(Context context, StandInUsbDevice standIn) {
        String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 100);
        configuration.setInterfaces(standIn.interfaces.toArray(new UsbInterface[0]));
        standIn.device = new UsbDevice.Builder(name, standIn.vendorId, standIn.productId, 0, 0, 0,
                standIn.manufacturer, standIn.product, "1.00", new UsbConfiguration[]{configuration},
                standIn.serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return standIn.serial;
                    }
                });
        plugged.put(name, standIn);
        Shadows.shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(standIn.device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, standIn.device));
        return standIn.device;
    }

    /** Takes the device off the bus: open connections fail from now on, and USB_DEVICE_DETACHED is sent. */
    public static void unplug(Context context, StandInUsbDevice standIn) {
        plugged.remove(standIn.device.getDeviceName());
        Shadows.shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(standIn.device);
        standIn.wake();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, standIn.device));
    }

    /** The plugged stand-in behind a UsbDevice, or null. */
    public static StandInUsbDevice of(UsbDevice device) {
        return device == null ? null : plugged.get(device.getDeviceName());
    }

    public final UsbDevice usbDevice() {
        return device;
    }

    protected static UsbEndpoint endpoint(int address, int type) {
        return new UsbEndpoint(address, type, 64, type == UsbConstants.USB_ENDPOINT_XFER_INT ? 16 : 0);
    }

    /** Adds interface number n (n = interfaces added before), its class descriptor (or null) and endpoints. */
    protected final void addInterface(int interfaceClass, int subclass, int protocol, byte[] classDescriptor, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(interfaces.size(), 0, null, interfaceClass, subclass, protocol);
        usbInterface.setEndpoints(endpoints);
        interfaces.add(usbInterface);
        classDescriptors.add(classDescriptor == null ? new byte[0] : classDescriptor);
    }

    /** Bulk OUT data from the host, one transfer at a time. */
    protected abstract void received(byte[] data);

    /** Queues data for the host's next bulk IN reads. */
    protected final synchronized void send(byte[] data) {
        pending.add(data.clone());
        notifyAll();
    }

    /**
     * A control transfer (buffer[offset..offset+length) is the data stage). Answers GET_DESCRIPTOR;
     * any other request stalls (-1). Subclasses add their class requests.
     */
    protected int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        if (requestType != 0x80 || request != 6) {
            return -1;
        }
        byte[] descriptor = descriptor(value >> 8, value & 0xff);
        if (descriptor == null) {
            return -1;
        }
        int n = Math.min(length, descriptor.length);
        System.arraycopy(descriptor, 0, buffer, offset, n);
        return n;
    }

    final boolean isPlugged() {
        return device != null && plugged.get(device.getDeviceName()) == this;
    }

    final boolean hasInterface(UsbInterface usbInterface) {
        return usbInterface != null && usbInterface.getId() < interfaces.size();
    }

    /** Bulk transfer routed by the endpoint's direction; IN waits up to timeout ms (0 = no limit). */
    final int transfer(ShadowStandInConnection connection, UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (this) {
                received(Arrays.copyOfRange(buffer, offset, offset + length));
            }
            return length;
        }
        return read(connection, endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK, buffer, offset, length, timeout);
    }

    private synchronized int read(ShadowStandInConnection connection, boolean bulk, byte[] buffer, int offset, int length, int timeout) {
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        while (!bulk || pending.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0 || !isPlugged() || connection.isClosed()) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        byte[] head = pending.poll();
        int n = Math.min(length, head.length);
        System.arraycopy(head, 0, buffer, offset, n);
        if (n < head.length) {
            pending.addFirst(Arrays.copyOfRange(head, n, head.length));
        }
        return n;
    }

    final synchronized void wake() {
        notifyAll();
    }

    /** What getRawDescriptors gives: the device descriptor, then the whole configuration. */
    final byte[] rawDescriptors() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(descriptor(1, 0));
        out.writeBytes(descriptor(2, 0));
        return out.toByteArray();
    }

    private byte[] descriptor(int type, int index) {
        if (type == 1) {
            return new byte[]{18, 1, 0, 2, 0, 0, 0, 64, (byte) vendorId, (byte) (vendorId >> 8),
                    (byte) productId, (byte) (productId >> 8), 0, 1, 1, 2, (byte) (serial == null ? 0 : 3), 1};
        }
        if (type == 2) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < interfaces.size(); i++) {
                UsbInterface usbInterface = interfaces.get(i);
                body.writeBytes(new byte[]{9, 4, (byte) i, 0, (byte) usbInterface.getEndpointCount(),
                        (byte) usbInterface.getInterfaceClass(), (byte) usbInterface.getInterfaceSubclass(),
                        (byte) usbInterface.getInterfaceProtocol(), 0});
                body.writeBytes(classDescriptors.get(i));
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    body.writeBytes(new byte[]{7, 5, (byte) endpoint.getAddress(), (byte) endpoint.getAttributes(),
                            (byte) endpoint.getMaxPacketSize(), (byte) (endpoint.getMaxPacketSize() >> 8), (byte) endpoint.getInterval()});
                }
            }
            int total = 9 + body.size();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[]{9, 2, (byte) total, (byte) (total >> 8), (byte) interfaces.size(), 1, 0, (byte) 0x80, 50});
            out.writeBytes(body.toByteArray());
            return out.toByteArray();
        }
        if (type == 3) {
            if (index == 0) {
                return new byte[]{4, 3, 0x09, 0x04};
            }
            String text = index == 1 ? manufacturer : index == 2 ? product : index == 3 ? serial : null;
            if (text == null) {
                return null;
            }
            byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
            byte[] out = new byte[2 + chars.length];
            out[0] = (byte) out.length;
            out[1] = 3;
            System.arraycopy(chars, 0, out, 2, chars.length);
            return out;
        }
        return null;
    }
}
