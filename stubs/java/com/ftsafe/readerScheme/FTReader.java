/*
 * Stand-in for the vendor's Bluetooth LE reader SDK (com.ftsafe, not available). Its calls address a
 * reader by its Bluetooth device name. No reader is emulated: every call answers as the SDK does
 * when no reader of that name is in range, with FTException.
 */
package com.ftsafe.readerScheme;

import android.content.Context;

public class FTReader {

    private final Context context;

    public FTReader(Context context) {
        this.context = context;
    }

    private static FTException notFound(String name) {
        return new FTException("Reader not found: " + name);
    }

    /** Powers on the card in slot and gives its ATR. */
    public byte[] readerPowerOn(String name, int slot) throws FTException {
        throw notFound(name);
    }

    /** Sends an APDU to the card in slot and gives the response with its status word. */
    public byte[] readerXfr(String name, int slot, byte[] apdu) throws FTException {
        throw notFound(name);
    }

    public String readerGetFirmwareVersion(String name) throws FTException {
        throw notFound(name);
    }

    public byte[] readerGetSerialNumber(String name) throws FTException {
        throw notFound(name);
    }

    public byte[] readerGetUID(String name) throws FTException {
        throw notFound(name);
    }

    public byte[] readerGetHardwareInfo(String name) throws FTException {
        throw notFound(name);
    }

    public byte[] readerGetManufacturer(String name) throws FTException {
        throw notFound(name);
    }

    public byte[] readerGetReaderName(String name) throws FTException {
        throw notFound(name);
    }

    /** The reader's type code, 100 to 108 or 120. */
    public int readerGetType(String name) throws FTException {
        throw notFound(name);
    }

    /** Firmware version of the Bluetooth module of the connected reader. */
    public String getBleFirmwareVersion() throws FTException {
        throw new FTException("No reader connected");
    }
}
