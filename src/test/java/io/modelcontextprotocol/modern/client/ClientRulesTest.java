/*
 * Unit tests for the client's pure rules with no server involved. They cover how pagination stops,
 * how pages of tools merge into one result, how the wait between state-only rounds grows, which
 * parameters a retry carries, and how the parts of a subscription filter the server left out are
 * found.
 */
package io.modelcontextprotocol.modern.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.modelcontextprotocol.modern.McpSchema;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;

/** The rules the client rests on: paging, welding, backoff, retries and filters. */
class ClientRulesTest {

	@Test
	void listingEndsOnARepeatedCursorAndFailsPastItsBound() {
		// Cursor chain first→a→b→a: the third page points back to a cursor already asked for.
		Map<String, String> next = Map.of("first", "a", "a", "b", "b", "a");
		List<String> asked = new ArrayList<>();
		// The fetch returns its cursor as the page, or "first" for the null starting cursor. With
		// a bound of 5 the requests are null, "a" and "b", and paging stops because "b" leads back
		// to "a".
		List<String> pages = Listings.pages("tools/list", cursor -> {
			asked.add(cursor);
			return Mono.just(cursor == null ? "first" : cursor);
		}, next::get, 5).block();
		assertEquals(List.of("first", "a", "b"), pages);
		assertEquals(3, asked.size());
		// With a bound of 2 the chain needs a third page, so listing fails instead of stopping.
		assertThrows(McpInvalidResultException.class,
				() -> Listings.pages("tools/list", cursor -> Mono.just(cursor == null ? "first" : cursor), next::get, 2)
					.block());
	}

	@Test
	void weldedToolsTakeTheSmallestTtlAndTheStrictestScope() {
		McpSchema.Tool tool = new McpSchema.Tool("t", null, Map.of());
		// Merging concatenates the tools, giving two, and keeps the smaller TTL, min(500, 200) =
		// 200, and the stricter scope, PRIVATE over PUBLIC.
		McpSchema.ListToolsResult welded = Listings.allTools(List.of(
				new McpSchema.ListToolsResult(List.of(tool), "c", 500L, McpSchema.CacheScope.PUBLIC, null, null),
				new McpSchema.ListToolsResult(List.of(tool), null, 200L, McpSchema.CacheScope.PRIVATE, null, null)));
		assertEquals(2, welded.tools().size());
		assertEquals(200L, welded.ttlMs());
		assertEquals(McpSchema.CacheScope.PRIVATE, welded.cacheScope());
		// A page without a TTL makes the merged TTL 0.
		assertEquals(0L, Listings.allTools(List.of(new McpSchema.ListToolsResult(List.of(tool), null, null,
				McpSchema.CacheScope.PUBLIC, null, null))).ttlMs());
	}

	@Test
	void stateOnlyRoundsBackOffAndRetriesCarryOnlyWhatIsDue() {
		// Round 1 waits 50 ms and round 3 waits 200 ms, while round 40 is held at the 250 ms
		// ceiling.
		assertEquals(Duration.ofMillis(50), MultiRoundTripRequest.backoff(1));
		assertEquals(Duration.ofMillis(200), MultiRoundTripRequest.backoff(3));
		assertEquals(Duration.ofMillis(250), MultiRoundTripRequest.backoff(40));
		Map<String, Object> original = Map.of("name", "t", "inputResponses", Map.of("old", 1), "requestState", "s0");
		// With no input requests and a new requestState, the retry drops the old inputResponses
		// and replaces s0 with s1, keeping other params such as name.
		Map<String, Object> stateOnly = MultiRoundTripRequest.retryParams(original,
				new McpSchema.InputRequiredResult(null, "s1"), Map.of());
		assertEquals(Map.of("name", "t", "requestState", "s1"), stateOnly);
		// With input requests and a null requestState, the retry sends only the new answers as
		// inputResponses and drops the old requestState.
		Map<String, Object> answered = MultiRoundTripRequest.retryParams(original,
				new McpSchema.InputRequiredResult(Map.of(), null), Map.of("k", "v"));
		assertEquals(Map.of("name", "t", "inputResponses", Map.of("k", "v")), answered);
	}

	@Test
	void missingPartsOfASubscription() {
		McpSchema.SubscriptionFilter requested = McpSchema.SubscriptionFilter.EMPTY.with("toolsListChanged", true)
			.with("promptsListChanged", true)
			.with("resourceSubscriptions", List.of("a", "b"));
		McpSchema.SubscriptionFilter honoured = McpSchema.SubscriptionFilter
			.of(Map.of("toolsListChanged", true, "resourceSubscriptions", List.of("a")));
		// requested.missingFrom(honoured) keeps what was asked but not granted: the prompts flag
		// and resource b.
		assertEquals(McpSchema.SubscriptionFilter.EMPTY.with("promptsListChanged", true)
			.with("resourceSubscriptions", List.of("b")), requested.missingFrom(honoured));
		assertFalse(honoured.wantsPromptsListChanged());
		// Everything honoured was also requested, so nothing is missing in that direction.
		assertEquals(McpSchema.SubscriptionFilter.EMPTY, honoured.missingFrom(requested));
	}

}
