package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;

import java.time.Duration;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Execution of client requests: builds the request, applies the call timeout, and
 * drives the multi-round-trip retry loop with the input handlers of the given
 * settings.
 */
final class AsyncClientRequester {

	private final ClientRequestFactory requests;

	private final CallSettings<Mono<?>> settings;

	private final SubscriptionStream subscriptions;

	AsyncClientRequester(ClientRequestFactory requests, CallSettings<Mono<?>> settings) {
		this.requests = requests;
		this.settings = settings;
		this.subscriptions = requests.subscriptions(settings.capabilities());
	}

	CallSettings<Mono<?>> settings() {
		return this.settings;
	}

	int maxListPages() {
		return this.requests.maxListPages();
	}

	/**
	 * Subscription events ({@code subscriptions/listen}) matching the filter. See
	 * {@link SubscriptionStream}.
	 * @param appMeta the per-call application metadata of the subscription request
	 */
	Flux<SubscriptionEvent> listen(McpSchema.SubscriptionFilter filter, Map<String, Object> appMeta) {
		return this.subscriptions.events(filter, appMeta);
	}

	<R extends McpSchema.Result> Mono<R> call(String method, @Nullable String targetName, Object params,
			CallSettings<Mono<?>> settings, Class<R> completeType) {

		// Each subscription to the returned Mono builds a fresh request through the supplier, so a
		// resubscribed call starts again from its first round.
		return run(() -> this.requests.request(method, targetName, params, settings, completeType), settings, method);
	}

	/**
	 * Unlike call, this goes through toolCall, which may send the rounds with tool parameter
	 * headers when the catalog mirrors them.
	 */
	Mono<McpSchema.CallToolResult> callTool(String name, Object params, CallSettings<Mono<?>> settings,
			McpSchema.@Nullable Tool tool) {

		return run(() -> this.requests.toolCall(name, params, settings, tool), settings, "tools/call");
	}

	/**
	 * Sends one round and returns its outcome as is; an input-required result reaches the caller
	 * instead of being answered.
	 */
	Mono<McpSchema.Result> once(String method, @Nullable String targetName, Object params,
			CallSettings<Mono<?>> settings, Class<? extends McpSchema.Result> completeType) {

		return runOnce(() -> this.requests.request(method, targetName, params, settings, completeType), settings,
				method);
	}

	Mono<McpSchema.Result> onceTool(String name, Object params, CallSettings<Mono<?>> settings,
			McpSchema.@Nullable Tool tool) {

		return runOnce(() -> this.requests.toolCall(name, params, settings, tool), settings,
				"tools/call");
	}

	/** Passes a listed {@code tools/list} page to the tool catalog. */
	McpSchema.ListToolsResult listedTools(McpSchema.ListToolsResult result) {
		return this.requests.listedTools(result);
	}

	/** The {@code tools/list} result kept by the tool catalog, else null. */
	McpSchema.@Nullable ListToolsResult keptTools() {
		return this.requests.keptTools();
	}

	/** Lists all tool pages through the tool catalog. */
	Mono<McpSchema.ListToolsResult> listAllTools(Function<String, Mono<McpSchema.ListToolsResult>> firstPage) {
		return this.requests.listAllTools(firstPage);
	}

	/**
	 * Runs a request to completion, answering input-required results for as long as the
	 * server keeps asking. The optional call timeout bounds the whole loop including the
	 * handler waits.
	 */
	private <R extends McpSchema.Result> Mono<R> run(
			Supplier<MultiRoundTripRequest<R>> requestSupplier, CallSettings<Mono<?>> settings, String method) {
		// Deferred so that the request, and its round counting, is created per subscription rather
		// than once when the Mono is assembled.
		Mono<R> call = Mono.defer(() -> {
			MultiRoundTripRequest<R> request = requestSupplier.get();
			// Each raw result is fed back into expand until nextRound completes empty; last() then
			// keeps the final round, so only the complete result is mapped.
			return request.sendFirst()
				.expand(raw -> nextRound(request, settings.handlers(), raw))
				.last()
				.map(request::finalResult);
		});
		// The timeout wraps the whole deferred loop, so backoff delays and handler waits count
		// against it, not just the sends.
		return withCallTimeout(call, settings, method);
	}

	/**
	 * Sends a single round and maps its outcome, without answering any input requests;
	 * the optional call timeout applies.
	 */
	private Mono<McpSchema.Result> runOnce(
			Supplier<MultiRoundTripRequest<? extends McpSchema.Result>> requestSupplier, CallSettings<Mono<?>> settings,
			String method) {

		Mono<McpSchema.Result> once = Mono.defer(() -> {
			MultiRoundTripRequest<? extends McpSchema.Result> request = requestSupplier.get();
			return request.sendFirst().map(request::outcome);
		});
		return withCallTimeout(once, settings, method);
	}

	/** Responds to the InputRequired result and sends the retry, or completes when done. */
	private static Mono<Object> nextRound(MultiRoundTripRequest<?> request, InputHandlers<Mono<?>> handlers,
			Object raw) {

		// A null here means the round finished the call; completing empty stops the expand loop.
		McpSchema.InputRequiredResult inputRequired = request.inputRequired(raw);
		if (inputRequired == null) {
			return Mono.empty();
		}
		// A state-only request carries no questions for the handlers, so the retry waits out the
		// request's backoff and sends no responses.
		Mono<InputHandlers.HandlerResponses> responses = MultiRoundTripRequest.isStateOnly(inputRequired)
				? Mono.delay(request.stateOnlyBackoff()).thenReturn(InputHandlers.HandlerResponses.NONE)
				: InputHandlers.respond(handlers, request.method(), inputRequired.inputRequests());
		// The retry is sent only after every handler has responded; a failing handler fails the
		// whole call.
		return responses.flatMap(r -> request.sendRetry(inputRequired, r));
	}

	/** Applies the optional call timeout of the settings to the given call. */
	private static <T> Mono<T> withCallTimeout(Mono<T> call, CallSettings<?> settings, String method) {
		Duration callTimeout = settings.callTimeout();
		if (callTimeout == null) {
			return call;
		}
		// The fallback is lazy so the exception, with the method name and limit, is built only
		// when the timeout fires.
		return call.timeout(callTimeout,
				Mono.error(() -> new McpTimeoutException(McpTimeoutException.Kind.CALL, callTimeout, method)));
	}

}
