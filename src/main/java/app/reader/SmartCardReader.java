/*
 * Exposes one card reader, reached either over USB or over a serial device, on top of the
 * CcidReader base; transport-specific methods check usbTransport first and serialDevice second.
 * Public operations open the device on demand, then query slot status, power the card, pass escape
 * commands or read the firmware version. ReaderException from the base class is logged to the
 * Android log and HtmlLogger and rethrown as CardReaderException. connect hands out a CardHandle
 * that sends APDUs back through this reader and shares the static CardHandle.cntMode flag with it.
 */
package app.reader;

import app.card.HexUtil;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import app.annotation.HtmlLogger;

import com.renritra.idboxsdk.elyserialdevice.ElySerialDevice;

import java.util.HashSet;

import app.card.CardReaderException;

/**
 * Smart Card Reader Access Object
 *
 */

public final class SmartCardReader extends CcidReader
{

    /**
     * Matched by substring in isCardPresent, connect and getFirmwareVersion to choose the slot and
     * the version reply layout.
     */
    public String readerName = "";
    public String productName = "";
    /**
     * True only for the serial constructor; selects the fixed firmware command and the byte layout
     * used to parse its reply.
     */
    public final boolean isElySerial;
    /**
     * Sent by getFirmwareVersion when isElySerial is false; statusCommand below is sent by
     * checkFirmwareVersion.
     */
    public final byte[] versionCommand = new byte[] {};
    public final byte[] statusCommand = new byte[] {};
    public final static HashSet registry = new HashSet();


    /**
     * Construct SCardReader object
     */
    public SmartCardReader(Context context, String readerName, UsbDevice usbDevice, int nbReadersAttached) {
        // USB constructor: the reader name comes from the caller and the product name from the USB
        // device, and isElySerial stays false.
        super(context, usbDevice, nbReadersAttached);
        Log.d("com.renritra.idboxsdk.scard.SCardReader", "Constructor of SCardReader");
        this.readerName = readerName;
        this.productName = usbDevice.getProductName();
        usbDevice.getManufacturerName();
        this.isElySerial = false;
    }

    /**
     * Construct SCardReader object
     */
    public SmartCardReader(ElySerialDevice eserial, String Name, String Production) {
        // Serial constructor: names are taken as given, and isElySerial is set true.
        super(eserial);
        this.readerName = Name;
        this.productName = Production;
        Log.d("com.renritra.idboxsdk.scard.SCardReader", "Constructor of SCardReader");
        this.isElySerial = true;
    }

    /**
     * Reads the serial from whichever transport exists, USB first; any failure while reading is
     * logged and yields an empty string.
     */
    public final String getSerialNumber() {
        String str;
        Log.d("com.renritra.idboxsdk.scard.SCardReader", "getSerialNumber");
        try {
            try {
                if (this.usbTransport != null) {
                    str = this.usbTransport.serialNumber;
                } else if (this.serialDevice != null) {
                    str = this.serialDevice.readVendorName(new byte[0]);
                } else {
                    str = "";
                }
            }
            catch (Exception e) {
                HtmlLogger.logInfo(e.getMessage());
                str = "";
            }
            // Only the last 8 characters are returned
            if (str != null && str.length() > 8) {
                // For example, a 12-character serial ABCD12345678 becomes 12345678; a null serial
                // is returned as null.
                return str.substring(str.length() - 8);
            }
            return str;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("com.renritra.idboxsdk.scard.SCardReader", e.getMessage());
            HtmlLogger.logInfo(e.getMessage());
            return "";
        }
    }


    /**
     * Gives the maximum message size of the active transport: the CCID dwMaxCCIDMessageLength over
     * USB, the packet size over serial, and 0 with no transport or after an exception.
     */
    public final int getBufferSize()
    {
        int i;
        try
        {
            if (usbTransport != null)
                i = usbTransport.dwMaxCCIDMessageLength;
            else if (serialDevice != null)
                i = serialDevice.maxPacketSize;
            else
                i = 0;
        }
        catch (Exception exception)
        {
            i = 0;
            HtmlLogger.logInfo((new StringBuilder("Error: ")).append(exception.getMessage()).toString());
        }
        return i;
    }

