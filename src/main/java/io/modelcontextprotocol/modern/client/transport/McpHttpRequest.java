package io.modelcontextprotocol.modern.client.transport;

import io.modelcontextprotocol.util.Assert;

import java.net.URI;
import java.net.http.HttpHeaders;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A view of a Streamable HTTP request, handed to {@link McpHttpRequestCustomizer}s and
 * {@link McpHttpAuthorizationErrorHandler}s.
 */
public final class McpHttpRequest {

	private final URI uri;

	private final String httpMethod;

	private final HttpHeaders headers;

	private final String mcpMethod;

	private final @Nullable String mcpName;

	private final String body;

	private McpHttpRequest(Builder builder) {
		this.uri = builder.uri;
		this.httpMethod = builder.httpMethod;
		this.headers = builder.headers;
		this.mcpMethod = builder.mcpMethod;
		this.mcpName = builder.mcpName;
		this.body = builder.body;
	}

	/**
	 * Creates a builder from a request.
	 * @param uri the endpoint.
	 * @param request the request.
	 * @param body the request body.
	 * @return a request info builder
	 */
	public static Builder builder(URI uri, McpTransportRequest request, String body) {
		Assert.notNull(uri, "uri must not be null");
		Assert.notNull(request, "request must not be null");
		Assert.notNull(body, "body must not be null");
		// Only the method and name are taken from the request; the body is kept as serialized.
		return new Builder(uri, request.method(), request.name(), body);
	}

	/**
	 * @return the HTTP endpoint
	 */
	public URI uri() {
		return this.uri;
	}

	/**
	 * @return the HTTP method, {@code POST} for this transport
	 */
	public String httpMethod() {
		return this.httpMethod;
	}

	/**
	 * @return the HTTP headers
	 */
	public HttpHeaders headers() {
		return this.headers;
	}

	/**
	 * @return the JSON-RPC method, for example {@code tools/call}
	 */
	public String mcpMethod() {
		return this.mcpMethod;
	}

	/**
	 * @return the name of the request or {@code null}
	 */
	public @Nullable String mcpName() {
		return this.mcpName;
	}

	/**
	 * @return the JSON-RPC request body
	 */
	public String body() {
		return this.body;
	}

	@Override
	public String toString() {
		return "McpHttpRequest[" + this.httpMethod + " " + this.uri + ", " + this.mcpMethod
				+ (this.mcpName != null ? " " + this.mcpName : "") + "]";
	}

	/**
	 * A builder for {@link McpHttpRequest}.
	 */
	public static final class Builder {

		private final URI uri;

		private final String mcpMethod;

		private final @Nullable String mcpName;

		private final String body;

		private String httpMethod = "POST";

		/**
		 * Empty by default; the filter accepts every header.
		 */
		private HttpHeaders headers = HttpHeaders.of(Map.of(), (name, value) -> true);

		private Builder(URI uri, String mcpMethod, @Nullable String mcpName, String body) {
			this.uri = uri;
			this.mcpMethod = mcpMethod;
			this.mcpName = mcpName;
			this.body = body;
		}

		/**
		 * Sets the HTTP method.
		 * @param httpMethod the method
		 * @return this builder
		 */
		public Builder httpMethod(String httpMethod) {
			Assert.hasText(httpMethod, "httpMethod must not be empty");
			this.httpMethod = httpMethod;
			return this;
		}

		/**
		 * Sets the HTTP headers.
		 * @param headers the headers
		 * @return this builder
		 */
		public Builder headers(HttpHeaders headers) {
			Assert.notNull(headers, "headers must not be null");
			this.headers = headers;
			return this;
		}

		/**
		 * Builds the request info.
		 * @return the request info
		 */
		public McpHttpRequest build() {
			return new McpHttpRequest(this);
		}

	}

}
