package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * Helpers for paginated listings: the {@code nextCursor} drive that stitches one
 * logical listing out of however many pages the server yields, the flatten that welds
 * those pages into one result, and the page bound that keeps a listing from running
 * forever.
 */
final class Listings {

	private Listings() {
	}

	/**
	 * Runs a paginated listing from its first page, {@code lister} receiving the cursor
	 * of the page it continues (none the first): one round trip after another until a
	 * page comes back without a {@code nextCursor} or with one already seen.
	 *
	 * @param method the MCP method being listed, named by the page-bound error
	 * @param nextCursor the cursor of a page, {@code null} when it ends the listing
	 * @param maxPages the most pages a listing may take before an
	 * {@link McpInvalidResultException} is raised instead
	 * @param lister one page's round trip for a cursor
	 * @param <P> the page type
	 * @return the pages, first to last
	 */
	static <P> Mono<List<P>> pages(String method, Function<String, Mono<P>> lister, Function<P, String> nextCursor,
			int maxPages) {
		return Mono.defer(() -> {
			Set<String> cursors = new HashSet<>();
			// Starts at 1 because the first page is requested before expand sees any cursor.
			AtomicInteger read = new AtomicInteger(1);
			return lister.apply(null).expand(page -> {
				String cursor = nextCursor.apply(page);
				// The set's add fails on a repeat, which stops a server cycling between cursors
				// from looping.
				if (cursor == null || !cursors.add(cursor)) {
					// No cursor, or one already received — the listing ends rather
					// than stepping back through pages it has covered
					return Mono.empty();
				}
				// With maxPages 3, the third cursor bumps the count to 4 and fails before a fourth
				// request is sent.
				if (read.incrementAndGet() > maxPages) {
					// Fails before requesting the page past the bound
					return Mono.error(new McpInvalidResultException(method, "complete",
							"The listing of " + method + " didn't end within " + maxPages + " pages"));
				}
				return lister.apply(cursor);
			}).collectList();
		});
	}

	/**
	 * Welds {@code tools/list} pages into one result: their tools in page order, no
	 * cursor, the smallest TTL across the pages (a page without one counts as zero) and
	 * the strictest cache scope.
	 *
	 * @param pages the pages, first to last
	 */
	static McpSchema.ListToolsResult allTools(List<McpSchema.ListToolsResult> pages) {
		List<McpSchema.Tool> tools = new ArrayList<>();
		// Starts at the largest long so the first page sets it; an empty page list leaves
		// Long.MAX_VALUE and PUBLIC.
		long ttlMs = Long.MAX_VALUE;
		McpSchema.CacheScope scope = McpSchema.CacheScope.PUBLIC;
		for (McpSchema.ListToolsResult page : pages) {
			tools.addAll(page.tools());
			// A page without a TTL counts as zero, so it makes the whole listing uncacheable by
			// time.
			ttlMs = Math.min(ttlMs, page.ttlMs() == null ? 0 : page.ttlMs());
			if (page.cacheScope() != McpSchema.CacheScope.PUBLIC) {
				// Any page that isn't public makes the whole listing private
				scope = McpSchema.CacheScope.PRIVATE;
			}
		}
		// No next cursor, because the welded result already spans every page.
		return new McpSchema.ListToolsResult(List.copyOf(tools), null, ttlMs, scope, "complete", null);
	}

}
