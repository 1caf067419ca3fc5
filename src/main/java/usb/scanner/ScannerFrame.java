/*
 * Holds one scanner frame while receiveFrame fills its payload across calls.
 */
package usb.scanner;

public final class ScannerFrame {
    public byte[] data;   //!< Raw data
    public byte code;     //!< Command code
    public int length; //!< Payload length
    public int position;  //!< Pointer to next free element
}
