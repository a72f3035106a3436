/*
 * Holds the status code and headers of an HTTP response as an immutable value, which the HTTP
 * transport builds from a 401 or 403 reply and passes to the authorization error handler.
 */
package io.modelcontextprotocol.modern.client.transport;

import io.modelcontextprotocol.util.Assert;

import java.net.http.HttpHeaders;

/**
 * A view of an HTTP response.
 */
public final class McpHttpResponseInfo {

	private final int statusCode;

	private final HttpHeaders headers;

	private McpHttpResponseInfo(int statusCode, HttpHeaders headers) {
		this.statusCode = statusCode;
		this.headers = headers;
	}

	/**
	 * Only the headers are checked; any int is accepted as the status code, with no range check.
	 */
	public static McpHttpResponseInfo of(int statusCode, HttpHeaders headers) {
		Assert.notNull(headers, "headers must not be null");
		return new McpHttpResponseInfo(statusCode, headers);
	}

	/**
	 * @return the status code
	 */
	public int statusCode() {
		return this.statusCode;
	}

	/**
	 * @return the headers
	 */
	public HttpHeaders headers() {
		return this.headers;
	}

	@Override
	public String toString() {
		// Prints only the status code and leaves the headers out.
		return "McpHttpResponseInfo[" + this.statusCode + "]";
	}

}
