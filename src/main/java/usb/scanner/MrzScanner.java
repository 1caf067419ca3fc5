/*
 * Drives a USB serial document scanner. open() drops stale port references, uses findScanner to
 * pick a permitted device by vendor and product ID, then opens and configures its first serial
 * port. It then starts an IoManager on a single-thread executor, and on the first open after
 * construction it sends two default-mode commands. sendCommand frames a command as code, two-byte
 * big-endian length and payload, writes it, then waits on this object's monitor for a ScannerFrame
 * in responseQueue. receiveFrame rebuilds frames from byte chunks using buffer and pendingFrame,
 * and port, manager and initialized state are static and shared by all instances.
 */
package usb.scanner;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MrzScanner {
    private static final String TAG = "com.renritra.idboxsdk.mrz.MrzScanner";

    /**
     * Static, like serialPort, ioManager and initialized, so closing or reopening through any
     * instance affects every instance.
     */
    public static UsbSerialDriver usbPort = null;                   //!< USB port driver
    public static UsbSerialPort serialPort = null;                 //!< Serial port driver
    /**
     * Set by the constructor and cleared at the end of open(), so the default-mode commands go out
     * only on the first successful open of each instance.
     */
    public boolean defaultModePending = false;                    //!< Default mode pending flag.
    public volatile boolean continuousRead = false;  //!< Continuos Read mode flag.
    public volatile boolean presenceDetect = false;  //!< Presence Detect mode flag.
    public static boolean initialized = false;                      //!< Scanner device communication is opened
    public Context context = null;                                 //!< Application context.

    public UsbManager usbManager = null;
    public UsbDevice usbDevice = null;

    // IoEventListener
    public final IoEventListener ioHandler = new IoEventListener(9, this);

    public static SerialInputOutputManager ioManager;

    // Blocking queue of responses
    public final ArrayBlockingQueue responseQueue = new ArrayBlockingQueue(16);

    /**
     * Frame whose payload is still being filled; receiveFrame continues it with the next chunk
     * instead of reading a new header.
     */
    public ScannerFrame pendingFrame = null;

    /**
     * Command responses buffer
     */
    public final byte[] buffer = new byte[256];

    /**
     * number valid data in the command responses buffer
     */
    public int bufferLength = 0;

    /**
     * Runs tasks one at a time, so a newly submitted IoManager starts only after the previous
     * task's run has returned.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MrzScanner(Context appContext) {
        Log.d(TAG, "MrzScanner constructor");

        // Because the connection state is static, a new instance first closes any session opened
        // through an earlier one.
        if (initialized) {
            closeScanner();
            initialized = false;
        }

        // The context is needed later by findScanner for the package name, the USB service and the
        // permission intent.
        if (appContext == null) {
            Log.e(TAG, "appContext cannot be null. This is required to get USB access permission for scanner device");
            throw new IllegalArgumentException();
        }

        context = appContext;
        defaultModePending = true;

        Log.w(TAG, "listener is set to null. This is required for using presence detect mode and continuous read mode feature");
    }

    public static void closeScanner() {
        Log.d(TAG, "close");

        // Nothing is released when no open has completed; ports left by a failed open are cleared
        // by the next open() instead.
        if (!initialized) {
            return;
        }

        //Stop IO Manager
        if (ioManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            ioManager.stop();
        }

        if (usbPort != null) {
            try {
                // If close throws, the port is left for the next open() to release, and the
                // scanner no longer counts as open.
                serialPort.close();
                usbPort = null;
            } catch (Exception e) {
                e.printStackTrace();
                String errString = "Error while closing the USB Serial port: ";

                Log.e(TAG, errString);
                app.annotation.HtmlLogger.logInfo(errString);

                errString = e.getMessage();

                Log.e(TAG, errString);
                app.annotation.HtmlLogger.logInfo(errString);

                initialized = false;
                return;
            }
        }

        //go to default mode
        initialized = false;
    }

    public final boolean findScanner() {
        boolean result = true;
        String dbgstr;

        String permissionName = context.getPackageName() + ".USB_PERMISSION";
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(permissionName).setPackage(context.getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

        //Scan USB devices
        try {
            HashMap<String, UsbDevice> connected_devices = usbManager.getDeviceList();

            // Only a device with vendor ID 0x2B78 or 0xFFFF and product ID 0x05 or 0x10 is taken,
            // and the first match ends the loop by return or break.
            for (UsbDevice device : connected_devices.values()) {
                // Check USB VID  PID
                if ((device.getVendorId() == 0x2B78 || device.getVendorId() == 0xFFFF) && (device.getProductId() == 0x05 || device.getProductId() == 0x10)) {
                    dbgstr = String.format("USB VID/PID %1$04X/%2$04X", device.getVendorId(), device.getProductId());
                    Log.i(TAG, dbgstr);

                    // Without permission the system request is raised and false is returned at
                    // once; open() must be called again after access is granted.
                    if (!usbManager.hasPermission(device)) {
                        usbManager.requestPermission(device, permissionIntent);

                        String errString = "Error: No Scanner permission. So request raised";

                        Log.e(TAG, errString);
                        return false;
                    } else {
                        // create device based on the configuration
                        usbPort = new CdcAcmSerialDriver(device);

                        // native Android USB Serial
                        serialPort = usbPort.getPorts().get(0);
                        // The driver's first port becomes serialPort.
                        usbDevice = device;
                    }

                    break;
                }
            }

        } catch (Exception e) {
            // Exceptions are only logged; the checks below decide the result from which references
            // were set.
            e.printStackTrace();

            String errString = "Error while releasing the USB references of Scanner: ";

            app.annotation.HtmlLogger.logInfo(errString);

            errString = e.getMessage();

            app.annotation.HtmlLogger.logInfo(errString);
        }

        // usbDevice is not reset at the start, so a device found by an earlier call on this
        // instance also passes this check.
        if (usbDevice == null) {
            String errString = "The scanner device not found";

            Log.e(TAG, errString);
            result = false;

        } else if (usbPort == null) {
            String errString = "The scanner device USB resources are not initialized";

            Log.e(TAG, errString);
            result = false;

        } else {
            String msg = "The scanner device USB resources are initialized";

            Log.i(TAG, msg);
        }

        return result;
    }

    public final void startIoManager() {
        // ioManager is static, so the manager stopped here may have been started through another
        // instance before a new one is bound to the current serialPort.
        if (ioManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            ioManager.stop();
        }
        Log.i(TAG, "Starting io manager ..");
        ioManager = new SerialInputOutputManager(serialPort, ioHandler);
        executor.submit(ioManager);
    }

    public final boolean open() {
        boolean result = true;
        UsbDeviceConnection  usbConnection = null;

        Log.d(TAG, "open");

        // An already open scanner is reused as is; closeScanner must run first to force a
        // reconnect.
        if (initialized) {
            return result;
        }

        //Make sure all refs set to null
        if ( (usbPort != null) || (serialPort != null) ) {

            // Leftover port objects from an earlier or failed session are closed and cleared so
            // findScanner starts from empty references.
            Log.i(TAG, "release USB references");

            if (usbPort != null) {
                try {
                    serialPort.close();
                    // usbManager is cleared here and set again by findScanner.
                    usbManager = null;
                    usbPort = null;
                } catch (Exception e) {
                    e.printStackTrace();

                    String errSring = "Error while releasing the USB references of Scanner: ";

                    app.annotation.HtmlLogger.logInfo(errSring);

                    errSring = e.getMessage();

                    app.annotation.HtmlLogger.logInfo(errSring);
                }
            }

            serialPort = null;
            usbPort = null;
        }

        try {
            initialized = false;

            if (findScanner() == false)
            {
                String errSring = "Failed to connect the USB scanner device";

                Log.e(TAG, errSring);

                return false;
            }

            // Create UsbDeviceConnection object
            usbConnection = usbManager.openDevice(serialPort.getDriver().getDevice());

            if (usbConnection == null) {
                String errSring = "Failed opening device";

                Log.e(TAG, errSring);

                return false;
            }

            serialPort.open(usbConnection);

            // A configure failure is tolerated in this first attempt, so the IoManager still
            // starts on a port that opened but did not configure.
            try {
                serialPort.setParameters(115200, 8, 1, 0);
            }
            catch (Exception e)
            {
                // A failure here is ignored
            }

            startIoManager();

        } catch (Exception e) {
            e.printStackTrace();

            String errSring = "Failed to open the scanner device in first attempt: ";

            Log.e(TAG, errSring);
            app.annotation.HtmlLogger.logInfo(errSring);

            errSring = e.getMessage();

            app.annotation.HtmlLogger.logInfo(errSring);

            // Second attempt with the same connection
            try {
                // The retry reuses the connection from the first attempt, which is still null if
                // the failure came before it was obtained, and here a configure failure is fatal.
                serialPort.open(usbConnection);
                serialPort.setParameters(115200, 8, 1, 0);

                startIoManager();

            } catch (Exception dexp) {
                String errDeviceOpenStr = "Error while opening device: ";

                Log.e(TAG, errDeviceOpenStr + dexp.getMessage(), dexp);
                app.annotation.HtmlLogger.logInfo(dexp.getMessage());

                dexp.printStackTrace();

                // On a failed retry the port is closed and usbPort cleared, and false is returned
                // with initialized still false.
                try {
                    serialPort.close();

                } catch (Exception eclose) {
                    Log.e(TAG, "Error while closing the device: " + eclose.getMessage(), eclose);

                    eclose.printStackTrace();
                    app.annotation.HtmlLogger.logInfo(eclose.getMessage());
                }
                usbPort = null;

                return false;
            }
        }

        try {
            // Pauses 100 ms after the IoManager starts, before any command is sent; an interrupt
            // is logged and only ends the sleep early.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Both mode commands carry a one-byte payload of 0, and both flags end up false whether or
        // not the scanner answers.
        if (defaultModePending) {
            try {
                //Set Default Mode
                continuousRead = false;
                byte[] data = new byte[1];
                data[0] = 0x00;

                Log.d(TAG, "setContinuousReadMode");

                if (sendCommand((byte) 67, data) != null) {
                    continuousRead = false;
                }

                presenceDetect = false;
                data = new byte[1];
                data[0] = 0x00;

                Log.d(TAG, "setPresenceDetectionMode");
                if (sendCommand((byte) 80, data) != null) {
                    presenceDetect = false;
                }

            } catch (Exception e) {
                // A failing mode command is logged but does not make open() fail.
                e.printStackTrace();
                String errSring = "Error while setting device to default mode: ";

                Log.e(TAG, errSring);
                Log.e(TAG, e.getMessage());

                app.annotation.HtmlLogger.logInfo(e.getMessage());
            }
        }

        defaultModePending = false;

        initialized = true;

        String msg = "Scanner device communication is opened";

        Log.i(TAG, msg);

        return result;
    }

    /**
     * Synchronized because wait() below must hold this object's monitor.
     */
    public final synchronized byte[] sendCommand(byte commandName, byte[] commandData) throws Exception {
        byte[] resposne = null;

        byte[] command;
        if (commandData != null) {
            command = new byte[commandData.length + 3];

            // Fill the command buffer
            command[0] = commandName;

            // Fill the length
            command[1] = (byte) (commandData.length >> 8);
            // Big-endian 16-bit length: a 300-byte payload (0x012C) gives bytes 0x01 and 0x2C,
            // making a 303-byte command. Lengths over 65535 keep only their low 16 bits.
            command[2] = (byte) (commandData.length & 0xFF);

            // Copy the data
            System.arraycopy(commandData, 0, command, 3, commandData.length);

        } else {
            command = new byte[3];

            // Fill the command buffer
            command[0] = commandName;

            // Fill the length
            command[1] = 0;
            command[2] = 0;
        }

        // Without a driver the call fails before anything is written.
        if (usbPort == null) {
            String errSring = "The USB Serial driver is not accessible";

            Log.e(TAG, errSring);
            app.annotation.HtmlLogger.logInfo(errSring);

            throw new Exception("No scanner device found.");
        }

        //clear old commands from queue
        if (!responseQueue.isEmpty()) {
            // responseQueue holds at most 16 frames; stale frames from an earlier command are
            // dropped so the single poll below only sees a reply to this one.
            responseQueue.clear();
        }

        try {
            // Sends a command to a serial device
            serialPort.write(command, 3000);

            if (responseQueue.isEmpty() == true) {
                // Wait up to 6 seconds for the response frame
                wait(6000);

                // wait releases the monitor and can return before 6 seconds on a notify or
                // spuriously, which is why the queue is checked again here.
                if (responseQueue.isEmpty() == true) {
                    String errSring = "Error: After sending the command, response data is not received from the scanner device (6 seconds delay expired)";

                    Log.e(TAG, errSring);
                    app.annotation.HtmlLogger.logInfo(errSring);

                    throw new Exception("No response from scanner device");
                } else {
                    ScannerFrame frame = (ScannerFrame) responseQueue.poll();

                    // A frame whose code differs from the command code is logged and null is
                    // returned instead of throwing.
                    if ((frame != null) && (commandName == frame.code)) {
                        resposne = frame.data;
                    } else {
                        String errSring = "Error: Incorrect command code received";

                        Log.e(TAG, errSring);
                        app.annotation.HtmlLogger.logInfo(errSring);
                    }
                }
            }

        } catch (Exception e) {
            // Every failure, including the timeout above, is rethrown as a plain Exception
            // carrying only the message, so the original type and cause are dropped.
            e.printStackTrace();
            String errSring = "Error while sending the command: ";

            Log.e(TAG, errSring);
            app.annotation.HtmlLogger.logInfo(errSring);

            throw new Exception(e.getMessage());
        }

        return resposne;
    }

    /**
     * With data null, it re-parses bytes kept in buffer, or returns null if none are kept. With
     * nothing kept, data is parsed in place; otherwise data is appended to buffer first, throwing
     * if the total would pass 256 bytes.
     */
    public final ScannerFrame receiveFrame(byte[] data) throws Exception {
        byte[] buf = null; //Buffer
        int len = 0;       //Buffer length

        if (data == null) {

            if (bufferLength == 0) {
                return null;
            }

            buf = this.buffer;
            len = bufferLength;
        } else {
            if (bufferLength <= 0) {
                buf = data;
                len = buf.length;
            } else {
                if ((256 - bufferLength) < data.length) {
                    throw new Exception("Buffer size is too small.");
                }

                //copy buffer to bufferLength
                System.arraycopy(data, 0, buffer, bufferLength, data.length);
                bufferLength += data.length;

                buf = this.buffer;
                len = bufferLength;
            }
        }

        ScannerFrame pf = pendingFrame;
        int size = 0;

        //Location of payload in buffer
        int payloadP = 3;

        // A new frame needs the 3-byte header. Its payload array is sized from bytes 1 and 2 read
        // as unsigned big-endian, and as much payload as the chunk holds is copied in.
        if (pf == null) {
            //New frame

            if (len < 3) {
                //Buffer data to short: keep it for the next chunk
                System.arraycopy(buf, 0, buffer, 0, len);
                bufferLength = len;
                return null;
            }

            //Read command
            byte command  = buf[0];

            //Calculate payload length
            size = ((buf[1] & 0xFF) << 8) + (buf[2] & 0xFF);

            pf = new ScannerFrame();

            //Init frame
            pf.position = 0;
            pf.code = command;
            pf.length = size;

            pf.data = new byte[size];
            pf.position = 0;

            //Set as pending frame
            pendingFrame = pf;

            //Set number of bytes copied
            int count = Math.min(size, len - payloadP);
            System.arraycopy(buf, payloadP, pf.data, pf.position, count);

            //Update pending frame
            pf.position += count;

            // Example: header 0x43 0x00 0x05 plus 7 more bytes gives len 10, payload size 5, count
            // min(5, 7) = 5 and size 8, leaving 2 bytes for the next frame.
            size = count + payloadP;

        } else {

            //Calculate amount of data to parse
            int count = Math.min(pf.length - pf.position, len);

            // A pending frame takes only the bytes still missing from its payload, starting at the
            // chunk's first byte.
            System.arraycopy(buf, 0, pf.data, pf.position, count);

            //Update pending frame
            pf.position += count;

            size = count;
        }

        // Consumed bytes leave the buffer; bytes after the consumed part are moved to its start,
        // so the next call with data null can parse them.
        this.bufferLength = 0;

        if (size < len) {
            // Calculate remaining data
            int lenRemaining = len - size;

            if (256 < lenRemaining) {
                throw new Exception("Buffer size is too small.");
            }

            System.arraycopy(buf, size, buffer, 0, lenRemaining);
            bufferLength += lenRemaining;
        }

        // The frame is returned even when incomplete; position below length means more bytes are
        // still needed.
        return pendingFrame;
    }
}
