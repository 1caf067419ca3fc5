/*
 * A card reader that can describe itself as a reader session.
 */
package api;

import session.ReaderSession;

public interface CardReaderApi {
    ReaderSession buildSession();
}
