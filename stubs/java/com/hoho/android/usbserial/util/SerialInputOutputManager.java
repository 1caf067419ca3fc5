/*
 * Stand-in replacement for usb-serial-for-android's SerialInputOutputManager (the library is not on
 * Maven Central): run on an executor, it reads the port until stopped and hands each chunk to the
 * listener; an error that ends the loop goes to onRunError.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean stopped;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /** The loop ends after the read in progress returns (at the latest when the port closes). */
    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (!stopped) {
                int count = port.read(buffer, 0);
                if (count > 0 && !stopped) {
                    listener.onNewData(Arrays.copyOf(buffer, count));
                }
            }
        } catch (Exception e) {
            if (!stopped) {
                listener.onRunError(e);
            }
        }
    }
}
