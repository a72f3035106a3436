package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.util.List;

/**
 * A server-provided page of {@link McpSchema.Resource resources} plus optional cache
 * directives.
 *
 * @param resources the resources to return
 * @param nextCursor pagination continuation token, or {@code null} when complete
 * @param ttlMs optional cache TTL hint, in milliseconds, for this page
 * @param cacheScope optional cache-scope for this page
 */
public record ResourcesPage(List<McpSchema.Resource> resources, String nextCursor, Long ttlMs,
		McpSchema.CacheScope cacheScope) {

	/**
	 * Rejects a negative TTL when the page is built; null means no TTL hint.
	 */
	public ResourcesPage {
		Assert.isTrue(ttlMs == null || ttlMs >= 0, "ttlMs must not be negative");
	}

	/**
	 * Single complete page with no cursor and no cache directives.
	 */
	public static ResourcesPage of(List<McpSchema.Resource> resources) {
		return new ResourcesPage(resources, null, null, null);
	}

}
