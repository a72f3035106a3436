package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.io.Closeable;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

/**
 * The blocking client surface. Each request is configured through an immutable spec
 * (every operation returns a new spec) and runs on the calling thread.
 */
public final class McpSyncClient {

	private final SyncClientRequester requester;

	/**
	 * One cache per client instance, so discover results are shared across every call made through
	 * this client but never across clients.
	 */
	private final DiscoverCache discoverCache = new DiscoverCache();

	McpSyncClient(SyncClientRequester requester) {
		this.requester = requester;
	}

	/**
	 * Starts a {@code tools/list} request: {@code tools().cursor(c).list()}. The settings
	 * ({@code roundTimeout}, {@code callTimeout}, progress) behave as on {@link ToolSpec}.
	 */
	public ListSpec<McpSchema.ListToolsResult> tools() {
		// Only tools/list passes a post-processing step (listedTools) over the received page; the
		// other list methods use identity and return the page as received.
		return new ListSpec<>(this.requester, "tools/list", McpSchema.ListToolsResult.class, this.requester::listedTools,
				null, this.requester.settings());
	}

	/**
	 * Starts a {@code prompts/list} request.
	 *
	 * @see #tools()
	 */
	public ListSpec<McpSchema.ListPromptsResult> prompts() {
		return new ListSpec<>(this.requester, "prompts/list", McpSchema.ListPromptsResult.class,
				UnaryOperator.identity(), null, this.requester.settings());
	}

	/**
	 * Starts a {@code resources/list} request.
	 *
	 * @see #tools()
	 */
	public ListSpec<McpSchema.ListResourcesResult> resources() {
		return new ListSpec<>(this.requester, "resources/list", McpSchema.ListResourcesResult.class,
				UnaryOperator.identity(), null, this.requester.settings());
	}

	/**
	 * Starts a {@code resources/templates/list} request.
	 *
	 * @see #tools()
	 */
	public ListSpec<McpSchema.ListResourceTemplatesResult> resourceTemplates() {
		return new ListSpec<>(this.requester, "resources/templates/list",
				McpSchema.ListResourceTemplatesResult.class, UnaryOperator.identity(), null, this.requester.settings());
	}

	/**
	 * Starts a request against the tool named {@code name}. See {@link ToolSpec}.
	 */
	public ToolSpec tool(String name) {
		Assert.hasText(name, "name must not be empty");
		return new ToolSpec(this.requester, name, null, null, null, null, this.requester.settings());
	}

	/**
	 * Starts a tool call from a prepared {@link McpSchema.Tool}, kept as the call's tool
	 * definition. See {@link #tool(String)}.
	 */
	public ToolSpec tool(McpSchema.Tool tool) {
		Assert.notNull(tool, "tool must not be null");
		Assert.hasText(tool.name(), "tool name must not be empty");
		return new ToolSpec(this.requester, tool.name(), tool, null, null, null, this.requester.settings());
	}

	/**
	 * Starts a read request against the resource at {@code uri}. See
	 * {@link ResourceSpec}.
	 */
	public ResourceSpec resource(String uri) {
		Assert.hasText(uri, "uri must not be empty");
		return new ResourceSpec(this.requester, uri, null, null, this.requester.settings());
	}

	/**
	 * Starts a {@code prompts/get} request for the prompt named {@code name}. See
	 * {@link PromptSpec}.
	 */
	public PromptSpec prompt(String name) {
		Assert.hasText(name, "name must not be empty");
		return new PromptSpec(this.requester, name, null, null, null, this.requester.settings());
	}

	/**
	 * Starts a {@code completion/complete} request for the argument {@code argument} of the
	 * reference {@code ref}, carrying the current value {@code value}. See
	 * {@link CompletionSpec}.
	 */
	public CompletionSpec completion(McpSchema.CompleteReference ref, String argument, String value) {
		Assert.notNull(ref, "ref must not be null");
		// argument and value are not checked here; they go into the request exactly as given.
		return new CompletionSpec(this.requester, ref,
				new McpSchema.CompleteRequest.CompleteArgument(argument, value), null, this.requester.settings());
	}

