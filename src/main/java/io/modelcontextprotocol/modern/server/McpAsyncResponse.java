package io.modelcontextprotocol.modern.server;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A reactive handler's outcome paired with the {@code _meta} to send back with it.
 */
public record McpAsyncResponse<T>(T outcome, @Nullable Map<String, Object> meta) {
}
