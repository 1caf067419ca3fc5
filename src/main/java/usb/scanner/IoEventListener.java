/*
 * MrzScanner's serial listener: the I/O manager hands it each chunk read from the scanner. It
 * rebuilds the reply frames with receiveFrame, queues each complete frame in responseQueue and wakes
 * the sendCommand that waits for it; bytes left over after a frame are parsed in the same call.
 */
package usb.scanner;

import android.util.Log;

import com.hoho.android.usbserial.util.SerialInputOutputManager;

public final class IoEventListener implements SerialInputOutputManager.Listener {
    private static final String TAG = "com.renritra.idboxsdk.mrz.MrzScanner";

    public final MrzScanner scanner;

    /** kind is not used; MrzScanner passes 9. */
    public IoEventListener(int kind, MrzScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onNewData(byte[] data) {
        synchronized (scanner) {
            try {
                ScannerFrame frame = scanner.receiveFrame(data);
                while (frame != null && frame.position == frame.length) {
                    scanner.responseQueue.offer(frame);
                    scanner.pendingFrame = null;
                    scanner.notify();
                    frame = scanner.receiveFrame(null);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while receiving the scanner response: " + e.getMessage());
            }
        }
    }

    @Override
    public void onRunError(Exception e) {
        Log.e(TAG, "Scanner I/O stopped: " + e.getMessage());
    }
}
