package io.modelcontextprotocol.common;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Values a caller hands to the transport for one request, read by request customizers
 * and authorization error handlers. Contexts are immutable: {@link #putAll} returns a new
 * one.
 */
public interface McpTransportContext {

	/** The context holding no values. */
	McpTransportContext EMPTY = key -> null;

	/** The value under the key, or null. */
	@Nullable Object get(String key);

	/** A context holding this one's values overlaid with the given ones. */
	default McpTransportContext putAll(Map<String, ?> map) {
		return new OverlayMcpTransportContext(this, map);
	}

}
