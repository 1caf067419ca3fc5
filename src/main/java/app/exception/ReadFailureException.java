/*
 * Checked exception that pairs a connection object with an IOException. The connection sits in a
 * transient field, so Java serialization leaves it out.
 */
package app.exception;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;

import java.io.IOException;

public final class ReadFailureException extends Exception {
	public final transient WebSocket connection;
	public final IOException ioError;

	public ReadFailureException(WebSocketImpl connection, IOException ioError) {
		this.connection = connection;
		this.ioError = ioError;
	}
}
