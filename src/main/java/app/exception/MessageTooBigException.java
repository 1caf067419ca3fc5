/*
 * Every constructor sets the code to 1009 and always assigns the limit; only the int-only form
 * leaves the message unset.
 */
package app.exception;

/**
 * Status code 1009 together with a limit value (Integer.MAX_VALUE when none is given).
 */
public final class MessageTooBigException extends BaseCodeException {
	public final int limit;

	public MessageTooBigException(int limit) {
		super(1009);
		this.limit = limit;
	}

	public MessageTooBigException(String message) {
		this(message, Integer.MAX_VALUE);
	}

	public MessageTooBigException(String message, int limit) {
		super(message, 1009);
		this.limit = limit;
	}
}