	/**
	 * Starts a listen stream carrying the {@link ListenSpec#filter filter}. See
	 * {@link ListenSpec}.
	 */
	public ListenSpec listen() {
		// Every listen stream starts from the empty filter and no metadata; the ListenSpec
		// operations add to this starting point.
		return new ListenSpec(this.requester, McpSchema.SubscriptionFilter.EMPTY, Map.of());
	}

	/**
	 * Performs {@code server/discover}; a fresh cached result short-circuits the request,
	 * and a received result is kept in the cache.
	 */
	public McpSchema.DiscoverResult discover() {
		// The cache is consulted before any request is built; a non-null fresh value means no
		// round trip happens at all.
		McpSchema.DiscoverResult fresh = this.discoverCache.fresh();
		if (fresh != null) {
			return fresh;
		}
		// Only a result that actually arrived reaches keep; if the call throws, the cache stays as
		// it was.
		return this.discoverCache.keep(this.requester.call("server/discover", null, Map.of(),
				this.requester.settings(), McpSchema.DiscoverResult.class));
	}

	/**
	 * Starts a full tool-list pull: the whole {@code tools/list} cursor walk drained
	 * internally, the result being the complete list in one value. See
	 * {@link ListToolsSpec}.
	 */
	public ListToolsSpec listTools() {
		return new ListToolsSpec(this.requester, false, this.requester.settings());
	}

	/**
	 * Null stays null so "not set" remains distinct from an empty map. Otherwise the map is copied
	 * in insertion order and wrapped read-only, so later changes to the caller's map cannot reach
	 * a built spec.
	 */
	private static <V> @Nullable Map<String, V> copy(@Nullable Map<String, V> map) {
		return (map == null) ? null : Collections.unmodifiableMap(new LinkedHashMap<>(map));
	}

	/**
	 * Rejects null at configuration time, before the method reference is bound, rather than when a
	 * server first elicits.
	 */
	private static <H> H requireHandler(H handler) {
		Assert.notNull(handler, "handler must not be null");
		return handler;
	}

	/**
	 * A {@code *\/list} request under configuration: the page cursor, the call settings, and
	 * the final block. Each operation returns a new spec.
	 */
	public static final class ListSpec<R extends McpSchema.CacheableResult> {

		private final SyncClientRequester requester;

		private final String method;

		private final Class<R> resultType;

		private final UnaryOperator<R> listed;

		private final @Nullable String cursor;

		private final CallSettings<Object> settings;

		/**
		 * Every field is final and each builder method constructs a new spec, so one spec can
		 * serve as the base for several differently configured requests.
		 */
		private ListSpec(SyncClientRequester requester, String method, Class<R> resultType, UnaryOperator<R> listed,
				@Nullable String cursor, CallSettings<Object> settings) {
			this.requester = requester;
			this.method = method;
			this.resultType = resultType;
			this.listed = listed;
			this.cursor = cursor;
			this.settings = settings;
		}

		/** Sets the page cursor to submit; the result's {@code nextCursor} continues it. */
		public ListSpec<R> cursor(@Nullable String cursor) {
			// A null cursor asks for the first page.
			return new ListSpec<>(this.requester, this.method, this.resultType, this.listed, cursor, this.settings);
		}

		public ListSpec<R> roundTimeout(Duration roundTimeout) {
			return with(this.settings.withRoundTimeout(roundTimeout));
		}

		public ListSpec<R> callTimeout(Duration callTimeout) {
			return with(this.settings.withCallTimeout(callTimeout));
		}

		public ListSpec<R> progress(Consumer<McpSchema.ProgressParams> listener) {
			// The listener is wrapped by onBlockingThread before it is stored, so progress is
			// delivered the way that wrapper arranges and not on whatever thread produces it.
			return with(this.settings.withProgress(SyncClientRequester.onBlockingThread(listener)));
		}

