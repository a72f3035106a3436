package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.util.List;

/**
 * A server-provided page of {@link McpSchema.Tool tools} plus optional cache directives.
 *
 * @param tools the tools to return
 * @param nextCursor pagination continuation token, or {@code null} when complete
 * @param ttlMs optional cache TTL hint, in milliseconds, for this page
 * @param cacheScope optional cache-scope for this page
 */
public record ToolsPage(List<McpSchema.Tool> tools, String nextCursor, Long ttlMs, McpSchema.CacheScope cacheScope) {

	/**
	 * Validation is the same as the other page records: a null TTL or a TTL of zero or more is
	 * accepted.
	 */
	public ToolsPage {
		Assert.isTrue(ttlMs == null || ttlMs >= 0, "ttlMs must not be negative");
	}

	/**
	 * Shorthand for a last page without cache hints.
	 */
	public static ToolsPage of(List<McpSchema.Tool> tools) {
		return new ToolsPage(tools, null, null, null);
	}

}
