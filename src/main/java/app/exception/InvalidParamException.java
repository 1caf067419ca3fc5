/*
 * Exception that needs a message and always carries code 1002.
 */
package app.exception;

public final class InvalidParamException extends BaseCodeException {
	public InvalidParamException(String message) {
		super(message, 1002);
	}
}