		/** Per-call metadata. */
		public ListSpec<R> meta(Map<String, ?> meta) {
			return with(this.settings.withMeta(meta));
		}

		/**
		 * Sends the list request.
		 *
		 * @return the result
		 */
		public R list() {
			// No cursor walk happens here: exactly one page is requested, and paging is left to
			// the caller through nextCursor.
			return this.listed.apply(this.requester.call(this.method, null,
					new McpSchema.PaginatedRequest(this.cursor, null), this.settings, this.resultType));
		}

		private ListSpec<R> with(CallSettings<Object> settings) {
			return new ListSpec<>(this.requester, this.method, this.resultType, this.listed, this.cursor, settings);
		}

	}

	/**
	 * A whole-list pull under configuration ({@link #list}); a kept snapshot is returned
	 * without a request ({@link #skipCache} forces one).
	 */
	public static final class ListToolsSpec {

		private final SyncClientRequester requester;

		private final boolean skipCache;

		private final CallSettings<Object> settings;

		private ListToolsSpec(SyncClientRequester requester, boolean skipCache, CallSettings<Object> settings) {
			this.requester = requester;
			this.skipCache = skipCache;
			this.settings = settings;
		}

		/**
		 * Disables the snapshot fast path: the list is pulled from the server instead of
		 * served from the kept snapshot.
		 */
		public ListToolsSpec skipCache() {
			return new ListToolsSpec(this.requester, true, this.settings);
		}

		public ListToolsSpec roundTimeout(Duration roundTimeout) {
			return with(this.settings.withRoundTimeout(roundTimeout));
		}

		public ListToolsSpec callTimeout(Duration callTimeout) {
			return with(this.settings.withCallTimeout(callTimeout));
		}

		public ListToolsSpec progress(Consumer<McpSchema.ProgressParams> listener) {
			return with(this.settings.withProgress(SyncClientRequester.onBlockingThread(listener)));
		}

		/** Per-call metadata. */
		public ListToolsSpec meta(Map<String, ?> meta) {
			return with(this.settings.withMeta(meta));
		}

		/**
		 * Pulls the complete tool list: the kept snapshot when available, else the whole
		 * cursor walk drained internally, returned as one value.
		 *
		 * @return the complete list
		 */
		public McpSchema.ListToolsResult list() {
			// With skipCache set, keptTools is never consulted, and the server is always asked.
			McpSchema.ListToolsResult kept = this.skipCache ? null : this.requester.keptTools();
			if (kept != null) {
				return kept;
			}
			// Pages use identity rather than listedTools, so each page is returned unprocessed to
			// listAllTools, which assembles the complete list.
			ListSpec<McpSchema.ListToolsResult> pages = new ListSpec<>(this.requester, "tools/list",
					McpSchema.ListToolsResult.class, UnaryOperator.identity(), null, this.settings);
			// Each cursor becomes a deferred Mono around a blocking single-page list; block()
			// waits for the whole walk, so this runs on the calling thread until the last page
			// arrives.
			return this.requester
				.listAllTools(
						cursor -> Mono.fromCallable(() -> pages.cursor(cursor).list()))
				.block();
		}

		private ListToolsSpec with(CallSettings<Object> settings) {
			return new ListToolsSpec(this.requester, this.skipCache, settings);
		}

	}

	/**
	 * A blocking tool invocation under configuration: the arguments, the round callbacks
	 * (via the {@code CallSettings}), and the terminal mode. {@link #call} runs to the final
	 * result; {@link #callOnce} submits the first round and surfaces a suspension on the
	 * outcome type. Each operation returns a new spec.
	 */
	public static final class ToolSpec {

		private final SyncClientRequester requester;

		private final String name;

		private final McpSchema.@Nullable Tool definition;

		private final @Nullable Map<String, Object> arguments;

		private final @Nullable Map<String, Object> inputResponses;

		private final @Nullable String requestState;

		private final CallSettings<Object> settings;

