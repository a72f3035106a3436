/*
 * Checks which subscription filters a ServerChange is honoured by. Each list-change kind matches
 * only when its flag is true in the filter, so a false flag or the EMPTY filter rejects it.
 * ResourceUpdated matches only a filter whose resourceSubscriptions contains its URI, and it
 * carries that URI as its params.
 */
package io.modelcontextprotocol.modern.server.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.modern.McpSchema.SubscriptionFilter;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Which subscribers receive a change. */
class ServerChangeTest {

	@Test
	void eachChangeReachesOnlyTheSubscribersThatAskedForIt() {
		SubscriptionFilter lists = SubscriptionFilter.of(
				Map.of("toolsListChanged", true, "promptsListChanged", true, "resourcesListChanged", false));
		assertTrue(new ServerChange.ToolsListChanged().isHonouredBy(lists));
		assertTrue(new ServerChange.PromptsListChanged().isHonouredBy(lists));
		assertFalse(new ServerChange.ResourcesListChanged().isHonouredBy(lists));
		assertFalse(new ServerChange.ToolsListChanged().isHonouredBy(SubscriptionFilter.EMPTY));

		ServerChange updated = new ServerChange.ResourceUpdated("note://1");
		assertTrue(updated.isHonouredBy(SubscriptionFilter.EMPTY.with("resourceSubscriptions", List.of("note://1"))));
		assertFalse(updated.isHonouredBy(SubscriptionFilter.EMPTY.with("resourceSubscriptions", List.of("note://2"))));
		assertFalse(updated.isHonouredBy(lists));
		assertEquals(Map.of("uri", "note://1"), updated.params());
		assertEquals("notifications/resources/updated", updated.method());
	}

}
