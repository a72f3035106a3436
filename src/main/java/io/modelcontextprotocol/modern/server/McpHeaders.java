package io.modelcontextprotocol.modern.server;

import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * The MCP headers of a request: the standard ones, such as {@code Mcp-Name}, and the
 * {@code Mcp-Param-*} ones by their parameter name. Names match ignoring case, as HTTP
 * header names do.
 */
public final class McpHeaders {

	private final Map<String, McpHeader> headers;

	private final Map<String, McpHeader> params;

	private McpHeaders(Builder builder) {
		this.headers = builder.headers;
		this.params = builder.params;
	}

	public static Builder builder() {
		return new Builder();
	}

	/** The standard header, such as {@code Mcp-Name}, or null when absent. */
	public @Nullable McpHeader header(String name) {
		return this.headers.get(name);
	}

	/** The {@code Mcp-Param-<name>} header, or null when absent. */
	public @Nullable McpHeader param(String name) {
		return this.params.get(name);
	}

	public static final class Builder {

		private final Map<String, McpHeader> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		private final Map<String, McpHeader> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		/** Sets a standard header; a null value marks it malformed. */
		public Builder header(String name, @Nullable String value) {
			this.headers.put(name, new McpHeader(value));
			return this;
		}

		/** Sets the {@code Mcp-Param-<name>} header; a null value marks it malformed. */
		public Builder paramHeader(String name, @Nullable String value) {
			this.params.put(name, new McpHeader(value));
			return this;
		}

		public McpHeaders build() {
			return new McpHeaders(this);
		}

	}

}
