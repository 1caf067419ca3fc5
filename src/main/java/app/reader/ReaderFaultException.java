/*
 * Checked ReaderException subtype extended by ConnectionException and TransmitException.
 */
package app.reader;

public class ReaderFaultException extends ReaderException
{
	public ReaderFaultException()
	{
		super();
	}
	public ReaderFaultException(String message)
	{
	    super(message);
	}
}
