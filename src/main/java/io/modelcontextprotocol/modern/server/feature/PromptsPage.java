package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.util.List;

/**
 * A server-provided page of {@link McpSchema.Prompt prompts} plus optional cache
 * directives.
 *
 * @param prompts the prompts to return
 * @param nextCursor pagination continuation token, or {@code null} when complete
 * @param ttlMs optional cache TTL hint, in milliseconds, for this page
 * @param cacheScope optional cache-scope for this page
 */
public record PromptsPage(List<McpSchema.Prompt> prompts, String nextCursor, Long ttlMs,
		McpSchema.CacheScope cacheScope) {

	/**
	 * Zero is accepted as a valid TTL; only negative values are rejected, and a null TTL means no
	 * cache hint is sent.
	 */
	public PromptsPage {
		Assert.isTrue(ttlMs == null || ttlMs >= 0, "ttlMs must not be negative");
	}

	/**
	 * Builds a single, final page: no continuation cursor and no cache directives.
	 */
	public static PromptsPage of(List<McpSchema.Prompt> prompts) {
		return new PromptsPage(prompts, null, null, null);
	}

}
