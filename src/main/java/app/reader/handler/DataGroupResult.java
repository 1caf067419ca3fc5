package app.reader.handler;

/** One data group of a chip read: status 0 with its bytes in data, or a negative status. */
public final class DataGroupResult {
    public int status;
    public Object data;
}
