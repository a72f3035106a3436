package io.modelcontextprotocol.modern.client.transport;

import io.modelcontextprotocol.common.McpTransportContext;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Reacts to an HTTP 401 or 403 response.
 *
 * @see McpHttpStatusException
 */
@FunctionalInterface
public interface McpHttpAuthorizationErrorHandler {

	/**
	 * Reacts to the HTTP response.
	 * @param request the request that was answered with the error
	 * @param response the error response
	 * @param context a context object to carry contextual information related to the
	 * error and request
	 * @return {@code true} if the request can be retried, {@code false} if the error can
	 * not be handled
	 */
	Mono<Boolean> handle(McpHttpRequest request, McpHttpResponseInfo response, McpTransportContext context);

	/**
	 * The maximum number of retries after HTTP 401 or 403 responses. The default is 1.
	 * @return the maximum number of retries
	 */
	default int maxRetries() {
		// Zero disables retries: the transport checks retries >= maxRetries before calling handle.
		return 1;
	}

	/**
	 * Creates a handler from a synchronous callback.
	 * @param handler the handler
	 * @return the handler
	 */
	static McpHttpAuthorizationErrorHandler fromSync(Sync handler) {
		return new McpHttpAuthorizationErrorHandler() {
			@Override
			public Mono<Boolean> handle(McpHttpRequest request, McpHttpResponseInfo response,
					McpTransportContext context) {
				// Runs on bounded elastic so a blocking callback, such as refreshing a token, does
				// not block the HTTP client's threads.
				return Mono.fromCallable(() -> handler.handle(request, response, context))
					.subscribeOn(Schedulers.boundedElastic());
			}

			@Override
			public int maxRetries() {
				// Delegated so the synchronous handler's retry limit also governs the adapted
				// handler.
				return handler.maxRetries();
			}
		};
	}

	/**
	 * Synchronous variant of {@link McpHttpAuthorizationErrorHandler}.
	 */
	@FunctionalInterface
	interface Sync {

		/**
		 * Reacts to the HTTP response and returns whether the request can be retried.
		 * @param request the request that was answered with the error
		 * @param response the error response
		 * @param context a context object to carry contextual information related to the
		 * error and request
		 * @return {@code true} if the request can be retried, {@code false} if the error
		 * can not be handled
		 */
		boolean handle(McpHttpRequest request, McpHttpResponseInfo response, McpTransportContext context);

		/**
		 * The maximum number of retries after HTTP 401 or 403 responses. The default is 1.
		 * @return the maximum number of retries
		 */
		default int maxRetries() {
			return 1;
		}

	}

}
