package app.reader;

public final class TransmitException extends ReaderFaultException
{
	/**
	 * Constructs a <code>TransmitException</code> with the specified detail message.
	 *
	 * @param message Details of Exception
	 */
	public TransmitException(String message)
	{
	    super(message);
	}
}
