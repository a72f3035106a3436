package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.util.List;

/**
 * A server-provided page of {@link McpSchema.ResourceTemplate resource templates} plus
 * optional cache directives.
 *
 * @param resourceTemplates the templates to return
 * @param nextCursor pagination continuation token, or {@code null} when complete
 * @param ttlMs optional cache TTL hint, in milliseconds, for this page
 * @param cacheScope optional cache-scope for this page
 */
public record ResourceTemplatesPage(List<McpSchema.ResourceTemplate> resourceTemplates, String nextCursor, Long ttlMs,
		McpSchema.CacheScope cacheScope) {

	/**
	 * Zero is allowed; a negative TTL fails construction, and a null TTL leaves caching
	 * unspecified.
	 */
	public ResourceTemplatesPage {
		Assert.isTrue(ttlMs == null || ttlMs >= 0, "ttlMs must not be negative");
	}

	/**
	 * Convenience for an unpaginated result: no next cursor, no TTL, no cache scope.
	 */
	public static ResourceTemplatesPage of(List<McpSchema.ResourceTemplate> resourceTemplates) {
		return new ResourceTemplatesPage(resourceTemplates, null, null, null);
	}

}
