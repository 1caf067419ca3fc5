/*
 * Builds a ReaderSession by hand, setting its reader, its device and the powerOn flag directly
 * with no connection step, and expects transceive to throw ReaderException.
 */
package app.core;

import android.bluetooth.BluetoothAdapter;

import app.reader.ReaderException;

import com.ftsafe.readerScheme.FTReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The Bluetooth LE reader session's APDU exchange
@RunWith(RobolectricTestRunner.class)
public class ReaderSessionTest {
    @Test(expected = ReaderException.class)
    public void aFailedExchangeIsReported() throws ReaderException {
        ReaderSession session = new ReaderSession();
        session.reader = new FTReader(RuntimeEnvironment.getApplication());
        // The remote device comes from Robolectric's default Bluetooth adapter, and no link to it
        // is opened before the exchange.
        session.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        session.powerOn = true;

        // A READ BINARY header with Le 0. Because the test passes only on the exception, neither
        // the one-element length array nor the 257-byte answer buffer is checked.
        session.transceive(new byte[]{0, (byte) 0xB0, 0, 0, 0}, new int[1], new byte[257]);
    }
}
