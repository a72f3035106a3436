package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;

/**
 * Answers a server-initiated elicitation with the user's response, for the synchronous
 * client.
 */
@FunctionalInterface
public interface McpSyncElicitationHandler<R extends McpSchema.ElicitRequest> {

	/**
	 * Answers the elicitation request.
	 * @param request the server's elicitation request
	 * @return the user's response
	 */
	McpSchema.ElicitResult elicit(R request);

}
