package io.modelcontextprotocol.modern;

import io.modelcontextprotocol.modern.JsonRpc.JSONRPCResponse.JSONRPCError;

/** A JSON-RPC error answered by the server, or to be answered to a client. */
public class McpException extends RuntimeException {

	private final transient JSONRPCError error;

	public McpException(JSONRPCError error) {
		super(error.message() + " (" + error.code() + ")");
		this.error = error;
	}

	public JSONRPCError error() {
		return this.error;
	}

	/** The {@code -32021} error naming the client capabilities a request needs. */
	public static McpException missingClientCapability(McpSchema.ClientCapabilities requiredCapabilities) {
		return new McpException(new JSONRPCError(-32021, "Missing required client capability",
				new McpSchema.MissingRequiredClientCapabilityData(requiredCapabilities)));
	}

}
