/*
 * Per-connection handle that sends commands to the card through the SmartCardReader in reader,
 * logging under tag. Both fields must be set before use, as SmartCardReader.connect does. Reader
 * failures are logged and rethrown as CardReaderException.
 */
package app.reader;

import android.util.Log;

import app.annotation.HtmlLogger;

import app.card.CardReaderException;

public final class CardHandle
{
    public String tag;
    public SmartCardReader reader ;
    /**
     * Shared by all handles: connect sets it true, and transmit clears it after the first reply
     * from a serial CNT reader that needs no retry.
     */
    public static volatile boolean cntMode = false;

    public final void reset()
        throws CardReaderException
    {
        Log.d(tag, "reset");
        try
        {
            // Sends an empty command, then power-cycles the card using the protocol mask and slot
            // index kept on the reader.
            reader.transceive(new byte[0]);
            reader.powerOff();
            reader.powerOn(reader.protocolMask, reader.slotIndex);
            return;
        }
        catch (ReaderException exception)
        {
            String s = exception.getMessage();
            Log.e(tag, "Exception happened on the API 'reset': " + s);
            HtmlLogger.logInfo(s);
            throw new CardReaderException(s);
        }
    }

    public final byte[] transmit(byte[] apdu)
    {
        String readerName = reader.getReaderName();
        Log.d(tag, "transmit via " + readerName);
        try
        {
            byte response[] = reader.transceive(apdu);

            // Only readers reached through the serial device (no USB transport) get the retry
            if (cntMode && readerName.contains("CNT") && (reader.usbTransport != null ? 2 : reader.serialDevice != null ? 1 : 0) == 1)
            {
                // A two-byte reply of 0x6D00 or 0x6700 makes the same APDU go out once more, and
                // that second reply is returned; any other reply turns retry off for every handle.
                if (response != null && response.length == 2 && (response[0] == 109 && response[1] == 0 || response[0] == 103 && response[1] == 0))
                    return reader.transceive(apdu);
                else
                    cntMode = false;
            }

            return response;
        }
        catch (ReaderException exception)
        {
            String s = exception.getMessage();
            Log.e(tag, "Exception happened on the API 'Transmit': " + s);
            HtmlLogger.logInfo(s);
            // CardReaderException goes through sneakyThrow because transmit declares no checked
            // exceptions.
            throw sneakyThrow(new CardReaderException(s));
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
