/*
 * What the four reader drivers share (PermissionWaiter for USB readers, BluetoothReaderSession for
 * classic Bluetooth, CardSession for Bluetooth LE and AcsReaderSession for card terminals): the
 * activity, region and key they are made with and the shared LicenseConfig; loading the card of a
 * link through the licence check (loadCard), with a library install and update by a
 * ReaderController (kind 11) before a second round when it still gives -2; the answer to an S-text
 * key; and the photo as bytes. Results are small negative codes: -2 load failed, -4 not ready, -6
 * no match.
 */
package app.card;

import android.app.Activity;

import app.moduleinstall.ReaderController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ReaderDriver {

    public final Activity       activity;
    public final String         serial;
    public final String         token;
    public final LicenseConfig  config;
    /**
     * Counts load attempts in exchangeWithRetry: 0 when idle, 1 or 2 during attempts, and 3 after
     * two -2 results.
     */
    public int            state = 0;
    public static ReaderController   readerController = null;

    public ReaderDriver(Activity act, String serial, String token) {
        act.getApplicationContext();
        activity       = act;
        this.token     = token;
        // getInstance keeps the first LicenseConfig ever built, so a later session's serial and
        // token do not change config.
        config   = LicenseConfig.getInstance(serial, token);
        this.serial     = serial;
    }

    /**
     * Copies the card's photo stream into a byte array in 16 KiB chunks. Returns {69, -4} when the
     * reader is not ready, and {69, -5} when the stream is null or a read throws.
     */
    public static byte[] readStreamBytes(CardReader session) {
        if (session.isAvailable()) {
            try {
                InputStream inputStream = session.getPhotoStream();
                if (inputStream != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] bArr = new byte[16384];
                    while (true) {
                        // A result of -1 marks end of stream; each write adds only the bytes that
                        // were actually read.
                        int read = inputStream.read(bArr, 0, 16384);
                        if (read == -1) {
                            break;
                        }
                        byteArrayOutputStream.write(bArr, 0, read);
                    }
                    byteArrayOutputStream.flush();
                    return byteArrayOutputStream.toByteArray();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return new byte[]{69, -5};
            }
            return new byte[]{69, -5};
        }
        return new byte[]{69, -4};
    }
    /**
     * Calls loadCard, at most twice while it returns -2.
     */
    public final int exchangeWithRetry(CardReader session, ReaderDevice link, ReaderInfo cmd) {
        state = 1;

        // State 1 and 2 allow two loadCard calls. Example: -2 then 0 returns 0. Two -2 results
        // leave state at 3 and reach the final return -2. Any other code is returned at once and
        // resets state.
        while (state <= 2) {
            int resp = session.loadCard(
                    link, cmd,
                    config.useLocalPath,
                    config.getLibraryPath(),
                    config.deviceTag);

            if (resp == 0) {
                state = 0;
                return 0;
            } else if (resp == -2) {
                state++;
            } else {
                state = 0;
                return resp;
            }
        }

        return -2;
    }

    /** Returns the value part of the reader's card info if the code matches its key; "-6" otherwise, "-4" if not ready. */
    public static String parseResponse(CardReader session, String response) {
        // response needs at least six characters, because the character checks below run before
        // the readiness check.
        String result    = "-6";
        boolean  isReady = session.isAvailable();

        // Compares the first six characters of response with fixed characters taken from literal
        // strings. When all six match, the card's value is returned without the pattern check
        // below.
        boolean foundSnakes =
                response.charAt(0) == "SATAN".charAt(0)
                        && response.charAt(1) == "SATAN".charAt(2)
                        && response.charAt(2) == "EXAMPLE".charAt(0)
                        && response.charAt(3) == "EXAMPLE".charAt(1)
                        && response.charAt(4) == "SATAN".charAt(2)
                        && response.charAt(5) == "XAMBRA".charAt(1);

        if (!isReady) {
            result = "-4";
            return result;
        }

        try {
            String cardInfo = session.readCardInfo();
            // Card info must split into exactly two '#' fields, e.g. "key # value" gives "key" and
            // "value" after trimming. Any other count returns "-6".
            String[] tokens = cardInfo.split("#");
            for (int i = 0; i < tokens.length; i++) {
                tokens[i] = tokens[i].trim();
            }

            if (tokens.length != 2) {
                return result;
            }

            if (!foundSnakes) {
                String pattern = tokens[0];
                // Five response characters must equal the key's characters at positions 2, 3, 4, 9
                // and 10. A key shorter than 11 characters throws, which leaves "-6".
                if (response.charAt(0) == pattern.charAt(2)
                        && response.charAt(1) == pattern.charAt(3)
                        && response.charAt(2) == pattern.charAt(4)
                        && response.charAt(3) == pattern.charAt(9)
                        && response.charAt(4) == pattern.charAt(10)) {
                    result = tokens[1];
                }
            } else {
                result = tokens[1];
            }
        } catch (Exception ex) {
            // swallow
        }
        return result;
    }

    /** Loads the card of link through exchangeWithRetry; 0 when it is loaded. */
    public final int load(CardReader session, ReaderDevice link, ReaderInfo cmd) {
        int status = exchangeWithRetry(session, link, cmd);

        if (status != 0) {
            // On -2 let the controller install and update the library, then retry
            if (status == -2) {
                readerController = new ReaderController(activity, this.serial, this.token);
                readerController.installLibrary();
                String updateResult = readerController.updateLibraries();
                // Only these eight result strings lead to a second exchangeWithRetry round; "101"
                // retries, while "4" keeps status at -2.
                if (updateResult.compareTo("0") == 0
                        || updateResult.compareTo("1") == 0
                        || updateResult.compareTo("2") == 0
                        || updateResult.compareTo("3") == 0
                        || updateResult.compareTo("100") == 0
                        || updateResult.compareTo("101") == 0
                        || updateResult.compareTo("102") == 0
                        || updateResult.compareTo("103") == 0) {
                    status = exchangeWithRetry(session, link, cmd);
                }
            }

        }
        return status;
    }
}
