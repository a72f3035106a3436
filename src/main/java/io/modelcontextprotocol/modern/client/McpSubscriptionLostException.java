package io.modelcontextprotocol.modern.client;

/**
 * A {@code subscriptions/listen} stream ended without a result.
 */
public class McpSubscriptionLostException extends McpClientException {

	/**
	 * Creates an exception for a stream that ended without a result.
	 */
	public McpSubscriptionLostException(Throwable cause) {
		// The message is fixed; only cause tells why the stream ended.
		super("The subscriptions/listen stream ended without a result", cause);
	}

}
