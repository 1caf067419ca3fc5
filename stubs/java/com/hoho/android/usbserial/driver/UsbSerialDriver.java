/*
 * Stand-in replacement for usb-serial-for-android's UsbSerialDriver (the library is not on Maven
 * Central): a driver for one USB serial device and its ports. Only the members the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
