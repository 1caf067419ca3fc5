package app.reader;

public final class ConnectionException extends ReaderFaultException
{
	/**
	 * Constructs a <code>ConnectionException</code> with the specified detail message.
	 *
	 * @param message Details of Exception
	 */
	public ConnectionException(String message)
	{
	    super(message);
	}
}
