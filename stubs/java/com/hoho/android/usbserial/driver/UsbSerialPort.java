/*
 * Stand-in replacement for usb-serial-for-android's UsbSerialPort (the library is not on Maven
 * Central): one serial port of a driver, opened over a UsbDeviceConnection. Only the members the app
 * calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    UsbSerialDriver getDriver();

    void open(UsbDeviceConnection connection) throws IOException;

    /** stopBits: 1, 2, or 3 for 1.5; parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads what the device sends into dest; returns the count, 0 when timeout ms pass (0 = wait). */
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void close() throws IOException;
}
