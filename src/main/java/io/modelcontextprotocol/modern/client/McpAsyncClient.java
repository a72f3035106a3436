/*
 * Fluent request building for a client: each entry method on McpAsyncClient creates a spec bound
 * to the one shared requester and its current settings(). Every spec keeps final fields, and each
 * configuration method returns a new spec rather than changing the receiver, so a spec can be
 * reused or branched. Terminal methods (list, call, read, get, complete, events) build the request
 * record from the spec's fields and hand it to the requester, which returns the Mono or Flux. Maps
 * supplied by the caller are copied into unmodifiable maps, so later edits to the caller's map do
 * not reach a spec. Discover results and the full tool list are checked against cached values when
 * the returned Mono is subscribed.
 */
package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public final class McpAsyncClient {

    /**
     * Shared by every spec this client creates; specs pass it along unchanged to each new copy.
     */
    private final AsyncClientRequester requester;

    /**
     * One cache per client instance: discover() reads it first and stores each fetched result in
     * it.
     */
    private final DiscoverCache discoverCache = new DiscoverCache();

    /**
     * Package-private, so clients are only constructed from within this package.
     */
    McpAsyncClient(AsyncClientRequester requester) {
        this.requester = requester;
    }

    public ListSpec<McpSchema.ListToolsResult> tools() {
        // Unlike the other list entries, tools() maps each page through requester::listedTools
        // before emitting it; the others use identity. The cursor starts null, which requests the
        // first page.
        return new ListSpec<>(requester, "tools/list", McpSchema.ListToolsResult.class,
                requester::listedTools, null, requester.settings());
    }

    public ListSpec<McpSchema.ListPromptsResult> prompts() {
        return new ListSpec<>(requester, "prompts/list", McpSchema.ListPromptsResult.class,
                UnaryOperator.identity(), null, requester.settings());
    }

    public ListSpec<McpSchema.ListResourcesResult> resources() {
        return new ListSpec<>(requester, "resources/list", McpSchema.ListResourcesResult.class,
                UnaryOperator.identity(), null, requester.settings());
    }

    public ListSpec<McpSchema.ListResourceTemplatesResult> resourceTemplates() {
        return new ListSpec<>(requester, "resources/templates/list",
                McpSchema.ListResourceTemplatesResult.class, UnaryOperator.identity(), null,
                requester.settings());
    }

    public ToolSpec tool(String name) {
        // Rejects a null or blank name up front; definition, arguments, input responses and
        // request state all start unset (null).
        Assert.hasText(name, "name must not be empty");
        return new ToolSpec(requester, name, null, null, null, null, requester.settings());
    }

    public ToolSpec tool(McpSchema.Tool tool) {
        Assert.notNull(tool, "tool must not be null");
        Assert.hasText(tool.name(), "tool name must not be empty");
        // Keeps the whole definition so that call() and callOnce() can pass it to the requester as
        // their last argument; tool(String) leaves it null.
        return new ToolSpec(requester, tool.name(), tool, null, null, null, requester.settings());
    }

    public ResourceSpec resource(String uri) {
        Assert.hasText(uri, "uri must not be empty");
        return new ResourceSpec(requester, uri, null, null, requester.settings());
    }

    public PromptSpec prompt(String name) {
        Assert.hasText(name, "name must not be empty");
        return new PromptSpec(requester, name, null, null, null, requester.settings());
    }

    public CompletionSpec completion(McpSchema.CompleteReference ref, String argument, String value) {
        // Only ref is checked; argument and value go into CompleteArgument as given, and the
        // context starts unset.
        Assert.notNull(ref, "ref must not be null");
        return new CompletionSpec(requester, ref,
                new McpSchema.CompleteRequest.CompleteArgument(argument, value), null,
                requester.settings());
    }

    public ListenSpec listen() {
        // Starts from an empty filter and an empty immutable meta map; each ListenSpec method adds
        // to the filter or replaces the meta.
        return new ListenSpec(requester, McpSchema.SubscriptionFilter.EMPTY, Map.of());
    }

    public Mono<McpSchema.DiscoverResult> discover() {
        // Deferred so the cache is checked at each subscription rather than when discover() is
        // called; a Mono kept and subscribed later sees the cache as it is then.
        return Mono.defer(() -> {
            McpSchema.DiscoverResult fresh = discoverCache.fresh();
            if (fresh != null) {
                return Mono.just(fresh);
            }
            // Cache miss: the request has no target and an empty parameter map, and the value
            // emitted is whatever keep returns for the fetched result.
            return requester
                    .call("server/discover", null, Map.of(), requester.settings(),
                            McpSchema.DiscoverResult.class)
                    .map(discoverCache::keep);
        });
    }

    public ListToolsSpec listTools() {
        // skipCache starts false, so list() first tries the requester's kept tool list.
        return new ListToolsSpec(requester, false, requester.settings());
    }

    /**
     * Null stays null, so "not set" stays distinct from an empty map. Otherwise the LinkedHashMap
     * copy keeps the caller's iteration order ({"b":1,"a":2} stays b then a), and the unmodifiable
     * wrapper stops later changes through the spec.
     */
    private static <V> @Nullable Map<String, V> copy(@Nullable Map<String, V> map) {
        return map == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    /**
     * Checks inline before the handler is bound as handler::elicit, so a null handler fails with
     * the named assertion message rather than the NullPointerException that binding a method
     * reference to null throws.
     */
    private static <H> H requireHandler(H handler) {
        Assert.notNull(handler, "handler must not be null");
        return handler;
    }

    /**
     * Describes one paginated list request; R is the page result type that is decoded, and listed
     * is applied to each decoded page.
     */
    public static final class ListSpec<R extends McpSchema.CacheableResult> {

        private final AsyncClientRequester requester;

        private final String method;

        private final Class<R> resultType;

        private final UnaryOperator<R> listed;

        /**
         * Null means no cursor, which asks for the first page.
         */
        private final @Nullable String cursor;

        private final CallSettings<Mono<?>> settings;

        private ListSpec(AsyncClientRequester requester, String method, Class<R> resultType,
                UnaryOperator<R> listed, @Nullable String cursor, CallSettings<Mono<?>> settings) {
            this.requester = requester;
            this.method = method;
            this.resultType = resultType;
            this.listed = listed;
            this.cursor = cursor;
            this.settings = settings;
        }

        /**
         * Changes only the cursor; passing null goes back to the first page.
         */
        public ListSpec<R> cursor(@Nullable String cursor) {
            return new ListSpec<>(requester, method, resultType, listed, cursor, settings);
        }

        /**
         * Each setting method goes through with(...), so only the settings change and the method,
         * type, mapper and cursor carry over.
         */
        public ListSpec<R> roundTimeout(Duration roundTimeout) {
            return with(settings.withRoundTimeout(roundTimeout));
        }

        public ListSpec<R> callTimeout(Duration callTimeout) {
            return with(settings.withCallTimeout(callTimeout));
        }

        public ListSpec<R> progress(Function<McpSchema.ProgressParams, Mono<Void>> listener) {
            return with(settings.withProgress(listener));
        }

        public ListSpec<R> meta(Map<String, ?> meta) {
            return with(settings.withMeta(meta));
        }

        /**
         * Sends exactly one page request carrying the cursor. Reaching later pages takes a new
         * spec built with cursor(...); this method does not follow pages.
         */
        public Mono<R> list() {
            return requester
                    .call(method, null, new McpSchema.PaginatedRequest(cursor, null), settings,
                            resultType)
                    .map(listed);
        }

        private ListSpec<R> with(CallSettings<Mono<?>> settings) {
            return new ListSpec<>(requester, method, resultType, listed, cursor, settings);
        }

    }

    /**
     * Lists every tool, either from the requester's kept result or by fetching pages through
     * listAllTools.
     */
    public static final class ListToolsSpec {

        private final AsyncClientRequester requester;

        /**
         * When true, list() ignores any kept result and always fetches. No method sets it back to
         * false; a fresh listTools() does.
         */
        private final boolean skipCache;

        private final CallSettings<Mono<?>> settings;

        private ListToolsSpec(AsyncClientRequester requester, boolean skipCache,
                CallSettings<Mono<?>> settings) {
            this.requester = requester;
            this.skipCache = skipCache;
            this.settings = settings;
        }

        public ListToolsSpec skipCache() {
            return new ListToolsSpec(requester, true, settings);
        }

        public ListToolsSpec roundTimeout(Duration roundTimeout) {
            return with(settings.withRoundTimeout(roundTimeout));
        }

        public ListToolsSpec callTimeout(Duration callTimeout) {
            return with(settings.withCallTimeout(callTimeout));
        }

        public ListToolsSpec progress(Function<McpSchema.ProgressParams, Mono<Void>> listener) {
            return with(settings.withProgress(listener));
        }

        public ListToolsSpec meta(Map<String, ?> meta) {
            return with(settings.withMeta(meta));
        }

        public Mono<McpSchema.ListToolsResult> list() {
            return Mono.defer(() -> {
                // Read inside defer, so the kept result is taken at subscription time; with
                // skipCache the lookup is skipped and kept is null.
                McpSchema.ListToolsResult kept = skipCache ? null : requester.keptTools();
                if (kept != null) {
                    return Mono.just(kept);
                }
                // Pages use the identity mapper rather than listedTools and carry this spec's
                // settings, so every page request gets the same timeouts, progress listener and
                // meta.
                ListSpec<McpSchema.ListToolsResult> pages = new ListSpec<>(requester, "tools/list",
                        McpSchema.ListToolsResult.class, UnaryOperator.identity(), null, settings);
                // listAllTools gets a function from a cursor to one page's Mono, so the requester
                // decides which cursors to request and how the pages are combined.
                return requester.listAllTools(cursor -> pages.cursor(cursor).list());
            });
        }

        private ListToolsSpec with(CallSettings<Mono<?>> settings) {
            return new ListToolsSpec(requester, skipCache, settings);
        }

    }

    public static final class ToolSpec {

        private final AsyncClientRequester requester;

        private final String name;

        /**
         * Set only by tool(McpSchema.Tool); null when the spec was created from a name alone.
         */
        private final McpSchema.@Nullable Tool definition;

        /**
         * Null means no arguments were set; arguments(...) stores an unmodifiable copy.
         */
        private final @Nullable Map<String, Object> arguments;

        private final @Nullable Map<String, Object> inputResponses;

        private final @Nullable String requestState;

        private final CallSettings<Mono<?>> settings;

        private ToolSpec(AsyncClientRequester requester, String name,
                McpSchema.@Nullable Tool definition, @Nullable Map<String, Object> arguments,
                @Nullable Map<String, Object> inputResponses, @Nullable String requestState,
                CallSettings<Mono<?>> settings) {
            this.requester = requester;
            this.name = name;
            this.definition = definition;
            this.arguments = arguments;
            this.inputResponses = inputResponses;
            this.requestState = requestState;
            this.settings = settings;
        }

        public ToolSpec arguments(@Nullable Map<String, Object> arguments) {
            return new ToolSpec(requester, name, definition, copy(arguments), inputResponses,
                    requestState, settings);
        }

        public ToolSpec inputResponses(@Nullable Map<String, Object> inputResponses) {
            return new ToolSpec(requester, name, definition, arguments, copy(inputResponses),
                    requestState, settings);
        }

        /**
         * Stored as given; no copy is needed because strings are immutable.
         */
        public ToolSpec requestState(@Nullable String requestState) {
            return new ToolSpec(requester, name, definition, arguments, inputResponses,
                    requestState, settings);
        }

        public ToolSpec roundTimeout(Duration roundTimeout) {
            return with(settings.withRoundTimeout(roundTimeout));
        }

        public ToolSpec callTimeout(Duration callTimeout) {
            return with(settings.withCallTimeout(callTimeout));
        }

        public ToolSpec progress(Function<McpSchema.ProgressParams, Mono<Void>> listener) {
            return with(settings.withProgress(listener));
        }

        public ToolSpec meta(Map<String, ?> meta) {
            return with(settings.withMeta(meta));
        }

        /**
         * The handler is checked and bound as a method reference before it is stored in the
         * settings.
         */
        public ToolSpec formElicitation(McpAsyncElicitationHandler<McpSchema.ElicitFormRequest> handler) {
            return with(settings.withFormElicitation(requireHandler(handler)::elicit));
        }

        public ToolSpec urlElicitation(McpAsyncElicitationHandler<McpSchema.ElicitUrlRequest> handler) {
            return with(settings.withUrlElicitation(requireHandler(handler)::elicit));
        }

        /**
         * call() emits the final CallToolResult; callOnce() emits the requester's result cast to
         * CallToolOutcome, and the Mono fails with ClassCastException if the emitted value is not
         * one.
         */
        public Mono<McpSchema.CallToolResult> call() {
            return requester.callTool(name, request(), settings, definition);
        }

        public Mono<McpSchema.CallToolOutcome> callOnce() {
            return requester.onceTool(name, request(), settings, definition)
                    .cast(McpSchema.CallToolOutcome.class);
        }

        /**
         * Rebuilt from the current fields on each call, so a spec reused after changes sends the
         * values of the spec it is called on; the last component is always null.
         */
        private McpSchema.CallToolRequest request() {
            return new McpSchema.CallToolRequest(name, arguments, inputResponses, requestState,
                    null);
        }

        private ToolSpec with(CallSettings<Mono<?>> settings) {
            return new ToolSpec(requester, name, definition, arguments, inputResponses,
                    requestState, settings);
        }

    }

    /**
     * Read request for one URI; unlike ToolSpec it has no arguments and no definition.
     */
    public static final class ResourceSpec {

        private final AsyncClientRequester requester;

        private final String uri;

        private final @Nullable Map<String, Object> inputResponses;

        private final @Nullable String requestState;

        private final CallSettings<Mono<?>> settings;

        private ResourceSpec(AsyncClientRequester requester, String uri,
                @Nullable Map<String, Object> inputResponses, @Nullable String requestState,
                CallSettings<Mono<?>> settings) {
            this.requester = requester;
            this.uri = uri;
            this.inputResponses = inputResponses;
            this.requestState = requestState;
            this.settings = settings;
        }

        public ResourceSpec inputResponses(@Nullable Map<String, Object> inputResponses) {
            return new ResourceSpec(requester, uri, copy(inputResponses), requestState, settings);
        }

        public ResourceSpec requestState(@Nullable String requestState) {
            return new ResourceSpec(requester, uri, inputResponses, requestState, settings);
        }

        public ResourceSpec roundTimeout(Duration roundTimeout) {
            return with(settings.withRoundTimeout(roundTimeout));
        }

        public ResourceSpec callTimeout(Duration callTimeout) {
            return with(settings.withCallTimeout(callTimeout));
        }

        public ResourceSpec progress(Function<McpSchema.ProgressParams, Mono<Void>> listener) {
            return with(settings.withProgress(listener));
        }

        public ResourceSpec meta(Map<String, ?> meta) {
            return with(settings.withMeta(meta));
        }

        public ResourceSpec formElicitation(McpAsyncElicitationHandler<McpSchema.ElicitFormRequest> handler) {
            return with(settings.withFormElicitation(requireHandler(handler)::elicit));
        }

        public ResourceSpec urlElicitation(McpAsyncElicitationHandler<McpSchema.ElicitUrlRequest> handler) {
            return with(settings.withUrlElicitation(requireHandler(handler)::elicit));
        }

        public Mono<McpSchema.ReadResourceResult> read() {
            // The URI goes both as the requester's target argument and inside the request body.
            return requester.call("resources/read", uri, request(), settings,
                    McpSchema.ReadResourceResult.class);
        }

        public Mono<McpSchema.ReadResourceOutcome> readOnce() {
            // Same request as read(), but through once; the emitted value is cast to
            // ReadResourceOutcome and the Mono fails with ClassCastException if it is not one.
            return requester
                    .once("resources/read", uri, request(), settings, McpSchema.ReadResourceResult.class)
                    .cast(McpSchema.ReadResourceOutcome.class);
        }

        private McpSchema.ReadResourceRequest request() {
            return new McpSchema.ReadResourceRequest(uri, inputResponses, requestState, null);
        }

        private ResourceSpec with(CallSettings<Mono<?>> settings) {
            return new ResourceSpec(requester, uri, inputResponses, requestState, settings);
        }

    }

    public static final class PromptSpec {

        private final AsyncClientRequester requester;

        private final String name;

        /**
         * Prompt arguments are string-valued, unlike tool arguments, which take any object.
         */
        private final @Nullable Map<String, String> arguments;

        private final @Nullable Map<String, Object> inputResponses;

        private final @Nullable String requestState;

        private final CallSettings<Mono<?>> settings;

        private PromptSpec(AsyncClientRequester requester, String name,
                @Nullable Map<String, String> arguments, @Nullable Map<String, Object> inputResponses,
                @Nullable String requestState, CallSettings<Mono<?>> settings) {
            this.requester = requester;
            this.name = name;
            this.arguments = arguments;
            this.inputResponses = inputResponses;
            this.requestState = requestState;
            this.settings = settings;
        }

        public PromptSpec arguments(@Nullable Map<String, String> arguments) {
            return new PromptSpec(requester, name, copy(arguments), inputResponses, requestState,
                    settings);
        }

        public PromptSpec inputResponses(@Nullable Map<String, Object> inputResponses) {
            return new PromptSpec(requester, name, arguments, copy(inputResponses), requestState,
                    settings);
        }

        public PromptSpec requestState(@Nullable String requestState) {
            return new PromptSpec(requester, name, arguments, inputResponses, requestState,
                    settings);
        }

        public PromptSpec roundTimeout(Duration roundTimeout) {
            return with(settings.withRoundTimeout(roundTimeout));
        }

        public PromptSpec callTimeout(Duration callTimeout) {
            return with(settings.withCallTimeout(callTimeout));
        }

        public PromptSpec progress(Function<McpSchema.ProgressParams, Mono<Void>> listener) {
            return with(settings.withProgress(listener));
        }

        public PromptSpec meta(Map<String, ?> meta) {
            return with(settings.withMeta(meta));
        }

        public PromptSpec formElicitation(McpAsyncElicitationHandler<McpSchema.ElicitFormRequest> handler) {
            return with(settings.withFormElicitation(requireHandler(handler)::elicit));
        }

        public PromptSpec urlElicitation(McpAsyncElicitationHandler<McpSchema.ElicitUrlRequest> handler) {
            return with(settings.withUrlElicitation(requireHandler(handler)::elicit));
        }

        public Mono<McpSchema.GetPromptResult> get() {
            return requester.call("prompts/get", name, request(), settings,
                    McpSchema.GetPromptResult.class);
        }

        public Mono<McpSchema.GetPromptOutcome> getOnce() {
            // Like get(), but through once, with the result cast to GetPromptOutcome.
            return requester.once("prompts/get", name, request(), settings, McpSchema.GetPromptResult.class)
                    .cast(McpSchema.GetPromptOutcome.class);
        }

        private McpSchema.GetPromptRequest request() {
            return new McpSchema.GetPromptRequest(name, arguments, inputResponses, requestState,
                    null);
        }

        private PromptSpec with(CallSettings<Mono<?>> settings) {
            return new PromptSpec(requester, name, arguments, inputResponses, requestState,
                    settings);
        }

    }

    public static final class CompletionSpec {

        private final AsyncClientRequester requester;

        private final McpSchema.CompleteReference ref;

        private final McpSchema.CompleteRequest.CompleteArgument argument;

        /**
         * Set by context(...); null leaves the request without a completion context.
         */
        private final @Nullable Map<String, String> context;

        private final CallSettings<Mono<?>> settings;

        private CompletionSpec(AsyncClientRequester requester, McpSchema.CompleteReference ref,
                McpSchema.CompleteRequest.CompleteArgument argument,
                @Nullable Map<String, String> context, CallSettings<Mono<?>> settings) {
            this.requester = requester;
            this.ref = ref;
            this.argument = argument;
            this.context = context;
            this.settings = settings;
        }

        /**
         * The parameter is named arguments but is stored as the completion context.
         */
        public CompletionSpec context(@Nullable Map<String, String> arguments) {
            return new CompletionSpec(requester, ref, argument, copy(arguments), settings);
        }

        public CompletionSpec roundTimeout(Duration roundTimeout) {
            return with(settings.withRoundTimeout(roundTimeout));
        }

        public CompletionSpec callTimeout(Duration callTimeout) {
            return with(settings.withCallTimeout(callTimeout));
        }

        public CompletionSpec progress(Function<McpSchema.ProgressParams, Mono<Void>> listener) {
            return with(settings.withProgress(listener));
        }

        public CompletionSpec meta(Map<String, ?> meta) {
            return with(settings.withMeta(meta));
        }

        public Mono<McpSchema.CompleteResult> complete() {
            // Only a non-null context is wrapped; an empty map still yields a CompleteContext. The
            // third request component is always null.
            McpSchema.CompleteRequest.CompleteContext completeContext = context == null
                    ? null
                    : new McpSchema.CompleteRequest.CompleteContext(context);
            return requester.call("completion/complete", null,
                    new McpSchema.CompleteRequest(ref, argument, null, completeContext),
                    settings, McpSchema.CompleteResult.class);
        }

        private CompletionSpec with(CallSettings<Mono<?>> settings) {
            return new CompletionSpec(requester, ref, argument, context, settings);
        }

    }

    public static final class ListenSpec {

        private final AsyncClientRequester requester;

        private final McpSchema.SubscriptionFilter filter;

        /**
         * Always holds the result of RequestMeta.applicationEntries or the empty map from
         * listen().
         */
        private final Map<String, Object> meta;

        private ListenSpec(AsyncClientRequester requester, McpSchema.SubscriptionFilter filter,
                Map<String, Object> meta) {
            this.requester = requester;
            this.filter = filter;
            this.meta = meta;
        }

        public ListenSpec toolsChanged() {
            return withFilter("toolsListChanged", true);
        }

        public ListenSpec promptsChanged() {
            return withFilter("promptsListChanged", true);
        }

        public ListenSpec resourcesChanged() {
            return withFilter("resourcesListChanged", true);
        }

        /**
         * Adds to any earlier subscriptions instead of replacing them: the LinkedHashSet drops
         * duplicates and keeps first-seen order, so existing [a] plus (b, a) gives [a, b]. With no
         * URIs the field is rewritten with the existing list.
         */
        public ListenSpec resourceUpdates(String... uris) {
            Assert.notNull(uris, "uris must not be null");
            Set<String> merged = new LinkedHashSet<>();
            merged.addAll(filter.resourceSubscriptionsOrEmpty());
            for (String uri : uris) {
                // A blank URI throws partway through the loop, but merged is local and no new spec
                // has been built yet, so nothing is applied.
                Assert.hasText(uri, "uri must not be empty");
                merged.add(uri);
            }
            return withFilter("resourceSubscriptions", List.copyOf(merged));
        }

        public ListenSpec meta(Map<String, ?> meta) {
            // Replaces the previous meta entirely rather than merging; the filter is kept.
            return new ListenSpec(requester, filter, RequestMeta.applicationEntries(meta));
        }

        public Flux<SubscriptionEvent> events() {
            // Passes the accumulated filter and meta to the requester, which produces the event
            // stream.
            return requester.listen(filter, meta);
        }

        public ListenSpec filter(String field, Object value) {
            // Checks both inputs here; toolsChanged, promptsChanged, resourcesChanged and
            // resourceUpdates call withFilter directly with their own fixed field names.
            Assert.hasText(field, "field must not be empty");
            Assert.notNull(value, "value must not be null");
            return withFilter(field, value);
        }

        private ListenSpec withFilter(String field, Object value) {
            return new ListenSpec(requester, filter.with(field, value), meta);
        }

    }

}
