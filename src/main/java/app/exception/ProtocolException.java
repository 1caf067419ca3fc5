/*
 * Coded exception: a message alone gives code 1002, and an int alone gives that code.
 */
package app.exception;

public final class ProtocolException extends BaseCodeException {
	public ProtocolException(String message) {
		super(message, 1002);
	}
    
	public ProtocolException(int code) {
		super(code);
	}
}
