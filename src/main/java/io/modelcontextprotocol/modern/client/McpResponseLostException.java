package io.modelcontextprotocol.modern.client;

/**
 * The response to a request was lost: its outcome is <em>unknown</em>.
 */
public class McpResponseLostException extends McpClientException {

	private final String method;

	/**
	 * Creates an exception for a response whose outcome is unknown.
	 */
	public McpResponseLostException(String method, Throwable cause) {
		// The server may still have acted on the request, so a blind retry can repeat its effect.
		super("The response to " + method + " was lost; its outcome is unknown", cause);
		this.method = method;
	}

	/**
	 * Returns the wire method whose response was lost.
	 */
	public String method() {
		return this.method;
	}

}