		private ToolSpec(SyncClientRequester requester, String name, McpSchema.@Nullable Tool definition,
				@Nullable Map<String, Object> arguments, @Nullable Map<String, Object> inputResponses,
				@Nullable String requestState, CallSettings<Object> settings) {
			this.requester = requester;
			this.name = name;
			this.definition = definition;
			this.arguments = arguments;
			this.inputResponses = inputResponses;
			this.requestState = requestState;
			this.settings = settings;
		}

		/** Sets the tool arguments. */
		public ToolSpec arguments(@Nullable Map<String, Object> arguments) {
			// Arguments are copied when set, so changes the caller makes to the map afterwards do
			// not affect this spec.
			return new ToolSpec(this.requester, this.name, this.definition, copy(arguments),
					this.inputResponses, this.requestState, this.settings);
		}

		/** Supplies input responses for a resumed round. */
		public ToolSpec inputResponses(@Nullable Map<String, Object> inputResponses) {
			return new ToolSpec(this.requester, this.name, this.definition, this.arguments,
					copy(inputResponses), this.requestState, this.settings);
		}

		/** Supplies the opaque request state for a resumed round. */
		public ToolSpec requestState(@Nullable String requestState) {
			return new ToolSpec(this.requester, this.name, this.definition, this.arguments, this.inputResponses,
					requestState, this.settings);
		}

		/** Bounds each round's wait. */
		public ToolSpec roundTimeout(Duration roundTimeout) {
			return with(this.settings.withRoundTimeout(roundTimeout));
		}

		public ToolSpec callTimeout(Duration callTimeout) {
			return with(this.settings.withCallTimeout(callTimeout));
		}

		public ToolSpec progress(Consumer<McpSchema.ProgressParams> listener) {
			return with(this.settings.withProgress(SyncClientRequester.onBlockingThread(listener)));
		}

		public ToolSpec meta(Map<String, ?> meta) {
			return with(this.settings.withMeta(meta));
		}

		/** Installs the form-elicitation handler. */
		public ToolSpec formElicitation(McpSyncElicitationHandler<McpSchema.ElicitFormRequest> handler) {
			return with(this.settings.withFormElicitation(requireHandler(handler)::elicit));
		}

		public ToolSpec urlElicitation(McpSyncElicitationHandler<McpSchema.ElicitUrlRequest> handler) {
			return with(this.settings.withUrlElicitation(requireHandler(handler)::elicit));
		}

		/**
		 * Drives the call round after round on the calling thread until a terminal result.
		 *
		 * @return the terminal result
		 */
		public McpSchema.CallToolResult call() {
			// The definition is null when the spec was started by name, and the Tool given
			// otherwise; it is passed through with every call.
			return this.requester.callTool(this.name, request(), this.settings, this.definition);
		}

		/**
		 * Submits the first round, blocking only for its duration; on suspension the
		 * result carries the request to resume with.
		 *
		 * @return the call's outcome
		 */
		public McpSchema.CallToolOutcome callOnce() {
			return (McpSchema.CallToolOutcome) this.requester.onceTool(this.name, request(), this.settings,
					this.definition);
		}

		private McpSchema.CallToolRequest request() {
			// Built fresh on every call, so the same spec can be sent again; the last field is
			// always null from here.
			return new McpSchema.CallToolRequest(this.name, this.arguments, this.inputResponses, this.requestState, null);
		}

		private ToolSpec with(CallSettings<Object> settings) {
			return new ToolSpec(this.requester, this.name, this.definition, this.arguments, this.inputResponses,
					this.requestState, settings);
		}

	}

	/**
	 * A resource read under configuration: optional input responses / request state, the
	 * round callbacks, and the terminal mode. {@link #read} runs to the final result;
	 * {@link #readOnce} submits the first round and surfaces a suspension.
	 */
	public static final class ResourceSpec {

		private final SyncClientRequester requester;

		private final String uri;

		private final @Nullable Map<String, Object> inputResponses;

		private final @Nullable String requestState;

		private final CallSettings<Object> settings;