    /**
     * Opens the device if needed and treats any slot status other than 2 as a card being present;
     * returns false if the device cannot be opened. A ReaderException is replaced by a
     * CardReaderException with a fixed message, so the original text is not passed on.
     */
    public final boolean isCardPresent()
        throws CardReaderException
    {

        Log.d("com.renritra.idboxsdk.scard.SCardReader", "isCardPresent in " + getReaderName());
        try
        {
            // open() is tried only when the device is not already open; connect, control and both
            // firmware methods use the equivalent isOpen() || open() form.
            if (!this.isOpen() && !this.open()) {
                Log.e("com.renritra.idboxsdk.scard.SCardReader", "device open fails");
                return false;
            }
            if (super.getInterfaceType() == 67) {
                if (this.readerName.contains("")) {
                    return getSlotStatus(0) != 2 ? true : false;
                } else if (this.readerName.contains("CNT")) {
                    return getSlotStatus(1) != 2 ? true : false;
                }
            }
            // Interface types other than 67 check slot 0.
            return getSlotStatus(0) != 2 ? true : false;
        }
        catch (ReaderException exception)
        {
            exception.getMessage();
            Log.e("com.renritra.idboxsdk.scard.SCardReader", "Exception happened on the API 'isCardPresent': ");
            HtmlLogger.logInfo("Exception happened on the API 'isCardPresent': ");
            throw new CardReaderException("Exception happened on the API 'isCardPresent': ");
        }
    }

    /**
     * Raises the command timeout on one transport only, USB taking precedence; the serial device
     * is closed before the change and reopened after it.
     */
    public final void setLongTimeout()
    {
        if (usbTransport != null)
        {
            usbTransport.timeout = 25000;
        } else
        if (serialDevice != null)
        {
            Log.i("com.renritra.idboxsdk.elyserialdevice.ElySerialDevice", "Change timeout value to 25000 milliseconds");
            serialDevice.closeDevice();
            serialDevice.timeout = 250;
            serialDevice.ensureOpen();
        }
    }

    /**
     * Switches the slot used by later commands: slotNumber changes only when readDescriptors
     * accepts the channel, while open failures and exceptions leave it unchanged and return false.
     */
    public final boolean selectChannel(int channelNumber)
    {
        try {
            if (!isOpen() && !open()) {
                Log.e("com.renritra.idboxsdk.scard.SCardReader", "device open fails");
                return false;
            }
            if (super.readDescriptors(channelNumber)) {
                this.slotNumber = channelNumber;
                return true;
            }
        }
        catch (Exception e)
        {
            Log.e("com.renritra.idboxsdk.scard.SCardReader", e.getMessage());
            HtmlLogger.logInfo("Error: " + e.getMessage());
        }
        return false;
    }

    @Override
    public final int getInterfaceType()
    {
        return super.getInterfaceType();
    }


    /**
     * Opens the device if needed and powers the card on; on success returns a new CardHandle bound
     * to this reader. Returns null when the device cannot be opened or powerOn returns null, and
     * turns a ReaderException into a CardReaderException carrying its message.
     */
    public final CardHandle connect()
        throws CardReaderException
    {
        Log.d("com.renritra.idboxsdk.scard.SCardReader", "connect");
        try {
            if (isOpen() || open()) {
                boolean poweredOn;
                if (super.getInterfaceType() == 67 && !readerName.contains("")) {
                    poweredOn = readerName.contains("CNT") && this.powerOn((byte)3, 1) != null;
                } else {
                    poweredOn = this.powerOn((byte)3, 0) != null;
                }
                if (poweredOn)
                {
                    Log.i("com.renritra.idboxsdk.scard.SCardReader", "Smartcard is Connected to the reader and new SCardHandle is created");
                    CardHandle cardHandle = new CardHandle();
                    cardHandle.tag = CardHandle.class.getCanonicalName() ;
                    cardHandle.reader = this ;
                    // The flag is static, so this re-enables retry for every existing handle, not
                    // just the new one.
                    CardHandle.cntMode = true;
                    return cardHandle;
                }

            } else {
                Log.e("com.renritra.idboxsdk.scard.SCardReader", "device open fails");
            }
        } catch (ReaderException exception) {
            String s = exception.getMessage();
            Log.e("com.renritra.idboxsdk.scard.SCardReader", "Exception happened on the API 'connect': " + s);
            HtmlLogger.logInfo(s);
            throw new CardReaderException(s);
        }
        return null;
    }


