package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpRequestContext;

/**
 * Handler for {@code completion/complete} requests. Implement one per argument
 * you want to complete, attach it to the {@link McpSyncPrompt} (via
 * {@link McpSyncPrompt#withCompletionHandler}) for prompt-argument completions,
 * or to the {@link McpSyncResourceTemplate} (via
 * {@link McpSyncResourceTemplate#withCompletionHandler}) for
 * resource-template-argument completions.
 *
 */
@FunctionalInterface
public interface McpSyncCompletionHandler {

	/**
	 * Produce completions for a partially typed argument.
	 * @param ctx per-request context
	 * @param request completion request, with the argument name and the partial value
	 * @return completions for the request
	 */
	McpSchema.CompleteResult complete(McpRequestContext ctx, McpSchema.CompleteRequest request);

}