		private ResourceSpec(SyncClientRequester requester, String uri, @Nullable Map<String, Object> inputResponses,
				@Nullable String requestState, CallSettings<Object> settings) {
			this.requester = requester;
			this.uri = uri;
			this.inputResponses = inputResponses;
			this.requestState = requestState;
			this.settings = settings;
		}

		public ResourceSpec inputResponses(@Nullable Map<String, Object> inputResponses) {
			return new ResourceSpec(this.requester, this.uri, copy(inputResponses), this.requestState, this.settings);
		}

		public ResourceSpec requestState(@Nullable String requestState) {
			return new ResourceSpec(this.requester, this.uri, this.inputResponses, requestState, this.settings);
		}

		public ResourceSpec roundTimeout(Duration roundTimeout) {
			return with(this.settings.withRoundTimeout(roundTimeout));
		}

		public ResourceSpec callTimeout(Duration callTimeout) {
			return with(this.settings.withCallTimeout(callTimeout));
		}

		public ResourceSpec progress(Consumer<McpSchema.ProgressParams> listener) {
			return with(this.settings.withProgress(SyncClientRequester.onBlockingThread(listener)));
		}

		public ResourceSpec meta(Map<String, ?> meta) {
			return with(this.settings.withMeta(meta));
		}

		public ResourceSpec formElicitation(McpSyncElicitationHandler<McpSchema.ElicitFormRequest> handler) {
			return with(this.settings.withFormElicitation(requireHandler(handler)::elicit));
		}

		public ResourceSpec urlElicitation(McpSyncElicitationHandler<McpSchema.ElicitUrlRequest> handler) {
			return with(this.settings.withUrlElicitation(requireHandler(handler)::elicit));
		}

		/**
		 * Drives the read round after round on the calling thread until complete.
		 *
		 * @return the resource contents
		 */
		public McpSchema.ReadResourceResult read() {
			// The uri is passed both as the call's target and inside the request body.
			return this.requester.call("resources/read", this.uri, request(), this.settings,
					McpSchema.ReadResourceResult.class);
		}

		/**
		 * Submits the first round, blocking only for its duration; on suspension the
		 * result carries the request to resume with.
		 *
		 * @return the call's outcome
		 */
		public McpSchema.ReadResourceOutcome readOnce() {
			return (McpSchema.ReadResourceOutcome) this.requester.once("resources/read", this.uri, request(),
					this.settings, McpSchema.ReadResourceResult.class);
		}

		private McpSchema.ReadResourceRequest request() {
			return new McpSchema.ReadResourceRequest(this.uri, this.inputResponses, this.requestState, null);
		}

		private ResourceSpec with(CallSettings<Object> settings) {
			return new ResourceSpec(this.requester, this.uri, this.inputResponses, this.requestState, settings);
		}

	}

	/**
	 * A {@code prompts/get} request under configuration: optional arguments, input
	 * responses, request state, the round callbacks, and the terminal mode.
	 * {@link #get} runs to the final result; {@link #getOnce} submits the first round and
	 * surfaces a suspension.
	 */
	public static final class PromptSpec {

		private final SyncClientRequester requester;

		private final String name;

		private final @Nullable Map<String, String> arguments;

		private final @Nullable Map<String, Object> inputResponses;

		private final @Nullable String requestState;

		private final CallSettings<Object> settings;

		private PromptSpec(SyncClientRequester requester, String name, @Nullable Map<String, String> arguments,
				@Nullable Map<String, Object> inputResponses, @Nullable String requestState,
				CallSettings<Object> settings) {
			this.requester = requester;
			this.name = name;
			this.arguments = arguments;
			this.inputResponses = inputResponses;
			this.requestState = requestState;
			this.settings = settings;
		}

		public PromptSpec arguments(@Nullable Map<String, String> arguments) {
			return new PromptSpec(this.requester, this.name, copy(arguments), this.inputResponses, this.requestState,
					this.settings);
		}

		public PromptSpec inputResponses(@Nullable Map<String, Object> inputResponses) {
			return new PromptSpec(this.requester, this.name, this.arguments, copy(inputResponses), this.requestState,
					this.settings);
		}

