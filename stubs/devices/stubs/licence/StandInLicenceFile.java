/*
 * Stand-in for the reader licence file rdnidlib.dlw that the product ships in its assets and
 * MainActivity copies to <files>/<app name>/ (tests and the launcher only; this build ships none).
 * It is no licence: 64 zero bytes that can't be decoded, so the card library starts as on a device
 * and every check of the licence refuses.
 */
package stubs.licence;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class StandInLicenceFile {
    public static void place(Context context) throws IOException {
        File file = new File(context.getFilesDir(), context.getString(renmeren.R.string.app_name) + "/rdnidlib.dlw");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[64]);
    }
}
