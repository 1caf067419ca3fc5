package app.serial;

import java.io.File;
import java.util.Vector;

/** A serial driver of /proc/tty/drivers: its device files are the /dev entries named deviceRoot... */
public final class DriverInfo {
    public Vector<File> devices;
    public String deviceRoot;

    public Vector<File> getDevices() {
        if (devices == null) {
            devices = new Vector<>();
            File[] entries = new File("/dev").listFiles();
            for (int i = 0; entries != null && i < entries.length; i++) {
                if (entries[i].getAbsolutePath().startsWith(deviceRoot)) {
                    devices.add(entries[i]);
                }
            }
        }
        return devices;
    }
}
