package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

/**
 * The server requested input for which the call has no handler.
 */
public class McpInputHandlerMissingException extends McpClientException {

	private final String inputKey;

	/**
	 * transient: lost on Java serialization, so inputRequest() returns null on a deserialized
	 * copy.
	 */
	private final transient McpSchema.InputRequest inputRequest;

	/**
	 * Creates an exception naming the unhandled input request.
	 */
	public McpInputHandlerMissingException(String inputKey, McpSchema.InputRequest inputRequest) {
		// The null check runs inside the super argument because nothing may precede super(); it
		// must run before describe dereferences the request.
		super("No handler for input request '" + inputKey + "' (" + describe(requireRequest(inputRequest)) + ")");
		this.inputKey = inputKey;
		this.inputRequest = inputRequest;
	}

	private static String describe(McpSchema.InputRequest request) {
		// Elicitation requests add their mode to the method name, since one method covers both
		// form and URL modes.
		if (request instanceof McpSchema.ElicitInputRequest elicit)
			return request.method() + ", mode " + elicit.params().mode();
		return request.method();
	}

	private static McpSchema.InputRequest requireRequest(McpSchema.InputRequest inputRequest) {
		Assert.notNull(inputRequest, "inputRequest must not be null");
		return inputRequest;
	}

	/**
	 * Returns the key the server used for the request.
	 */
	public String inputKey() {
		return this.inputKey;
	}

	/**
	 * Returns the request no handler could serve.
	 */
	public McpSchema.InputRequest inputRequest() {
		return this.inputRequest;
	}

}
