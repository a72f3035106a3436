package io.modelcontextprotocol.modern.client.transport;

import io.modelcontextprotocol.common.McpTransportContext;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Mutates an outbound HTTP request when the {@link HttpClientMcpTransport} sends a round.
 *
 * <p>
 * Customizers run before send. A blocking implementation must use
 * {@link #fromSync(Sync)} to be moved off the event loop.
 */
@FunctionalInterface
public interface McpHttpRequestCustomizer {

	/**
	 * Mutates the HTTP request.
	 * @param request the HTTP request
	 * @param headers the HTTP headers
	 * @param context the correlating transport context
	 * @return an asynchronous call completion
	 */
	Mono<Void> customize(McpHttpRequest request, McpHttpRequestHeaders headers, McpTransportContext context);

	/**
	 * Creates a customizer from a synchronous callback. The callback runs on a bounded
	 * elastic scheduler.
	 * @param customizer the callback
	 * @return the customizer
	 */
	static McpHttpRequestCustomizer fromSync(Sync customizer) {
		// fromRunnable completes empty, which concatMap treats as the customizer finishing.
		return (request, headers, context) -> Mono
			.<Void>fromRunnable(() -> customizer.customize(request, headers, context))
			.subscribeOn(Schedulers.boundedElastic());
	}

	/**
	 * Synchronous variant of {@link McpHttpRequestCustomizer}.
	 */
	@FunctionalInterface
	interface Sync {

		/**
		 * Mutates the HTTP request synchronously.
		 * @param request the HTTP request
		 * @param headers the HTTP headers
		 * @param context the correlating transport context
		 */
		void customize(McpHttpRequest request, McpHttpRequestHeaders headers, McpTransportContext context);

	}

}
