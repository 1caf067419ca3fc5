package app.reader;

import android.util.Log;

import app.annotation.HtmlLogger;

import app.card.CardReaderException;

public final class CardHandle
{
    public String tag;
    public SmartCardReader reader ;
    public static volatile boolean cntMode = false;

    public final void reset()
        throws CardReaderException
    {
        Log.d(tag, "reset");
        try
        {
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

    public final byte[] transmit(byte[] abyte0)
    {
        String readerName = reader.getReaderName();
        Log.d(tag, "transmit via " + readerName);
        try
        {
            byte abyte1[] = reader.transceive(abyte0);

            // Only readers reached through the serial device (no USB transport) get the retry
            if (cntMode && readerName.contains("CNT") && (reader.usbTransport != null ? 2 : reader.serialDevice != null ? 1 : 0) == 1)
            {
                if (abyte1 != null && abyte1.length == 2 && (abyte1[0] == 109 && abyte1[1] == 0 || abyte1[0] == 103 && abyte1[1] == 0))
                    return reader.transceive(abyte0);
                else
                    cntMode = false;
            }

            return abyte1;
        }
        catch (ReaderException exception)
        {
            String s = exception.getMessage();
            Log.e(tag, "Exception happened on the API 'Transmit': " + s);
            HtmlLogger.logInfo(s);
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
