/*
 * Base checked exception for reader failures, with or without a message.
 */
package app.reader;

public class ReaderException extends java.lang.Exception
{
	public ReaderException()
	{
		super();
	}
	public ReaderException(String message)
	{
	    super(message);
	}
}
