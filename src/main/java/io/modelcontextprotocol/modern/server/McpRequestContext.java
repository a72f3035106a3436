package io.modelcontextprotocol.modern.server;

import io.modelcontextprotocol.modern.McpSchema;

/** What a server knows about the request being handled. */
public interface McpRequestContext {

	/** The capabilities the client declared on this request. */
	McpSchema.ClientCapabilities clientCapabilities();

}
