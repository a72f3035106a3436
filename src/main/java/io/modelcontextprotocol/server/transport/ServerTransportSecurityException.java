package io.modelcontextprotocol.server.transport;

/** A request failed a transport security check, such as a header validation. */
public class ServerTransportSecurityException extends Exception {

	public ServerTransportSecurityException(String message) {
		super(message);
	}

}
