package io.modelcontextprotocol.modern.client;

import org.jspecify.annotations.Nullable;

/**
 * Base of the exceptions a {@link McpClient} raises for failures of the protocol
 * machinery itself (round budgets, lost responses, malformed results, missing
 * handlers).
 */
public abstract class McpClientException extends RuntimeException {

	/**
	 * Creates an exception with a message.
	 */
	protected McpClientException(String message) {
		// Abstract so callers can catch one type; subclasses name the specific failure.
		super(message);
	}

	/**
	 * Creates an exception with a message and a cause.
	 */
	protected McpClientException(String message, @Nullable Throwable cause) {
		// cause may be null.
		super(message, cause);
	}

}