		public PromptSpec requestState(@Nullable String requestState) {
			return new PromptSpec(this.requester, this.name, this.arguments, this.inputResponses, requestState,
					this.settings);
		}

		public PromptSpec roundTimeout(Duration roundTimeout) {
			return with(this.settings.withRoundTimeout(roundTimeout));
		}

		public PromptSpec callTimeout(Duration callTimeout) {
			return with(this.settings.withCallTimeout(callTimeout));
		}

		public PromptSpec progress(Consumer<McpSchema.ProgressParams> listener) {
			return with(this.settings.withProgress(SyncClientRequester.onBlockingThread(listener)));
		}

		public PromptSpec meta(Map<String, ?> meta) {
			return with(this.settings.withMeta(meta));
		}

		public PromptSpec formElicitation(McpSyncElicitationHandler<McpSchema.ElicitFormRequest> handler) {
			return with(this.settings.withFormElicitation(requireHandler(handler)::elicit));
		}

		public PromptSpec urlElicitation(McpSyncElicitationHandler<McpSchema.ElicitUrlRequest> handler) {
			return with(this.settings.withUrlElicitation(requireHandler(handler)::elicit));
		}

		/**
		 * Drives the request round after round on the calling thread until a rendered
		 * prompt.
		 *
		 * @return the rendered prompt
		 */
		public McpSchema.GetPromptResult get() {
			return this.requester.call("prompts/get", this.name, request(), this.settings,
					McpSchema.GetPromptResult.class);
		}

		/**
		 * Submits the first round, blocking only for its duration; on suspension the
		 * result carries the request to resume with.
		 *
		 * @return the request's outcome
		 */
		public McpSchema.GetPromptOutcome getOnce() {
			return (McpSchema.GetPromptOutcome) this.requester.once("prompts/get", this.name, request(),
					this.settings, McpSchema.GetPromptResult.class);
		}

		private McpSchema.GetPromptRequest request() {
			return new McpSchema.GetPromptRequest(this.name, this.arguments, this.inputResponses, this.requestState, null);
		}

		private PromptSpec with(CallSettings<Object> settings) {
			return new PromptSpec(this.requester, this.name, this.arguments, this.inputResponses, this.requestState,
					settings);
		}

	}

	/**
	 * A {@code completion/complete} request under configuration: the reference, the values
	 * of sibling arguments already filled, the call settings, and the final block.
	 * {@link #complete} sends the request.
	 */
	public static final class CompletionSpec {

		private final SyncClientRequester requester;

		private final McpSchema.CompleteReference ref;

		private final McpSchema.CompleteRequest.CompleteArgument argument;

		private final @Nullable Map<String, String> context;

		private final CallSettings<Object> settings;

		private CompletionSpec(SyncClientRequester requester, McpSchema.CompleteReference ref,
				McpSchema.CompleteRequest.CompleteArgument argument, @Nullable Map<String, String> context,
				CallSettings<Object> settings) {
			this.requester = requester;
			this.ref = ref;
			this.argument = argument;
			this.context = context;
			this.settings = settings;
		}

		/**
		 * The values of sibling arguments already filled, scoping the completion.
		 */
		public CompletionSpec context(@Nullable Map<String, String> arguments) {
			return new CompletionSpec(this.requester, this.ref, this.argument, copy(arguments), this.settings);
		}

		public CompletionSpec roundTimeout(Duration roundTimeout) {
			return with(this.settings.withRoundTimeout(roundTimeout));
		}

		public CompletionSpec callTimeout(Duration callTimeout) {
			return with(this.settings.withCallTimeout(callTimeout));
		}

		public CompletionSpec progress(Consumer<McpSchema.ProgressParams> listener) {
			return with(this.settings.withProgress(SyncClientRequester.onBlockingThread(listener)));
		}

		public CompletionSpec meta(Map<String, ?> meta) {
			return with(this.settings.withMeta(meta));
		}

