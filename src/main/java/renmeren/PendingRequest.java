/*
 * Pairs a request sequence number with the callback awaiting its reply.
 */
package renmeren;

import request.ClientRequest;

public final class PendingRequest {
	public int sequence;
	public ClientRequest callback;

	public PendingRequest() {
	}
}
