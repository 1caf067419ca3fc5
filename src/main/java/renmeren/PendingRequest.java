/*
 * Pairs a request sequence number with the callback awaiting its reply.
 */
package renmeren;

import org.java_websocket.WebSocket;

public final class PendingRequest {
	public int sequence;
	public WebSocket callback;

	public PendingRequest() {
	}
}
