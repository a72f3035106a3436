package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.JsonRpc;
import io.modelcontextprotocol.modern.McpSchema;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SynchronousSink;

/**
 * Opens a standalone {@code subscriptions/listen} stream and interprets it into the
 * typed {@link SubscriptionEvent}s it yields.
 */
final class SubscriptionStream {

	private static final Logger logger = LoggerFactory.getLogger(SubscriptionStream.class);

	private final JsonRpcRequestSender sender;

	private final McpSchema.ClientCapabilities capabilities;

	private final ToolCatalog catalog;

	SubscriptionStream(JsonRpcRequestSender sender, McpSchema.ClientCapabilities capabilities, ToolCatalog catalog) {
		this.sender = sender;
		this.capabilities = capabilities;
		this.catalog = catalog;
	}

	/**
	 * Opens a listen stream for {@code filter}, with {@code applicationMeta} on its
	 * request; each subscriber gets its own connection.
	 */
	Flux<SubscriptionEvent> events(McpSchema.SubscriptionFilter filter, Map<String, Object> applicationMeta) {
		// Deferred, so each subscriber gets a fresh Connection and its own listen request, and no
		// state is shared between them.
		return Flux.defer(() -> {
			Connection connection = new Connection(filter);
			return this.sender
				.listen(Map.of("notifications", filter.fields()), applicationMeta, this.capabilities)
				.handle(connection::onNotification);
		});
	}

	/**
	 * One connection's interpretation state: what the server has acknowledged and what
	 * invalidations that entitles.
	 */
	private final class Connection {

		private final McpSchema.SubscriptionFilter requested;

		// The filter the server acknowledged; null before its acknowledgment
		private McpSchema.@Nullable SubscriptionFilter honoured;

		Connection(McpSchema.SubscriptionFilter requested) {
			this.requested = requested;
		}

		void onNotification(JsonRpc.JSONRPCNotification notification, SynchronousSink<SubscriptionEvent> sink) {
			String method = notification.method();
			if ("notifications/subscriptions/acknowledged".equals(method)) {
				acknowledged(notification, sink);
				return;
			}
			// Anything before the acknowledgment is dropped, because until then there is no
			// honoured filter to check it against.
			if (this.honoured == null) {
				logger.warn("Dropping {} sent before the subscription was acknowledged", method);
				return;
			}
			SubscriptionEvent event = event(notification);
			if (event == null) {
				return;
			}
			// The catalog is invalidated before the event goes out, so a subscriber that reacts to
			// it already sees the cache cleared.
			if (event instanceof SubscriptionEvent.ToolsListChanged) {
				invalidateCatalog();
			}
			sink.next(event);
		}

		private void acknowledged(JsonRpc.JSONRPCNotification notification, SynchronousSink<SubscriptionEvent> sink) {
			// Only the first acknowledgment counts; a later one can't widen or narrow the honoured
			// filter.
			if (this.honoured != null) {
				logger.warn("Dropping a repeated acknowledgment of the subscription");
				return;
			}
			SubscriptionEvent.Subscribed subscribed = new SubscriptionEvent.Subscribed(this.requested,
					honouredFilter(notification.params()));
			this.honoured = subscribed.honoured();
			McpSchema.SubscriptionFilter missing = subscribed.missing();
			if (!missing.isEmpty()) {
				logger.warn("The server doesn't honour this part of the subscription: {}", missing);
			}
			// The catalog may already be stale from changes made before the stream opened, so it
			// is cleared once as soon as tool changes are covered.
			if (this.honoured.wantsToolsListChanged()) {
				// Tool list changes before the acknowledgment were not delivered
				invalidateCatalog();
			}
			sink.next(subscribed);
		}

		/**
		 * The event a notification stands for — or {@code null}: unknown methods are
		 * ignored, and a notification outside the honoured subscription is dropped.
		 */
		private @Nullable SubscriptionEvent event(JsonRpc.JSONRPCNotification notification) {
			// honoured is not null here, because onNotification returns early until the
			// acknowledgment arrives.
			return switch (notification.method()) {
				case "notifications/tools/list_changed" ->
					honours(this.honoured.wantsToolsListChanged(), notification.method())
							? new SubscriptionEvent.ToolsListChanged() : null;
				case "notifications/prompts/list_changed" ->
					honours(this.honoured.wantsPromptsListChanged(), notification.method())
							? new SubscriptionEvent.PromptsListChanged() : null;
				case "notifications/resources/list_changed" ->
					honours(this.honoured.wantsResourcesListChanged(), notification.method())
							? new SubscriptionEvent.ResourcesListChanged() : null;
				case "notifications/resources/updated" -> resourceUpdated(notification);
				default -> {
					logger.debug("Dropping {}, which no listen stream event stands for", notification.method());
					yield null;
				}
			};
		}

		private @Nullable SubscriptionEvent resourceUpdated(JsonRpc.JSONRPCNotification notification) {
			// Updates are only accepted when at least one resource subscription was honoured; the
			// URI is not checked against that list.
			if (this.honoured.resourceSubscriptionsOrEmpty().isEmpty()) {
				logger.warn("Dropping {}, which the subscription doesn't include", notification.method());
				return null;
			}
			if (notification.params() instanceof Map<?, ?> params && params.get("uri") instanceof String uri
					&& !uri.isEmpty()) {
				return new SubscriptionEvent.ResourceUpdated(uri);
			}
			logger.warn("Dropping {} without a uri", notification.method());
			return null;
		}

		private boolean honours(boolean honoured, String method) {
			if (honoured) {
				return true;
			}
			logger.warn("Dropping {}, which the subscription doesn't include", method);
			return false;
		}

		/**
		 * Reads the honoured {@code notifications} out of an acknowledgment's params; an
		 * absent or malformed acknowledgment reads as a filter with no fields.
		 */
		private McpSchema.SubscriptionFilter honouredFilter(@Nullable Object params) {
			Map<String, Object> honoured = new LinkedHashMap<>();
			if (params instanceof Map<?, ?> map && map.get("notifications") instanceof Map<?, ?> filter) {
				// Keys are turned into strings, so a malformed key still produces a usable filter
				// rather than failing the stream.
				filter.forEach((field, value) -> honoured.put(String.valueOf(field), value));
			}
			return McpSchema.SubscriptionFilter.of(honoured);
		}

		private void invalidateCatalog() {
			SubscriptionStream.this.catalog.invalidate();
		}

	}

}