    /**
     * Powers the card off, then releases the USB interface or closes the serial port, whichever is
     * open.
     */
    public final void disconnect()
        throws CardReaderException
    {
        Log.d("com.renritra.idboxsdk.scard.SCardReader", "disconnect");
        String s = "";
        try {
            if (this.isOpen()) {
                this.powerOff();
                // If usbTransport is set but not connected, the serial branch is still checked.
                if (this.usbTransport != null && this.usbTransport.connected) {
                    this.usbTransport.release();
                    this.usbTransport.handle = null;
                    this.usbTransport.connected = false;
                } else if (this.serialDevice != null && this.serialDevice.isOpen) {
                    this.serialDevice.closeDevice();
                }
                Log.i("com.renritra.idboxsdk.scard.SCardReader", "Smartcard is disconnected from the reader");
            } else {
                Log.d("com.renritra.idboxsdk.scard.SCardReader", "getProductName");
                String str = this.productName + " is not connected to the card. So it can't be disconnected";
                // Thrown inside the try so the catch below logs it and converts it to
                // CardReaderException like any reader error.
                throw new ReaderException(str);
            }
        } catch (ReaderException exception) {
            s = exception.getMessage();
            Log.e("com.renritra.idboxsdk.scard.SCardReader", "Exception happened on the API 'disconnect': " + s);
            HtmlLogger.logInfo(s);
            throw new CardReaderException(s);
        }
    }

    /**
     * Passes the command bytes unchanged to escape and returns its reply, or null if the device
     * cannot be opened.
     */
    public final byte[] control(byte[] command)
        throws CardReaderException
    {
        Log.d("com.renritra.idboxsdk.scard.SCardReader", "control");
        try {
            if (this.isOpen() || this.open()) {
                return this.escape(command);
            } else {
                Log.e("com.renritra.idboxsdk.scard.SCardReader", "device open fails");
            }
        } catch (ReaderException exception) {
            String s = "Exception happened on the API 'control': " + exception.getMessage();
            Log.e("com.renritra.idboxsdk.scard.SCardReader", s);
            HtmlLogger.logInfo(s);
            throw new CardReaderException(s);
        }
        return null;
    }


    /**
     * Reads the firmware version and formats it as dotted fields; returns null when the device
     * cannot be opened or the reply status is not 9000.
     */
    public final String getFirmwareVersion()
            throws CardReaderException
    {
        String v;
        Log.d("com.renritra.idboxsdk.scard.SCardReader", "getFirmwareVersion");
        String version = null;
        try {
            if (this.isOpen() || this.open()) {
                // Retrieving Firmware version
                Log.d("com.renritra.idboxsdk.scard.SCardReader", "Retrieving firmware version");
                // Interface types 64 to 67 share one path, where the reply's hex text must end in
                // 9000 before any field is parsed.
                if (super.getInterfaceType() == 65 || super.getInterfaceType() == 66 || super.getInterfaceType() == 67 || super.getInterfaceType() == 64) {
                    // Serial readers get a fixed six-byte command; other readers get
                    // versionCommand.
                    byte[] response = this.isElySerial ? this.transceive(new byte[]{(byte) 0xFF, 0, 0, 0, 1, 0x2B}) : this.transceive(versionCommand);
                    version = HexUtil.toHex("", response);
                    if (version != null) {
                        if (version.substring(version.length() - 4).equals("9000")) {
                            if (this.isElySerial) {
                                // Serial layout: the first three reply bytes in order, each
                                // converted from hex to decimal and left-padded to two digits,
                                // e.g. hex 010A03...9000 gives 01.10.03; values above 99 keep
                                // three digits.
                                String str1 = version.substring(0, 2);
                                String str2 = version.substring(2, 4);
                                String str3 = version.substring(4, 6);
                                int i1 = Integer.valueOf(str1, 16);
                                String str4 = i1 + "";
                                if (str4.length() == 1) {
                                    str4 = "0" + str4;
                                }
                                int i2 = Integer.valueOf(str2, 16);
                                String str5 = i2 + "";
                                if (str5.length() == 1) {
                                    str5 = "0" + str5;
                                }
                                int i3 = Integer.valueOf(str3, 16);
                                String str6 = i3 + "";
                                if (str6.length() == 1) {
                                    str6 = "0" + str6;
                                }

                                version = str4 + "." + str5 + "." + str6;
                                return version;
                            } else if (version != null) {
                                // USB layout: reply bytes 5, 4 and 3 in that order, converted and
                                // padded the same way, e.g. bytes 3 to 5 holding 02 01 05 give
                                // 05.01.02.
                                String str1 = version.substring(10, 12);
                                String str2 = version.substring(8, 10);
                                String str3 = version.substring(6, 8);

                                int i1 = Integer.valueOf(str1, 16);
                                String s1 = i1 + "";
                                if (s1.length() == 1) {
                                    s1 = "0" + s1;
                                }
                                int i2 = Integer.valueOf(str2, 16);
                                String s2 = i2 + "";
                                if (s2.length() == 1) {
                                    s2 = "0" + s2;
                                }
                                int i3 = Integer.valueOf(str3, 16);
                                String s3 = i3 + "";
                                if (s3.length() == 1) {
                                    s3 = "0" + s3;
                                }
                                version = s1 + "." + s2 + "." + s3;
                                return version;
                            }
                        }
                        // Reached when the status is not 9000; the method then falls through to
                        // return null.
                        Log.e("com.renritra.idboxsdk.scard.SCardReader", "ERROR: Retrieving firmware version");
                        HtmlLogger.logInfo("ERROR: Retrieving firmware version");
                    }
                } else if (this.getReaderName().contains("")) {
                    byte[] response = this.transceive(versionCommand);
                    version = HexUtil.toHex("", response);
                    if (version != null) {
                        // Here the status is read at hex characters 16 to 20 instead of the end,
                        // and the fields stay as hex text: bytes 3 to 5 holding 02 0A 05 give
                        // 05.0A.02.
                        String s = version.substring(16, 20);
                        if (s.equals("9000")) {
                            String m = version.substring(8, 10);
                            v = version.substring(10, 12);
                            String b = version.substring(6, 8);
                            String firware = v + "." + m + "." + b;

                            return firware;
                        } else {
                            Log.e("com.renritra.idboxsdk.scard.SCardReader", "ERROR: Retrieving firmware version");
                            HtmlLogger.logInfo("ERROR: Retrieving firmware version");
                        }
                    }
                } else if (this.getReaderName().contains("CNT")) {
                    // Sends a one-byte escape command and joins the first two reply bytes, still
                    // as hex text, e.g. a reply starting 0203 gives 02.03.
                    byte[] response = this.escape(new byte[]{(byte) 0x1E});
                    version = HexUtil.toHex("", response);
                    v = version.substring(2, 4);
                    String cu = version.substring(0, 2);
                    return cu + "." + v;
                }
            } else {
                Log.e("com.renritra.idboxsdk.scard.SCardReader", "device open fails");
            }
        } catch (ReaderException exception) {
            // v is reused to hold the error message, which carries the original ReaderException
            // text.
            v = "Exception happened on the API 'getFirmwareVersion': " + exception.getMessage();
            Log.e("com.renritra.idboxsdk.scard.SCardReader", v);
            HtmlLogger.logInfo(v);
            throw new CardReaderException(v);
        }
        return null;
    }

