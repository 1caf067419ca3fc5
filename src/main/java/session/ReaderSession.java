/*
 * A reader session built by a card reader from its settings.
 */
package session;

import emv.reader.ReaderSettings;

public final class ReaderSession {
    public final ReaderSettings settings;
    public final int flags;

    public ReaderSession(ReaderSettings settings, int flags) {
        this.settings = settings;
        this.flags = flags;
    }
}
