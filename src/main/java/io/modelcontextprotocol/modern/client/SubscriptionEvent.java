package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.util.Objects;

/**
 * A typed event on a standalone {@code subscriptions/listen} stream: the acknowledgment
 * that opens every stream, and one event per notification the stream delivers.
 */
public interface SubscriptionEvent {

	/** The server acknowledged the subscription: opened the stream and took its filter. */
	final class Subscribed implements SubscriptionEvent {

		private final McpSchema.SubscriptionFilter requested;

		private final McpSchema.SubscriptionFilter honoured;

		Subscribed(McpSchema.SubscriptionFilter requested, McpSchema.SubscriptionFilter honoured) {
			Assert.notNull(requested, "requested must not be null");
			Assert.notNull(honoured, "honoured must not be null");
			this.requested = requested;
			this.honoured = honoured;
		}

		/** What the client asked for. */
		public McpSchema.SubscriptionFilter requested() {
			return this.requested;
		}

		/** What the server's acknowledgment honours. */
		public McpSchema.SubscriptionFilter honoured() {
			return this.honoured;
		}

		/** The parts of {@code requested} the server did not honour. */
		public McpSchema.SubscriptionFilter missing() {
			// Empty when the server honoured everything that was asked for.
			return this.requested.missingFrom(this.honoured);
		}

		@Override
		public boolean equals(Object other) {
			// Equality is by both filters; two acknowledgments of the same request that honour
			// different parts are not equal.
			return other instanceof Subscribed that && this.requested.equals(that.requested)
					&& this.honoured.equals(that.honoured);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.requested, this.honoured);
		}

		@Override
		public String toString() {
			return "Subscribed[requested=" + this.requested + ", honoured=" + this.honoured + "]";
		}

	}

	/** The available tools may have changed. */
	final class ToolsListChanged implements SubscriptionEvent {

		/**
		 * The list-changed events carry no data, so any two instances are equal and share one hash
		 * code.
		 */
		ToolsListChanged() {
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof ToolsListChanged;
		}

		@Override
		public int hashCode() {
			return ToolsListChanged.class.hashCode();
		}

		@Override
		public String toString() {
			return "ToolsListChanged[]";
		}

	}

	/** The available prompts may have changed. */
	final class PromptsListChanged implements SubscriptionEvent {

		PromptsListChanged() {
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof PromptsListChanged;
		}

		@Override
		public int hashCode() {
			return PromptsListChanged.class.hashCode();
		}

		@Override
		public String toString() {
			return "PromptsListChanged[]";
		}

	}

	/** The available resources may have changed. */
	final class ResourcesListChanged implements SubscriptionEvent {

		ResourcesListChanged() {
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof ResourcesListChanged;
		}

		@Override
		public int hashCode() {
			return ResourcesListChanged.class.hashCode();
		}

		@Override
		public String toString() {
			return "ResourcesListChanged[]";
		}

	}

	/** A subscribed resource was updated. */
	final class ResourceUpdated implements SubscriptionEvent {

		private final String uri;

		ResourceUpdated(String uri) {
			Assert.hasText(uri, "uri must not be empty");
			this.uri = uri;
		}

		/** The URI of the resource that was updated, as the server sent it. */
		public String uri() {
			return this.uri;
		}

		@Override
		public boolean equals(Object other) {
			// Compares the URI exactly as the server sent it, with no normalisation.
			return other instanceof ResourceUpdated that && this.uri.equals(that.uri);
		}

		@Override
		public int hashCode() {
			return this.uri.hashCode();
		}

		@Override
		public String toString() {
			return "ResourceUpdated[uri=" + this.uri + "]";
		}

	}

}
