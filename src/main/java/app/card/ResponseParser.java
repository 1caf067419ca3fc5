/*
 * Reads the encrypted licence library file (rdnidlib.*, also the cert library): load opens the file
 * with the device tag or secret as key, and count is the number of licence entries read out of it.
 * The app ships no decoder for that file, so nothing is ever read out: count stays 0, check refuses
 * the file (-1) and checkResponse refuses every reader (-1).
 */
package app.card;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public final class ResponseParser {
    public int count = 0;

    public final void load(String path, String key) throws FileNotFoundException, UnsupportedEncodingException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        count = 0;
    }

    /** 0 when the library file at path holds licence entries for tag; -1 otherwise. */
    public final int check(String path, String tag) throws FileNotFoundException, UnsupportedEncodingException {
        load(path, tag);
        return count > 0 ? 0 : -1;
    }

    /** 0 when the loaded entries license the reader with this identity; -1 otherwise. */
    public final int checkResponse(String readerId) throws UnsupportedEncodingException {
        return -1;
    }
}
