package io.modelcontextprotocol.modern.client.transport;

import java.net.URI;
import java.net.http.HttpHeaders;

/**
 * The endpoint answered a round with an HTTP status outside 2xx and no JSON-RPC error.
 */
public class McpHttpStatusException extends RuntimeException {

	private final URI uri;

	private final int statusCode;

	private final transient HttpHeaders headers;

	private final String body;

	public McpHttpStatusException(URI uri, int statusCode, HttpHeaders headers, String body) {
		super("HTTP " + statusCode + " from " + uri);
		this.uri = uri;
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
	}

	public URI uri() {
		return this.uri;
	}

	public int statusCode() {
		return this.statusCode;
	}

	public HttpHeaders headers() {
		return this.headers;
	}

	/** The response body, empty when it couldn't be read. */
	public String body() {
		return this.body;
	}

}
