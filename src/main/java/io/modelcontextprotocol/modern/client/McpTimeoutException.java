package io.modelcontextprotocol.modern.client;

import java.time.Duration;
import java.util.Locale;

/**
 * A deadline firing against a request: either the per-round deadline or the per-call
 * deadline.
 */
public class McpTimeoutException extends McpClientException {

	private final Kind kind;

	private final Duration timeout;

	private final String method;

	public enum Kind {

		ROUND, CALL

	}

	public McpTimeoutException(Kind kind, Duration timeout, String method) {
		// For example, ROUND for tools/call with 30 seconds reads "tools/call exceeded its round
		// timeout of PT30S"; ROOT casing keeps the word stable in every locale.
		super(method + " exceeded its " + kind.name().toLowerCase(Locale.ROOT) + " timeout of " + timeout);
		this.kind = kind;
		this.timeout = timeout;
		this.method = method;
	}

	/** Which deadline fired. */
	public Kind kind() {
		return this.kind;
	}

	/** The configured timeout that fired. */
	public Duration timeout() {
		return this.timeout;
	}

	/** The method the deadline applied to. */
	public String method() {
		return this.method;
	}

}
