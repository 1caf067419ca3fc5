/*
 * Reads one framed reply from the serial device on its own thread and hands the result back
 * through fields of the shared ElySerialDevice. The constructor installs the caller's buffer as
 * device.scratchBuffer and zeroes device.readCount. run appends reads into device.receiveBuffer until the length announced in the
 * first two bytes plus six is reached, then checks the trailing CRC with device.crcCalculator and copies the
 * payload into device.scratchBuffer. On failure device.readCount is left at -1, -99 or -98.
 */
package app.serial;

import android.util.Log;

import com.renritra.idboxsdk.elyserialdevice.ElySerialDevice;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import app.annotation.HtmlLogger;

/**
 * Thread to read the input from the serial port
 */
public final class ReadThread extends Thread {
    final public ElySerialDevice device;

    /**
     * Must run before start(): run sizes its scratch buffer from device.scratchBuffer.length and appends at
     * offset device.readCount, which is reset to 0 here.
     */
    public ReadThread(ElySerialDevice device, byte[] bufferBytes) {

        super();

        this.device = device;

        device.scratchBuffer = bufferBytes;

        //Initialize
        device.readCount = 0;
    }

    @Override
    synchronized public void run() {

        super.run();

        // When device.isOpen is false, run only logs and returns, leaving device.readCount at 0.
        if (device.isOpen) {
            // Byte array which will hold the input data
            byte[] tempBuffer;

            // To store the amount of received bytes
            int length;
            int expectedLength;


            String TAG = ElySerialDevice.class.getName();



            // Holds device.maxPacketSize payload bytes plus six framing bytes (length, two command bytes,
            // CRC), the same layout WriteThread builds.
            device.receiveBuffer = ByteBuffer.allocate(device.maxPacketSize + 6);
            device.receiveBuffer.clear();
            tempBuffer = new byte[device.scratchBuffer.length + 6];

            expectedLength = -1;
            while (!isInterrupted()) {
                try {
                    // Check if the stream is null
                    FileInputStream tmpInputStream = device.inputStream;
                    if (null == tmpInputStream) {
                        HtmlLogger.logInfo("Error: FileInputStream is null");
                        Log.e(TAG, "Error: FileInputStream is null");
                        return;
                    }

                    // Read the input and check the number of received bytes
                    length = tmpInputStream.read(tempBuffer);
                    // read returns -1 at end of stream; that or an empty read ends the thread with
                    // device.readCount = -1.
                    if (length <= 0) {
                        Log.i(TAG, "Error : No response !!!");
                        device.readCount = -1;
                        return;
                    }
                    if (HtmlLogger.enabled) {
                        final byte[] loggedData = new byte[length];
                        System.arraycopy(tempBuffer, 0, loggedData, 0, length);
                        HtmlLogger.logInfo("Single serial read data");
                        HtmlLogger.logSerialRead(loggedData);
                    }


                    // Place received data into the output buffer
                    device.receiveBuffer.position(device.readCount);
                    device.receiveBuffer.mark();
                    device.receiveBuffer.put(tempBuffer, 0, length);


                    // Set the expected len
                    if (-1 == expectedLength) {
                        if ((device.readCount > 2) || (length > 2)) {
                            expectedLength = device.receiveBuffer.getShort(0) & 0xFFFF;
                        }
                    }
                    device.readCount += length;

                    // Reaching the announced byte count triggers processing; fewer bytes loop for
                    // another read.
                    if ((-1 != expectedLength) && (expectedLength + 6 <= device.readCount)) {
                        if (HtmlLogger.enabled) {
                            device.receiveBuffer.clear();
                            final byte[] loggedData = new byte[device.readCount];
                            device.receiveBuffer.get(loggedData);
                            HtmlLogger.logInfo("All serial read data");
                            HtmlLogger.logSerialRead(loggedData);
                        }

                        // Check the CRC
                        device.receiveBuffer.clear();
                        // The last two bytes are read big-endian, matching WriteThread's
                        // high-byte-first order, and compared with device.crcCalculator over all earlier
                        // bytes, e.g. bytes 0 to 13 of a 16-byte frame.
                        short crcFromPayload = device.receiveBuffer.getShort(device.readCount - 2);
                        device.receiveBuffer.clear();
                        byte[] tempBufferForCrc = new byte[device.readCount - 2];
                        device.receiveBuffer.get(tempBufferForCrc);
                        if (crcFromPayload != device.crcCalculator.calculate(tempBufferForCrc.length, ByteBuffer.wrap(tempBufferForCrc))) {
                            Log.e(TAG, "Error: CRC error");
                            HtmlLogger.logInfo("Error: CRC error");
                            device.readCount = -99;
                            return;
                        }

                        // Skip the header
                        device.receiveBuffer.clear();
                        device.receiveBuffer.position(4);
                        device.receiveBuffer.mark();
                        device.readCount = device.readCount - 6;

                        // Check the length to write
                        if (device.scratchBuffer.length >= device.readCount) {
                            device.receiveBuffer.get(device.scratchBuffer, 0, device.readCount);
                        } else {
                            Log.e(TAG, "Error: Received more than expected length");
                            Log.e(TAG, "tmpBuffer: " + device.scratchBuffer.length);
                            Log.e(TAG, "mBuferSize: " + device.scratchBuffer.length);
                            Log.e(TAG, "mSize: " + device.readCount);
                            device.readCount = -98;
                        }
                        // The thread ends after one complete frame, so each reply needs a new
                        // ReadThread.
                        return;
                    }

                } catch (IOException | BufferOverflowException t) {
                    t.printStackTrace();

                    String errorMsg = "Error: " + t.getMessage();
                    HtmlLogger.logInfo(errorMsg);
                    Log.e(TAG, errorMsg);
                    device.readCount = -1;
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
