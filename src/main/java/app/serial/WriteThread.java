/*
 * Builds one frame from a command byte, a command type byte and the payload in device.scratchBuffer, then
 * writes it to device.outputStream on its own thread. The frame is a big-endian 2-byte payload length, CMD,
 * CMD_TYPE, the payload and a 2-byte CRC from device.crcCalculator over everything before it. Failures are
 * only logged and nothing is reported to the caller.
 */
package app.serial;

import android.util.Log;

import com.renritra.idboxsdk.elyserialdevice.ElySerialDevice;

import java.nio.ByteBuffer;

import app.annotation.HtmlLogger;

/**
 * Thread to write data to the serial device
 */
public final class WriteThread extends Thread {

    final public byte CMD;

    final public byte CMD_TYPE;

    final public ElySerialDevice device;

    /**
     * Constructor
     *
     * @param commandByte    Command byte
     * @param commandTypeByte Command type byte
     * @param bufferBytes    Byte array to send
     */

    public WriteThread(ElySerialDevice device, byte commandByte, byte commandTypeByte, byte[] bufferBytes) {

        // Call to super
        super();

        this.device = device;
        // Store the command and command type
        CMD = commandByte;
        CMD_TYPE = commandTypeByte;

        device.scratchBuffer = bufferBytes;
    }

    @Override
    synchronized public void run() {

        super.run();

        final String TAG = ElySerialDevice.class.getName();

        try {
            // Check the maximum packet length
            if (device.scratchBuffer.length > device.maxPacketSize) {
                throw new Exception("Command too long" + " (" + device.scratchBuffer.length + " bytes)" + " for max: " + device.maxPacketSize + " bytes");
            }

            // Only send commands if the connection is established
            if (device.isOpen) {
                ByteBuffer tmpBuffer;
                // A 10-byte payload gives a 16-byte frame: 2 length bytes, 2 command bytes, the
                // payload and 2 CRC bytes.
                tmpBuffer = ByteBuffer.allocate(device.scratchBuffer.length + 6);
                tmpBuffer.putShort((short) device.scratchBuffer.length);
                tmpBuffer.put(CMD);
                tmpBuffer.put(CMD_TYPE);
                tmpBuffer.put(device.scratchBuffer, 0, device.scratchBuffer.length);

                // Append the CRC
                tmpBuffer.clear();
                short crcBuff = device.crcCalculator.calculate(tmpBuffer.capacity() - 2, tmpBuffer);
                // Absolute puts store the CRC high byte first, which ReadThread reads back with
                // getShort.
                tmpBuffer.put(tmpBuffer.capacity() - 2, (byte) ((crcBuff >> 8) & 0xFF));
                tmpBuffer.put(tmpBuffer.capacity() - 1, (byte) ((crcBuff & 0xFF)));

                if (!isInterrupted()) {
                    // If output stream is null, exit immediately
                    if (device.outputStream == null) {
                        HtmlLogger.logInfo("Error: FileInputStream is null");
                        Log.e(TAG, "Error: FileInputStream is null");
                        return;
                    }
                    HtmlLogger.logSerialWrite(tmpBuffer.array());
                    // Write the byte array to the output stream
                    device.outputStream.write(tmpBuffer.array());
                }
            } else {
                Log.e(TAG, "Error at WriteThread: Device is already closed or not opened yet");
                HtmlLogger.logInfo("Error at WriteThread: Device is already closed or not opened yet");

            }

        } catch (Exception t) {
            t.printStackTrace();

            String errorMsg = "Error at WriteThread: " + t.getMessage();
            HtmlLogger.logInfo(errorMsg);
            Log.e(TAG, errorMsg);

        }
    }
}
