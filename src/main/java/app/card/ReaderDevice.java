/*
 * Declares what a card reader device offers: reading blocks, frames and bulk data, status, retry
 * and timeout queries, connection control, and turning a ReaderInfo into request text.
 */
package app.card;

import java.util.ArrayList;

public interface ReaderDevice {
    ArrayList getEvents();

    String getName2();

    String getSerial();

    int getRetryCount();

    void disconnect();

    void reset();

    int getMaxLength();

    int getTimeout();

    byte[] readBlock();

    String describeRequest(ReaderInfo cmd);

    int resolveCode(String resp);

    boolean isReady();

    byte[] readFrame();

    int getStatus();

    byte[] transferBulk(int cmd, int param, int len);

    byte[] readAll();

    String formatRequest(ReaderInfo cmd);
}
