package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.util.Map;

/**
 * A server-initiated change event, delivered to subscribers whose
 * {@link McpSchema.SubscriptionFilter filter} asked for it.
 *
 * <p>
 * One nested record per kind of change. {@code method()} names the wire
 * {@code notifications/...} method the change maps to.
 * </p>
 */
public interface ServerChange {

	/** The wire notification method this change maps to, e.g. {@code notifications/tools/list_changed}. */
	String method();

	/** The notification params payload; {@code {}} for the plain list-changed kinds. */
	default Object params() {
		// Map.of() returns an immutable empty map, which serializes as an empty params object.
		return Map.of();
	}

	/** Whether a subscriber holding {@code honoured} (the server-filtered set) receives this change. */
	boolean isHonouredBy(McpSchema.SubscriptionFilter honoured);

	/** A change to the tool list. */
	record ToolsListChanged() implements ServerChange {

		@Override
		public String method() {
			return "notifications/tools/list_changed";
		}

		@Override
		public boolean isHonouredBy(McpSchema.SubscriptionFilter honoured) {
			// List-changed kinds are gated only by the subscriber's opt-in flag for that list.
			return honoured.wantsToolsListChanged();
		}

	}

	/** A change to the prompt list. */
	record PromptsListChanged() implements ServerChange {

		@Override
		public String method() {
			return "notifications/prompts/list_changed";
		}

		@Override
		public boolean isHonouredBy(McpSchema.SubscriptionFilter honoured) {
			return honoured.wantsPromptsListChanged();
		}

	}

	/** A change to the resource list. */
	record ResourcesListChanged() implements ServerChange {

		@Override
		public String method() {
			return "notifications/resources/list_changed";
		}

		@Override
		public boolean isHonouredBy(McpSchema.SubscriptionFilter honoured) {
			return honoured.wantsResourcesListChanged();
		}

	}

	/** A content change to the resource at {@code uri}. */
	record ResourceUpdated(String uri) implements ServerChange {

		/**
		 * A blank URI could never match a subscription, so it is rejected at construction.
		 */
		public ResourceUpdated {
			Assert.hasText(uri, "uri must not be empty");
		}

		@Override
		public String method() {
			return "notifications/resources/updated";
		}

		@Override
		public Object params() {
			// Unlike the list-changed kinds, this change carries the URI so subscribers know which
			// resource changed.
			return Map.of("uri", uri);
		}

		@Override
		public boolean isHonouredBy(McpSchema.SubscriptionFilter honoured) {
			// Exact string match against the subscribed URIs. A filter with no resource
			// subscriptions receives no updates.
			return honoured.resourceSubscriptionsOrEmpty().contains(uri);
		}

	}

}