    /**
     * Only products named CL Reader, in any letter case, get the status command; the method
     * returns nothing and only logs whether the reply has 9000 at hex characters 16 to 20.
     */
    public final void checkFirmwareVersion()
        throws CardReaderException
    {
        Log.d("com.renritra.idboxsdk.scard.SCardReader", "getFirmwareVersion");
        try
        {
            if (this.isOpen() || this.open())
            {
                Log.d("com.renritra.idboxsdk.scard.SCardReader", "getProductName");

                if (productName.equalsIgnoreCase("CL Reader"))
                {
                    String s2;
                    byte response[] = transceive(statusCommand);
                    s2 = HexUtil.toHex("", response);
                    if (s2 != null)
                    {
                        String s3 = s2.substring(16, 20);
                        if (s3.equals("9000"))
                        {
                            Log.d("com.renritra.idboxsdk.scard.SCardReader", "Retrieving firmware version");
                            s2.substring(8, 12);
                            s2.substring(12, 16);
                        } else
                        {
                            Log.e("com.renritra.idboxsdk.scard.SCardReader", "ERROR: Retrieving firmware version");
                        }
                    }
                } else
                {
                    Log.d("com.renritra.idboxsdk.scard.SCardReader", "getProductName");
                    productName.equalsIgnoreCase("CNT reader");
                }
            } else
            {
                Log.e("com.renritra.idboxsdk.scard.SCardReader", "device open fails");
            }
        }
        catch (ReaderException exception)
        {
            String s = "Exception happened on the API 'getFirmwareVersion': " + exception.getMessage();
            Log.e("com.renritra.idboxsdk.scard.SCardReader", s);
            HtmlLogger.logInfo(s);
            throw new CardReaderException(s);
        }
    }

    /**
     * Logs each call at debug level before returning the stored name.
     */
    public final String getReaderName()
    {
        Log.d("com.renritra.idboxsdk.scard.SCardReader", "getReaderName");
        return this.readerName;
    }

}
