package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpRequestContext;

import reactor.core.publisher.Mono;

/**
 * Reactive handler for {@code completion/complete} requests. Implement one per
 * argument you want to complete, attach it to the {@link McpAsyncPrompt} (via
 * {@link McpAsyncPrompt#withCompletionHandler}) for prompt-argument completions,
 * or to the {@link McpAsyncResourceTemplate} (via
 * {@link McpAsyncResourceTemplate#withCompletionHandler}) for
 * resource-template-argument completions.
 *
 */
@FunctionalInterface
public interface McpAsyncCompletionHandler {
	/**
	 * Produce completions for a partially typed argument. The return is a {@link Mono}
	 * so callers can compute suggestions asynchronously (e.g. by querying a backend).
	 *
	 * @param ctx per-request context
	 * @param request completion request, with the argument name and the partial value
	 * @return completions for the request
	 */
	Mono<McpSchema.CompleteResult> complete(McpRequestContext ctx, McpSchema.CompleteRequest request);
}
