package io.modelcontextprotocol.modern.client;

import org.jspecify.annotations.Nullable;

/**
 * The response did not yield the result the request expects.
 */
public class McpInvalidResultException extends McpClientException {

	private final String method;

	private final String resultType;

	/**
	 * Creates an exception for a response that did not yield the expected result.
	 */
	public McpInvalidResultException(String method, @Nullable String resultType, String message) {
		// The message comes from the caller as given; method and resultType are not added to it.
		super(message);
		this.method = method;
		// May be null even though the field lacks @Nullable; resultType() declares it.
		this.resultType = resultType;
	}

	/**
	 * Returns the wire method whose result was invalid.
	 */
	public String method() {
		return this.method;
	}

	/**
	 * Returns the result type, if any.
	 */
	public @Nullable String resultType() {
		return this.resultType;
	}

}
