/*
 * Configuration of a reader session: the interface class of the reader (0x0B for a CCID smart-card
 * reader) and the source the card is read through.
 */
package app.reader.handler;

import api.ReaderSource;

public final class ReaderConfig {
    public final int interfaceClass;
    public ReaderSource source;

    public ReaderConfig(int interfaceClass) {
        this.interfaceClass = interfaceClass;
    }
}
