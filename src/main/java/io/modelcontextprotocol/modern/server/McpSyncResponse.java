package io.modelcontextprotocol.modern.server;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A handler's outcome paired with the {@code _meta} to send back with it.
 */
public record McpSyncResponse<T>(T outcome, @Nullable Map<String, Object> meta) {
}
