package passport;

import java.util.HashMap;

/**
 * Per data file values: mode 0 holds each file's 2-byte file identifier, mode 1 the hash check
 * result of each data group (keyed in advance, null until the group is read after passive
 * authentication).
 */
public final class FileStore extends HashMap {
    public FileStore(int mode) {
        for (DataFile file : DataFile.values()) {
            if (mode == 0) {
                put(file, new byte[]{(byte) (file.fid >> 8), (byte) file.fid});
            } else if (file.number > 0) {
                put(file, null);
            }
        }
    }
}
