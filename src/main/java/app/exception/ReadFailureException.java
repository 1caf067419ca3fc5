/*
 * Checked exception that pairs a connection object with an IOException. The connection sits in a
 * transient field, so Java serialization leaves it out.
 */
package app.exception;

import app.connection.AuthorizedConnection;
import app.connection.ClientRequest;

import java.io.IOException;

public final class ReadFailureException extends Exception {
	public final transient ClientRequest frame;
	public final IOException ioError;

	public ReadFailureException(AuthorizedConnection frame, IOException ioError) {
		this.frame = frame;
		this.ioError = ioError;
	}
}
