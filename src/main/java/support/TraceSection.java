/*
 * A named timing section around one detector run: start() takes the time, close() logs how long the
 * run took. Named sections are kept in SECTIONS.
 */
package support;

import android.os.SystemClock;
import android.util.Log;

import java.io.Closeable;
import java.util.HashMap;

public class TraceSection implements Closeable {
    public static final HashMap SECTIONS = new HashMap();
    public final String name;
    public long startMicros = -1;

    public TraceSection(String name) {
        this.name = name;
    }

    public void start() {
        this.startMicros = SystemClock.elapsedRealtimeNanos() / 1000;
    }

    @Override
    public void close() {
        if (this.startMicros < 0) {
            throw new IllegalStateException("Did you forget to call start()?");
        }
        Log.v("TraceSection", "[" + this.name + "] cur=" + (SystemClock.elapsedRealtimeNanos() / 1000 - this.startMicros) + "us");
        this.startMicros = -1;
    }
}
