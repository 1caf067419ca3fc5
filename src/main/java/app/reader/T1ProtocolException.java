package app.reader;

/** A T=1 block exchange that failed (bad block, unexpected answer, retries used up). */
public final class T1ProtocolException extends ReaderException {
    public T1ProtocolException(String message) {
        super(message);
    }
}
