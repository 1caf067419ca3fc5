/*
 * Base checked exception that carries an integer code. Wrapping a CharacterCodingException keeps
 * it as the cause and sets the code to 1007.
 */
package app.exception;

import java.nio.charset.CharacterCodingException;

/**
 * Exception carrying a numeric status code.
 */
public class BaseCodeException extends Exception {
	public final int code;

	public BaseCodeException(int code) {
		this.code = code;
	}

	public BaseCodeException(String message, int code) {
		super(message);
		this.code = code;
	}

	public BaseCodeException(CharacterCodingException e) {
		super(e);
		code = 1007;
	}
}
