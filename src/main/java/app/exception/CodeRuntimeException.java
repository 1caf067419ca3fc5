/*
 * Unchecked exception that holds an integer code; the no-argument constructor sets it to 0.
 */
package app.exception;

public final class CodeRuntimeException extends RuntimeException {
    
	public final int code;
	
	public CodeRuntimeException() {
		code = 0;
	}
    
	public CodeRuntimeException(int code) {
        this.code = code;
    }
}
