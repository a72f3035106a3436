package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.JsonRpc;
import io.modelcontextprotocol.modern.McpException;
import io.modelcontextprotocol.modern.McpSchema;

import org.jspecify.annotations.Nullable;

/**
 * The server rejected a request made without a client capability it needed.
 */
public class McpMissingClientCapabilityException extends McpException {

	/**
	 * transient: lost on Java serialization, leaving requiredCapabilities() null on a deserialized
	 * copy.
	 */
	private final transient McpSchema.ClientCapabilities requiredCapabilities;

	/**
	 * Creates an exception from the server's error and the capabilities it requires.
	 */
	public McpMissingClientCapabilityException(JsonRpc.JSONRPCResponse.JSONRPCError error,
			McpSchema.@Nullable ClientCapabilities requiredCapabilities) {
		super(error);
		// Null when the server's error named no required capabilities.
		this.requiredCapabilities = requiredCapabilities;
	}

	/**
	 * Returns the capability set the server identifies as necessary, if it sent
	 * one.
	 */
	public McpSchema.@Nullable ClientCapabilities requiredCapabilities() {
		return this.requiredCapabilities;
	}

}
