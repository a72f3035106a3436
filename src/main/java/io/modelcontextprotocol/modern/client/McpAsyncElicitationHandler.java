/*
 * Callback that answers one elicitation request of type R asynchronously.
 */
package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;

import reactor.core.publisher.Mono;

@FunctionalInterface
public interface McpAsyncElicitationHandler<R extends McpSchema.ElicitRequest> {

    Mono<McpSchema.ElicitResult> elicit(R request);
}
