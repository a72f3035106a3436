package io.modelcontextprotocol.modern.client;

import org.slf4j.LoggerFactory;

/**
 * Receives a {@link McpSyncClient.ListenSpec synchronous listen stream}'s events and the
 * subscription's termination. {@link #onError} defaults to a logged warning and
 * {@link #onComplete} to debug logging.
 */
@FunctionalInterface
public interface McpSyncSubscriptionListener {

	/**
	 * Handles an event the subscription produced.
	 * @param event the event
	 */
	void onEvent(SubscriptionEvent event);

	/**
	 * Handles the stream terminating with an error.
	 * @param error the terminating error
	 */
	default void onError(Throwable error) {
		// Default handlers only log: a listener that overrides nothing but onEvent still sees its
		// failures reported as a warning.
		LoggerFactory.getLogger(McpSyncSubscriptionListener.class)
			.warn("A listen stream ended with an error", error);
	}

	/**
	 * Handles the stream completing normally.
	 */
	default void onComplete() {
		LoggerFactory.getLogger(McpSyncSubscriptionListener.class).debug("A listen stream ended");
	}

}
