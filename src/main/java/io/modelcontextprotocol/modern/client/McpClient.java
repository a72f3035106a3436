package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.client.transport.McpClientTransport;
import io.modelcontextprotocol.util.Assert;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Entry point for building MCP clients. {@link #async} produces a reactive
 * {@link McpAsyncClient}, {@link #sync} a blocking {@link McpSyncClient}.
 */
public final class McpClient {

	/** Default per-round timeout. */
	public static final Duration DEFAULT_ROUND_TIMEOUT = Duration.ofSeconds(20);

	/** Default ceiling on input round trips per logical call. */
	public static final int DEFAULT_MAX_INPUT_ROUNDS = 10;

	/** Default ceiling on pages fetched per list operation. */
	public static final int DEFAULT_MAX_LIST_PAGES = 100;

	/**
	 * Not instantiable; clients are built only through async or sync.
	 */
	private McpClient() {
	}

	/** Creates a builder for an asynchronous client. */
	public static AsyncBuilder async(McpClientTransport transport) {
		return new AsyncBuilder(transport);
	}

	/** Creates a builder for a synchronous client. */
	public static SyncBuilder sync(McpClientTransport transport) {
		return new SyncBuilder(transport);
	}

	/**
	 * Shared builder surface; {@link AsyncBuilder} and {@link SyncBuilder} add the
	 * flavor-specific handler types and {@code build()}.
	 */
	public abstract static class Builder<B extends Builder<B>> {

		private final McpClientTransport transport;

		private McpSchema.@Nullable Implementation clientInfo;

		private @Nullable McpJsonMapper jsonMapper;

		private Duration roundTimeout = DEFAULT_ROUND_TIMEOUT;

		private @Nullable Duration callTimeout;

		// Set by the flavor-specific builders' progress methods.
		@Nullable Function<McpSchema.ProgressParams, Mono<Void>> progress;

		private int maxInputRounds = DEFAULT_MAX_INPUT_ROUNDS;

		private int maxListPages = DEFAULT_MAX_LIST_PAGES;

		/**
		 * One protocol version is offered by default; only the package-private setter below
		 * changes it.
		 */
		private List<String> protocolVersions = List.of("2026-07-28");

		/**
		 * Creates a builder over the given transport.
		 */
		Builder(McpClientTransport transport) {
			// The transport is the only required input; every other setting has a default or may
			// stay unset.
			Assert.notNull(transport, "transport must not be null");
			this.transport = transport;
		}

		/** Sets the client identity. */
		public B clientInfo(McpSchema.Implementation clientInfo) {
			Assert.notNull(clientInfo, "clientInfo must not be null");
			this.clientInfo = clientInfo;
			return self();
		}

		/** Sets the JSON mapper. Defaults to {@link McpJsonDefaults#getMapper()}. */
		public B jsonMapper(McpJsonMapper jsonMapper) {
			Assert.notNull(jsonMapper, "jsonMapper must not be null");
			this.jsonMapper = jsonMapper;
			return self();
		}

		/**
		 * Sets the per-round timeout.
		 */
		public B roundTimeout(Duration roundTimeout) {
			// Zero or negative durations are rejected here rather than at build time.
			this.roundTimeout = CallSettings.requirePositive(roundTimeout, "roundTimeout");
			return self();
		}

		/**
		 * Sets an overall timeout for one method call.
		 */
		public B callTimeout(Duration callTimeout) {
			// Stays null unless set, so a call then has no overall limit of its own beyond the
			// per-round one.
			this.callTimeout = CallSettings.requirePositive(callTimeout, "callTimeout");
			return self();
		}

		/**
		 * Sets the ceiling on input round trips per method call.
		 */
		public B maxInputRounds(int maxInputRounds) {
			// Zero is rejected, so every call allows at least one input round.
			Assert.isTrue(maxInputRounds > 0, "maxInputRounds must be positive");
			this.maxInputRounds = maxInputRounds;
			return self();
		}

		/**
		 * Sets the ceiling on pages fetched per list operation.
		 */
		public B maxListPages(int maxListPages) {
			Assert.isTrue(maxListPages > 0, "maxListPages must be positive");
			this.maxListPages = maxListPages;
			return self();
		}

		B protocolVersions(List<String> protocolVersions) {
			// The list is copied, so later changes to the caller's list do not reach the builder;
			// List.copyOf also rejects null elements.
			Assert.notEmpty(protocolVersions, "protocolVersions must not be empty");
			this.protocolVersions = List.copyOf(protocolVersions);
			return self();
		}

		/**
		 * This cast holds as long as each subclass passes itself as B, as AsyncBuilder and
		 * SyncBuilder do.
		 */
		@SuppressWarnings("unchecked")
		private B self() {
			return (B) this;
		}

		ClientRequestFactory requests() {
			// The mapper is resolved at build time, so jsonMapper may be called in any order;
			// clientInfo is passed on even when null.
			McpJsonMapper mapper = jsonMapper != null ? jsonMapper : McpJsonDefaults.getMapper();
			// Each build() creates its own sender and tool catalog; clients from one builder share
			// only the transport.
			JsonRpcRequestSender sender = new JsonRpcRequestSender(transport, mapper, clientInfo, protocolVersions);
			return new ClientRequestFactory(sender,
					new ToolCatalog(transport.mirrorsToolParams(), maxListPages), maxInputRounds, maxListPages);
		}

		<A> CallSettings<A> settings(InputHandlers<A> handlers) {
			// progress is null when no listener was registered; the map passed here is always
			// empty.
			return new CallSettings<>(this.roundTimeout, this.callTimeout, progress, Map.of(), handlers);
		}

	}

	/** Builder for an {@link McpAsyncClient}. */
	public static final class AsyncBuilder extends Builder<AsyncBuilder> {

		/**
		 * Starts with no handlers; each registration replaces this field with the value the
		 * with-method returns.
		 */
		private InputHandlers<Mono<?>> handlers = InputHandlers.none();

		private AsyncBuilder(McpClientTransport transport) {
			super(transport);
		}

		/**
		 * Registers the form-mode elicitation handler.
		 */
		public AsyncBuilder formElicitation(McpAsyncElicitationHandler<McpSchema.ElicitFormRequest> handler) {
			Assert.notNull(handler, "handler must not be null");
			// The handler is stored as a method reference, so the builder keeps the handler object
			// itself.
			this.handlers = this.handlers.withFormElicitation(handler::elicit);
			return this;
		}

		/**
		 * Registers the URL-mode elicitation handler.
		 */
		public AsyncBuilder urlElicitation(McpAsyncElicitationHandler<McpSchema.ElicitUrlRequest> handler) {
			Assert.notNull(handler, "handler must not be null");
			this.handlers = this.handlers.withUrlElicitation(handler::elicit);
			return this;
		}

		/**
		 * Registers a listener for progress notifications.
		 */
		public AsyncBuilder progress(Function<McpSchema.ProgressParams, Mono<Void>> listener) {
			Assert.notNull(listener, "listener must not be null");
			this.progress = listener;
			return this;
		}

		/** Builds the client. */
		public McpAsyncClient build() {
			return new McpAsyncClient(new AsyncClientRequester(requests(), settings(handlers)));
		}

	}

	/** Builder for an {@link McpSyncClient}. */
	public static final class SyncBuilder extends Builder<SyncBuilder> {

		private InputHandlers<Object> handlers = InputHandlers.none();

		/**
		 * The supplier is stored, not called here; the default yields McpTransportContext.EMPTY.
		 */
		private Supplier<McpTransportContext> transportContextProvider = () -> McpTransportContext.EMPTY;

		private SyncBuilder(McpClientTransport transport) {
			super(transport);
		}

		/** Sets the provider of the {@link McpTransportContext}. */
		public SyncBuilder transportContextProvider(Supplier<McpTransportContext> provider) {
			Assert.notNull(provider, "provider must not be null");
			this.transportContextProvider = provider;
			return this;
		}

		/**
		 * Registers the form-mode elicitation handler.
		 */
		public SyncBuilder formElicitation(McpSyncElicitationHandler<McpSchema.ElicitFormRequest> handler) {
			Assert.notNull(handler, "handler must not be null");
			this.handlers = this.handlers.withFormElicitation(handler::elicit);
			return this;
		}

		/**
		 * Registers the URL-mode elicitation handler.
		 */
		public SyncBuilder urlElicitation(McpSyncElicitationHandler<McpSchema.ElicitUrlRequest> handler) {
			Assert.notNull(handler, "handler must not be null");
			this.handlers = this.handlers.withUrlElicitation(handler::elicit);
			return this;
		}

		/**
		 * Registers a listener for progress notifications.
		 */
		public SyncBuilder progress(Consumer<McpSchema.ProgressParams> listener) {
			Assert.notNull(listener, "listener must not be null");
			// Adapts the blocking Consumer to the Mono-returning form, so both flavors share the
			// progress field.
			this.progress = SyncClientRequester.onBlockingThread(listener);
			return this;
		}

		/** Builds the client. */
		public McpSyncClient build() {
			return new McpSyncClient(new SyncClientRequester(requests(), settings(handlers),
					this.transportContextProvider));
		}

	}

}
