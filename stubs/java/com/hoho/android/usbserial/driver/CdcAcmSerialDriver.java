/*
 * Stand-in replacement for usb-serial-for-android's CdcAcmSerialDriver (the library is not on Maven
 * Central): a USB CDC-ACM device with one port. The port claims the communication (class 2) and
 * data (class 10) interfaces, moves data with bulk transfers on the data interface's endpoints and
 * sets the line coding with the CDC SET_LINE_CODING control request.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Exposes a CDC-ACM device as one serial port: open claims the device's first communication and
 * data interfaces and picks up the data interface's bulk endpoints, setParameters sends
 * SET_LINE_CODING, and read and write are bulk transfers.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // This stub always gives one port, while the library's driver can list several on a
        // composite device with more than one ACM function.
        return Collections.singletonList(port);
    }

    public class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            UsbInterface dataInterface = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                    controlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                    dataInterface = usbInterface;
                }
            }
            if (controlInterface == null || dataInterface == null
                    || !connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the CDC interfaces");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // This stub checks no argument, unlike the library, which rejects a bad baud rate or
            // data-bit count; here such values go to the device as given.
            byte stopBitsCode = (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2);
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsCode, (byte) parity, (byte) dataBits};
            if (connection.controlTransfer(0x21, 0x20, 0, controlInterface.getId(), lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeout);
            if (count < 0 && timeout == 0) {
                throw new IOException("Connection lost");
            }
            return Math.max(count, 0);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            for (int offset = 0; offset < src.length; ) {
                int count = connection.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeout);
                if (count <= 0) {
                    throw new IOException("Error writing " + (src.length - offset) + " bytes");
                }
                offset += count;
            }
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            connection.close();
            connection = null;
        }
    }
}