		/** Sends the request, blocking until the result. */
		public McpSchema.CompleteResult complete() {
			// A null context leaves the context out of the request entirely, while an empty map
			// sends an empty context.
			McpSchema.CompleteRequest.CompleteContext completeContext = (this.context == null) ? null
					: new McpSchema.CompleteRequest.CompleteContext(this.context);
			return this.requester.call("completion/complete", null,
					new McpSchema.CompleteRequest(this.ref, this.argument, null, completeContext), this.settings,
					McpSchema.CompleteResult.class);
		}

		private CompletionSpec with(CallSettings<Object> settings) {
			return new CompletionSpec(this.requester, this.ref, this.argument, this.context, settings);
		}

	}

	/**
	 * A listen stream under configuration: the filter and optional per-stream metadata.
	 * Filter methods accumulate fields; {@link #open} starts the stream.
	 */
	public static final class ListenSpec {

		private final SyncClientRequester requester;

		private final McpSchema.SubscriptionFilter filter;

		private final Map<String, Object> meta;

		private ListenSpec(SyncClientRequester requester, McpSchema.SubscriptionFilter filter,
				Map<String, Object> meta) {
			this.requester = requester;
			this.filter = filter;
			this.meta = meta;
		}

		/** Filters to tool-list changes. */
		public ListenSpec toolsChanged() {
			return withFilter("toolsListChanged", true);
		}

		/** Filters to prompt-list changes. */
		public ListenSpec promptsChanged() {
			return withFilter("promptsListChanged", true);
		}

		/** Filters to resource-list changes. */
		public ListenSpec resourcesChanged() {
			return withFilter("resourcesListChanged", true);
		}

		/** Filters to updates of the named resource URIs; repeated calls accumulate. */
		public ListenSpec resourceUpdates(String... uris) {
			Assert.notNull(uris, "uris must not be null");
			// Existing subscriptions are kept first and the new URIs are appended; LinkedHashSet
			// drops duplicates while keeping the order of first appearance.
			Set<String> merged = new LinkedHashSet<>(this.filter.resourceSubscriptionsOrEmpty());
			for (String uri : uris) {
				// If a blank URI is found partway through, the call fails and this spec is left
				// unchanged, since nothing has been stored yet.
				Assert.hasText(uri, "uri must not be empty");
				merged.add(uri);
			}
			// An immutable copy is stored, so the filter cannot be changed through the merged set.
			return withFilter("resourceSubscriptions", List.copyOf(merged));
		}

		/** Per-stream application metadata, attached only to this listen request. */
		public ListenSpec meta(Map<String, ?> meta) {
			// This replaces any earlier metadata on the spec instead of merging with it; only the
			// entries that applicationEntries keeps survive.
			return new ListenSpec(this.requester, this.filter, RequestMeta.applicationEntries(meta));
		}

		/**
		 * Starts the stream; the returned {@link Listening} unsubscribes when closed.
		 *
		 * @param listener receives the stream's events and termination
		 * @return a handle for unsubscribing
		 */
		public Listening open(McpSyncSubscriptionListener listener) {
			Assert.notNull(listener, "listener must not be null");
			Disposable stream = this.requester.listen(this.filter, this.meta, listener);
			// Closing the handle disposes the stream. Any further disposal behaviour follows
			// Reactor's Disposable.
			return stream::dispose;
		}

		/**
		 * Sets an arbitrary filter field for forward compatibility with filter fields this
		 * client does not model.
		 */
		public ListenSpec filter(String field, Object value) {
			Assert.hasText(field, "field must not be empty");
			Assert.notNull(value, "value must not be null");
			// This writes the same fields the typed methods write, so the last call for a given
			// field wins.
			return withFilter(field, value);
		}

		private ListenSpec withFilter(String field, Object value) {
			return new ListenSpec(this.requester, this.filter.with(field, value), this.meta);
		}

	}

	/**
	 * The live listen stream, closed by unsubscribing.
	 */
	@FunctionalInterface
	public interface Listening extends Closeable {

		/**
		 * Unsubscribes from the stream.
		 */
		@Override
		void close();

	}

}
