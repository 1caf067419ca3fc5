/*
 * Drives a serial device through a descriptor opened in native code. The constructor maps a
 * baud-rate code, gets read/write access through su when needed, opens, drains and reopens the
 * line, then queries the vendor name and two descriptors through transact. transact is the
 * request/response path: sendCommand starts a WriteThread, and readResponse starts a ReadThread
 * and spins until it ends; each first waits for the other's last thread, so writes and reads
 * alternate. isOpen, fileDescriptor and the two streams hold the open state, and ensureOpen
 * reopens from the stored path, baud rate, flags and timeout whenever a call finds the device
 * closed.
 */
package com.renritra.idboxsdk.elyserialdevice;

import passport.TextBuilder;

import util.CrcCalculator;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import renmeren.SetupTask;

import app.annotation.HtmlLogger;

import app.serial.DriverInfo;
import app.serial.ReadThread;
import app.serial.WriteThread;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Serial device opened through a native file descriptor.
 * Commands are written and responses are read on separate threads.
 */
public class ElySerialDevice {

    static {
        // Loads the library that implements the native open and close, so it must run before any
        // instance is built; a missing library fails here with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    private static final String TAG = ElySerialDevice.class.getCanonicalName();

    public static boolean enabled;

    /**
     * Path of the device file
     */
    public final File devicePath;
    /**
     * Device is opened or not
     */
    public boolean isOpen;

    /**
     * Baud rate and flags and timeout for read operation
     */
    public final int baudRate, openFlags;
    /**
     * The constructor sets this to 3 (300 ms in this unit) before its final open, and ensureOpen
     * reopens with whatever value is stored here.
     */
    public int timeout = 60 * 100;  // in tenths of a second

    public int vendorId = 0, productId = 0, maxPacketSize = 0x40A;  // 1034
    public String vendorName = "";
    public byte[] deviceDescriptor, configDescriptor;

    public int readCount;
    public final CrcCalculator crcCalculator;
    public WriteThread writeThread;
    public ReadThread readThread;
    /**
     * 64 * 16 + 16 gives 1040 bytes, the same size as the drain buffer used in the constructor.
     */
    public ByteBuffer receiveBuffer = ByteBuffer.allocate(64 * 16 + 16);
    /**
     * scratch buffer and file descriptor and file stream
     */
    public byte[] scratchBuffer;
    public FileInputStream inputStream;
    public FileOutputStream outputStream;
    public FileDescriptor fileDescriptor;

    /**
     * Opens the serial device, making the device file readable and writable through su if needed,
     * then reads the vendor name and the device and configuration descriptors.
     *
     * @param filePath path of device file
     * @param baudRateFlag device baud rate flag
     * @throws InterruptedException if waiting for su is interrupted
     * @throws IOException if the device can't be opened or doesn't answer
     */
    public ElySerialDevice(File filePath, final byte baudRateFlag) throws IOException, InterruptedException {
        // Locals are used because the final fields baudRate and openFlags may be assigned only
        // once, after both opens have succeeded.
        int baudRate, flags;
        try {
            // set baud rate
            baudRate = baudRateFromCode(baudRateFlag);
            // A code outside 0..8 maps to 0 and aborts here before any file access; for example,
            // code 9 gives 0 and an IOException.
            if (baudRate == 0) {
                throw new IOException("Incorrect baudrate flag");
            }
            crcCalculator = new CrcCalculator();
            isOpen = false;
            Runtime.getRuntime().exec(new String[]{"", "", ""});

            String msg = "Try to open serial device with following configuration :\n" +
                    "path = " + filePath.getAbsolutePath() + "\n" +
                    "baudrate = " + baudRate + " bps\n" +
                    "flag = " + 2 + "\n" +
                    "timeout = " + 3 * 100 + " milliseconds";
            HtmlLogger.logInfo(msg);
            Log.i(TAG, msg);

            // need right to r/w serial file
            boolean isReadable = filePath.canRead();
            boolean isWritable = filePath.canWrite();
            // Access is fixed only when one of the two permissions is missing; otherwise su is
            // never started.
            if (!isReadable || !isWritable) {
                String manufacturer = Build.MANUFACTURER;
                // The su binary path depends on whether Build.MANUFACTURER matches one specific
                // vendor string, compared ignoring case.
                String mCallSu = manufacturer != null && manufacturer.equalsIgnoreCase("renritra") ? "/system/xbin/su" : "/system/bin/su";
                Process processSuPort = Runtime.getRuntime().exec(mCallSu);
                // quote the path for the shell
                String cmd = "chmod 666 '" + filePath.getAbsolutePath().replace("'", "'\\''") + "'\n" + "exit\n";
                processSuPort.getOutputStream().write(cmd.getBytes());
                processSuPort.getOutputStream().close();
                // waitFor blocks until the su shell exits; a nonzero exit, or a file that still is
                // not readable and writable, ends construction with a SecurityException, which the
                // catch below rethrows without closing because nothing is open yet.
                if ((processSuPort.waitFor() != 0) || !filePath.canRead() || !filePath.canWrite()) {
                    throw new SecurityException();
                }
            }

            flags = 2;
            fileDescriptor = open(filePath.getAbsolutePath(), baudRate, flags, 0);
            if (fileDescriptor == null) {
                String error = "Error : native open returns File descriptor as null";
                HtmlLogger.logInfo(error);
                Log.e(TAG, error);
                throw new IOException();
            } else {
                inputStream = new FileInputStream(fileDescriptor);
                outputStream = new FileOutputStream(fileDescriptor);
                if (inputStream == null) {
                    String error = "Error : File stream is null";
                    HtmlLogger.logInfo(error);
                    Log.e(TAG, error);
                }
            }

            // drain any bytes still pending on the line
            try {
                byte[] dbuf = new byte[64 * 16 + 16];
                // Reads until the stream reports end of data; any exception also ends the drain
                // and is only logged, so opening still goes on.
                while (inputStream.read(dbuf) != -1) {
                    // discard
                }
            } catch (Exception x) {
                String error = "Error : dummy bytes read";
                HtmlLogger.logInfo(error);
                Log.e(TAG, error);
                Log.i(TAG, x.getMessage());
                HtmlLogger.logInfo(x.getMessage());
            }

            // close the device and re-open it with timeout = 3
            close();
            // Three tenths of a second, matching the timeout * 100 millisecond figure that
            // ensureOpen logs.
            this.timeout = 3;
            fileDescriptor = open(filePath.getAbsolutePath(), baudRate, flags, this.timeout);
            if (fileDescriptor == null) {
                String error = "Error : native open returns File descriptor as null";
                HtmlLogger.logInfo(error);
                Log.e(TAG, error);
                throw new IOException();
            } else {
                inputStream = new FileInputStream(fileDescriptor);
                outputStream = new FileOutputStream(fileDescriptor);
                if (inputStream == null) {
                    String error = "Error : File stream is null";
                    HtmlLogger.logInfo(error);
                    Log.e(TAG, error);
                }
            }

            // configure device open
            this.devicePath = filePath;
            this.baudRate = baudRate;
            this.openFlags = flags;
            // isOpen must be true before the first transact; otherwise transact would call
            // ensureOpen and reopen the device from the fields set just above.
            isOpen = true;

            // get vendor name and product and vendor id
            HtmlLogger.logInfo("Get vendor name");
            // readVendorName returns null on any failure, and that null selects the second
            // descriptor branch below.
            vendorName = readVendorName(new byte[]{});
            if (vendorName != null) {
                HtmlLogger.logInfo("Get device descriptor");
                deviceDescriptor = transact((byte) 0x01, new byte[]{});
                if (deviceDescriptor == null) {
                    throw new IOException("Get device descriptor failed");
                }
                ByteBuffer dd = ByteBuffer.wrap(deviceDescriptor);
                // Both IDs are little-endian 16-bit values; for example, byte 9 = 0x12 and byte 8
                // = 0x34 give vendorId 0x1234.
                vendorId = (dd.get(9*1) << 8 & 0xFF00) + (dd.get(8*1) & 0xFF);
                productId = (dd.get(11*1) << 8 & 0xFF00) + (dd.get(10*1) & 0xFF);

                // read configuration descriptor
                HtmlLogger.logInfo("Get configuration descriptor");
                configDescriptor = transact((byte) 0x01, new byte[]{});
                if (configDescriptor == null) {
                    throw new IOException("Get configuration descriptor failed");
                }

                // parse all descriptors
                parseConfigDescriptor();
                inspectConfig();
            }

            // get vendor name and product and vendor id
            if (vendorName == null) {
                HtmlLogger.logInfo("Get device descriptor");
                deviceDescriptor = transact((byte) 0x00, new byte[]{});
                if (deviceDescriptor == null) {
                    throw new IOException("Get device descriptor failed");
                }
                ByteBuffer dd = ByteBuffer.wrap(deviceDescriptor);
                vendorId = (dd.get(12*1) << 8 & 0xFF00) + (dd.get(11*1) & 0xFF);
                productId = (dd.get(14*1) << 8 & 0xFF00) + (dd.get(13*1) & 0xFF);

                // read configuration descriptor
                HtmlLogger.logInfo("Get configuration descriptor");
                configDescriptor = transact((byte) 0x00, new byte[]{});
                if (configDescriptor == null) {
                    throw new IOException("Get configuration descriptor failed");
                }
            }

            Log.i(TAG, "Serial device open success");
        } catch (SecurityException e) {
            throw new SecurityException(e.getMessage());
        } catch (IOException e) {
            // isOpen is true only after the second open succeeded, so a failure before that skips
            // close; in every catch only the message is kept in the new exception.
            if (isOpen) {
                close();
            }
            throw new IOException(e.getMessage());
        } catch (InterruptedException e) {
            throw new InterruptedException(e.getMessage());
        }
    }

    /**
     * @return an empty entry followed by the paths of all devices of the serial drivers found in /proc/tty/drivers
     */
    public static LinkedList listDevicePaths() {
        LinkedList<String> list = new LinkedList<String>();

        // always include the empty entry
        list.addFirst("");
        try {
            for (Object driver : loadDrivers()) {
                // DriverInfo.getDevices is cast to a Vector of File; a path already in the list is
                // skipped, so each path appears once after the empty first entry.
                for (File f : (Vector<File>) ((DriverInfo) driver).getDevices()) {
                    // ignore duplicated file
                    String path = f.getAbsolutePath();
                    if (!list.contains(path)) {
                        list.add(path);
                    }
                }
            }
        } catch (IOException e) {
            // A failure reading the driver table is only printed, and the list built so far is
            // returned.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Switches on ic_pwr0 and ic_uart_en0 through the droi_gpio node, waiting 100 ms after each.
     */
    public static void powerOnChip() {
        // Each SetupTask runs on its own new thread; the 100 ms sleeps only space out the starts
        // and do not wait for the threads to finish.
        new Thread(new SetupTask(10, "echo ic_pwr0 > /sys/devices/platform/droi_gpio/droi_gpio")).start();
        SystemClock.sleep(100);
        new Thread(new SetupTask(10, "echo ic_uart_en0 > /sys/devices/platform/droi_gpio/droi_gpio")).start();
        SystemClock.sleep(100);
    }

    /**
     * Converts a baud rate flag to the baud rate in bps
     * @param baudRateFlag an Renritra flag for baud rates
     * @return the baud rate or 0 if unrecognised
     */
    public static int baudRateFromCode(final byte baudRateFlag) {
        switch (baudRateFlag) {
            case 0:
                return 9600;
            case 1:
                return 19200;
            case 2:
                return 38400;
            case 3:
                return 57600;
            case 4:
                return 115200;
            case 5:
                return 230400;
            case 6:
                return 460800;
            case 7:
                return 921600;
            case 8:
                return 1288000;
            default:
                return 0;
        }
    }

    /**
     * Stays null until the first loadDrivers call; after that the cached table is returned and the
     * file is never read again.
     */
    public static Vector drivers = null;

    /**
     * Reads /proc/tty/drivers once and caches the serial drivers listed there.
     */
    public static Vector loadDrivers() throws IOException {
        if (drivers == null) {
            drivers = new Vector();
            FileReader fr = new FileReader("/proc/tty/drivers");
            LineNumberReader r = new LineNumberReader(fr);
            String l;
            while ((l = r.readLine()) != null) {
                // The first 0x15 (21) characters are kept only as a name for the log message.
                String name = l.substring(0, 0x15).trim();
                String[] args = l.split(" +");
                // A line counts only when it has at least five space-separated fields and the last
                // is "serial"; for "serial /dev/ttyS 4 64-111 serial" the fields are five and
                // args[1], "/dev/ttyS", becomes deviceRoot.
                if ((args.length >= 5) && args[args.length - 1].equals("serial")) {
                    Log.i(TAG, TextBuilder.concat("Found new driver ", name, "").append(args[args.length - 4]).toString());
                    DriverInfo driver = new DriverInfo();
                    driver.devices = null;
                    driver.deviceRoot = args[args.length - 4];
                    drivers.add(driver);
                }
            }
            r.close();
        }
        return drivers;
    }

    /**
     * Closes the device if it is open.
     * @return false if no device path is set
     */
    public final boolean closeDevice() {
        // Returns true whenever a path is set, whether or not the device was open.
        if (devicePath == null) {
            return false;
        }
        if (isOpen) {
            close();
            HtmlLogger.logInfo("Serial device close success");
            Log.i(TAG, "Serial device close success");
            isOpen = false;
        }
        return true;
    }

    /**
     * Sends request 0x01 and decodes the returned string descriptor; any exception, including a
     * length byte that does not fit the reply, is logged and yields null.
     */
    public final String readVendorName(byte[] parm_data) {
        byte[] szVendor = null;
        try {
            byte[] bRet = transact((byte) 0x01, parm_data);
            if (bRet == null) {
                return null;
            }
            int strLen = bRet[0] - 2;  // descriptor length without its 2 header bytes
            szVendor = new byte[strLen];
            System.arraycopy(bRet, 2, szVendor, 0, strLen);
            for (int i = 0; i < strLen; i += 2) {  // swap the bytes of each character
                byte tmpByte;
                tmpByte = szVendor[i];
                szVendor[i] = szVendor[i + 1];
                szVendor[i + 1] = tmpByte;

            }
            // Java's UTF_16 decoder reads big-endian when there is no byte-order mark, which is
            // why each pair is swapped first; for example, {6, x, 'A', 0, 'B', 0} gives strLen 4,
            // the bytes 0,'A',0,'B', and "AB".
            return new String(szVendor, StandardCharsets.UTF_16);
        } catch (Exception e) {
            String err = e.getMessage();
            Log.e(TAG, err);
            HtmlLogger.logInfo("Error:" + err);
            return null;
        }
    }

    /**
     * Sends a request and checks the reply; returns the reply whole, its payload, or null when the
     * device cannot be opened, gives no reply, gives a bad length or keeps failing.
     */
    public final byte[] transact(byte bRequest, byte[] parm_data) {
        try {
            if (!isOpen) {
                if (!ensureOpen()) {
                    return null;
                }
            }
            byte[] inBuffer = new byte[1034];
            int tryCount = 3;  // a hardware error or a short reply is retried up to 3 times
            do {
                // The first byte is always 0x00 here; it is the parameter that sendCommand passes
                // to WriteThread under the name openFlags.
                sendCommand((byte) 0x00, bRequest, parm_data);
                int nRead = readResponse(inBuffer);
                // An empty reply or a failed read returns null at once and is not retried.
                if (nRead <= 0) {
                    return null;
                }
                // A reply of 1 to 5 bytes is not parsed and just uses up one of the three tries.
                if (nRead > 5) {
                    byte[] response = new byte[nRead];
                    System.arraycopy(inBuffer, 0, response, 0, nRead);
                    // A reply that begins with this three-byte marker is returned unparsed, before
                    // any length check.
                    if (response[0] == 0x0D && response[1] == 0x0F && response[2] == 0x07) {
                        return response;
                    }
                    // payload length in bytes 1..4, payload from byte 10
                    int cst = (response[1]&0xFF) + (response[2]<<8&0xFF00) + (response[3]<<16&0xFF0000) + (response[4]<<24&0xFF000000);
                    // The payload must fit after the 10-byte header; for example, with nRead = 30,
                    // cst may be 0 to 20, and 21 or a negative value returns null.
                    if (cst < 0 || cst > nRead - 10) {
                        Log.e(TAG, "Invalid response length: " + cst);
                        HtmlLogger.logInfo("Invalid response length: " + cst);
                        return null;
                    }
                    byte[] cmpValue = new byte[cst];
                    System.arraycopy(response, 10, cmpValue, 0, cst);
                    if (response[8] != (byte)0xFB) {  // 0xFB marks a hardware error
                        return cmpValue;
                    }
                    Log.e(TAG, "HW error. So retry it");
                    HtmlLogger.logInfo("HW error. So retry it");
                }
                tryCount--;
            } while (tryCount != 0);
        } catch (Exception e) {
            String err = e.getMessage();
            Log.e(TAG, err);
            HtmlLogger.logInfo(err);
        }
        return null;
    }

    /**
     * Walks the descriptors by their length bytes to the first one whose bytes 1 and 2 are 4 and
     * 0, then reads a little-endian 32-bit maxPacketSize 44 to 47 bytes past its end; for example,
     * lengths 9 then 9 with the match at offset 9 put ifaceIdx at 18 and read offsets 62 to 65.
     */
    public final void parseConfigDescriptor() {
        if (configDescriptor == null) {
            return;
        }
        int idx = 0, ifaceIdx = 0;
        do {
            if ((configDescriptor[idx + 1] == 4) && (configDescriptor[idx + 2] == 0)) {
                ifaceIdx = idx;
                ifaceIdx += configDescriptor[idx];
                break;
            }
            // A length byte of zero, or one of 128 or more (negative as a Java byte), ends the
            // walk, because stepping by it would stay put or go backwards.
            if (configDescriptor[idx] <= 0) {
                break;
            }
            idx += configDescriptor[idx];
        }
        while (configDescriptor.length > idx);
        // When no descriptor matched, ifaceIdx stays 0 and the value is read from offsets 44 to 47
        // of the whole descriptor.
        if (configDescriptor.length > 0) {
            maxPacketSize = (configDescriptor[ifaceIdx + 44] & 0xFF) + (configDescriptor[ifaceIdx + 45] << 8 & 0xFF00) + (configDescriptor[ifaceIdx + 46] << 16 & 0xFF0000) + (configDescriptor[ifaceIdx + 47] << 24 & 0xFF000000);
        }
    }

    /**
     * Returns early without a configuration descriptor; in every case it leaves all fields
     * unchanged.
     */
    public final void inspectConfig() {
        if (configDescriptor == null) {
            return;
        }
        if (configDescriptor[1] == 4) {
            byte bCfg = configDescriptor[4];
        }
    }

    /**
     * Writes a command to the device on a separate thread, once a running read has finished.
     */
    public final synchronized void sendCommand(final byte openFlags, final byte command,
                                               final byte[] commandParms) {
        // Synchronized with readResponse on this instance; if the device is closed and cannot be
        // reopened, the command is dropped after logging.
        if (!isOpen) {
            if(!ensureOpen()) {
                Log.e(TAG, "Error at write: Device open is failed");
                HtmlLogger.logInfo("Error at write: Device open is failed");
                return;
            }
        }
        ReadThread rt = readThread;
        // Busy-waits for the last read thread to end, so a write never overlaps a read still in
        // progress.
        while (rt != null && rt.isAlive()) {
        }
        // A new WriteThread is made for every command and given this device, the first byte, the
        // command and its parameters.
        writeThread = new WriteThread(this, openFlags, command, commandParms);
        // do the write operation in a separate thread
        if (!writeThread.isAlive()) {  // If a thread has not started or has finished its run method, then it is not alive.
            writeThread.start();  // Do *not* call a thread's run method
        }
    }

    /**
     * Reopens from the stored path, baud rate, flags and timeout; returns false only when no path
     * is set or the native open returns null, and true at once when already open.
     */
    public final boolean ensureOpen() {
        File devPath = devicePath;
        if (devPath == null) {
            return false;
        }
        if (!isOpen) {
            String path = devPath.getAbsolutePath();
            int baudRate = this.baudRate;
            int openFlags = this.openFlags;
            int timeout = this.timeout;
            String msg = "Using the already opened configuration:\n" +
                    "path = " + path + "\n" +
                    "baudrate = " + baudRate + " bps\n" +
                    "flag = " + openFlags + "\n" +
                    "timeout = " + timeout * 100 + " milliseconds";
            HtmlLogger.logInfo(msg);
            Log.i(TAG, msg);

            fileDescriptor = open(devicePath.getAbsolutePath(), baudRate, openFlags, timeout);
            if (fileDescriptor == null) {
                msg = "native open returns null";
                HtmlLogger.logInfo(msg);
                Log.e(TAG, msg);
                return false;
            } else {
                inputStream = new FileInputStream(fileDescriptor);
                outputStream = new FileOutputStream(fileDescriptor);
                try {
                    // A flush failure is only printed and does not stop the reopen from being
                    // reported as successful.
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                msg = "Serial device open success";
                HtmlLogger.logInfo(msg);
                Log.i(TAG, msg);
                isOpen = true;
                return true;
            }
        }
        return true;
    }

    /**
     * Starts a ReadThread on this device and buffer and spins until it ends, so the call is
     * synchronous; returns -1 when the device cannot be opened, else the readCount field as it
     * stands after the thread finishes.
     */
    public final synchronized int readResponse(final byte[] responseBuffer) {
        int read = -1;
        if (!isOpen) {
            if(!ensureOpen()) {
                Log.e(TAG, "Error at read: Device open is failed");
                HtmlLogger.logInfo("Error at read: Device open is failed");
                return read;
            }
        }
        WriteThread wt = writeThread;
        // Waits for the last write thread to end, so the reply is read only after the whole
        // command has been sent.
        while (wt != null && wt.isAlive()) {
        }
        readThread = new ReadThread(this, responseBuffer);
        ReadThread rt = readThread;
        // do the read operation in a separate thread
        rt.start();  // Do *not* call a thread's run method
        while(rt.isAlive()) {
        }
        read = readCount;
        return read;
    }

    /**
     * Implemented in native-lib; every caller treats a null result as a failed open and builds
     * both streams on the returned descriptor.
     */
    private native static FileDescriptor open(String absolutePath, int baudRate, int oflag, int timeoutCount);

    /**
     * Implemented in native-lib; closeDevice and the constructor's error path call it only while
     * isOpen is true, and closeDevice clears isOpen afterwards.
     */
    private native void close();
}
