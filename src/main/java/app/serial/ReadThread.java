/*
 * Reads one framed reply from the serial device on its own thread and hands the result back
 * through fields of the shared ElySerialDevice. The constructor installs the caller's buffer as
 * device.p and zeroes device.m. run appends reads into device.r until the length announced in the
 * first two bytes plus six is reached, then checks the trailing CRC with device.q and copies the
 * payload into device.p. On failure device.m is left at -1, -99 or -98.
 */
package app.serial;

import android.util.Log;

import com.renritra.idboxsdk.elyserialdevice.ElySerialDevice;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.annotation.HtmlLogger;

/**
 * Thread to read the input from the serial port
 */
public final class ReadThread extends Thread {
    final public ElySerialDevice device;

    /**
     * Must run before start(): run sizes its scratch buffer from device.p.length and appends at
     * offset device.m, which is reset to 0 here.
     */
    public ReadThread(ElySerialDevice device, byte[] bufferBytes) {

        super();

        this.device = device;

        device.p = bufferBytes;

        //Initialize
        device.m = 0;
    }

    @Override
    synchronized public void run() {

        super.run();

        // When device.g is false, run only logs and returns, leaving device.m at 0.
        if (device.g) {
            // Byte array which will hold the input data
            byte[] tempBuffer;

            // To store the amount of received bytes
            int length;
            int expectedLength;


            String TAG = ElySerialDevice.class.getName();



            // Holds device.t payload bytes plus six framing bytes (length, two command bytes,
            // CRC), the same layout WriteThread builds.
            device.r = ByteBuffer.allocate(device.t + 6);
            device.r.clear();
            tempBuffer = new byte[device.p.length + 6];

            expectedLength = 0;
            while (!isInterrupted()) {
                try {
                    // Check if the stream is null
                    FileInputStream tmpInputStream = device.b;
                    if (null == tmpInputStream) {
                        HtmlLogger.logInfo("Error: FileInputStream is null");
                        Log.e(TAG, "Error: FileInputStream is null");
                        return;
                    }

                    // Read the input and check the number of received bytes
                    length = tmpInputStream.read(tempBuffer);
                    // read returns -1 at end of stream; that or an empty read ends the thread with
                    // device.m = -1.
                    if (length <= 0) {
                        Log.i(TAG, "Error : No response !!!");
                        device.m = -1;
                        return;
                    }
                    if (HtmlLogger.enabled) {
                        final byte[] loggedData = new byte[length];
                        System.arraycopy(tempBuffer, 0, loggedData, 0, length);
                        HtmlLogger.logInfo("Single serial read data");
                        HtmlLogger.logSerialRead(loggedData);
                    }


                    // Place received data into the output buffer
                    device.r.position(device.m);
                    device.r.mark();
                    device.r.put(tempBuffer, 0, length);


                    // Set the expected len
                    if (0 == expectedLength) {
                        if ((device.m > 2) || (length > 2)) {
                            expectedLength = (int) device.r.getShort(0);
                        }
                    }
                    device.m += length;

                    // Only an exact byte count triggers processing; fewer bytes loop for another
                    // read.
                    if ((0 != expectedLength) && (expectedLength + 6 == device.m)) {
                        if (HtmlLogger.enabled) {
                            device.r.clear();
                            final byte[] loggedData = new byte[device.m];
                            device.r.get(loggedData);
                            HtmlLogger.logInfo("All serial read data");
                            HtmlLogger.logSerialRead(loggedData);
                        }

                        // Check the CRC
                        device.r.clear();
                        // The last two bytes are read big-endian, matching WriteThread's
                        // high-byte-first order, and compared with device.q over all earlier
                        // bytes, e.g. bytes 0 to 13 of a 16-byte frame.
                        short crcFromPayload = device.r.getShort(device.m - 2);
                        device.r.clear();
                        byte[] tempBufferForCrc = new byte[device.m - 2];
                        device.r.get(tempBufferForCrc);
                        if (crcFromPayload != device.q.calculate(tempBufferForCrc.length, ByteBuffer.wrap(tempBufferForCrc))) {
                            Log.e(TAG, "Error: CRC error");
                            HtmlLogger.logInfo("Error: CRC error");
                            device.m = -99;
                            return;
                        }

                        // Skip the header
                        device.r.clear();
                        device.r.position(4);
                        device.r.mark();
                        device.m = device.m - 6;

                        // Check the length to write
                        if (device.p.length >= device.m) {
                            device.r.get(device.p, 0, device.m);
                        } else {
                            Log.e(TAG, "Error: Received more than expected length");
                            Log.e(TAG, "tmpBuffer: " + device.p.length);
                            Log.e(TAG, "mBuferSize: " + device.p.length);
                            Log.e(TAG, "mSize: " + device.m);
                            device.m = -98;
                        }
                        // The thread ends after one complete frame, so each reply needs a new
                        // ReadThread.
                        return;
                    }

                } catch (IOException t) {
                    t.printStackTrace();

                    String errorMsg = "Error: " + t.getMessage();
                    HtmlLogger.logInfo(errorMsg);
                    Log.e(TAG, errorMsg);
                    device.m = -1;
                    return;
                }
            }
        } else {
            String TAG = ElySerialDevice.class.getName();
            Log.e(TAG, "Error at ReadThread: Device is already closed or not opened yet");
            HtmlLogger.logInfo("Error at ReadThread: Device is already closed or not opened yet");
        }
    }
}
