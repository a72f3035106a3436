package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * The blocking call path of the client: {@link #run} / {@link #runOnce} await the
 * multi-round-trip requests on the calling thread, and the helpers build the blocking
 * progress listener and wrap a {@link SubscriptionStream#events event stream} into a
 * callback subscription.
 */
final class SyncClientRequester {

	private static final Logger logger = LoggerFactory.getLogger(SyncClientRequester.class);

	private final ClientRequestFactory requests;

	private final CallSettings<Object> settings;

	private final Supplier<McpTransportContext> transportContextProvider;

	private final SubscriptionStream subscriptions;

	SyncClientRequester(ClientRequestFactory requests, CallSettings<Object> settings,
			Supplier<McpTransportContext> transportContextProvider) {
		this.requests = requests;
		this.settings = settings;
		this.transportContextProvider = transportContextProvider;
		// The subscription stream is built once, from the capabilities of the settings this
		// requester was created with, not from per-call settings.
		this.subscriptions = requests.subscriptions(settings.capabilities());
	}

	CallSettings<Object> settings() {
		return this.settings;
	}

	int maxListPages() {
		return this.requests.maxListPages();
	}

	<R extends McpSchema.Result> R call(String method, @Nullable String toolName, Object params,
			CallSettings<Object> settings, Class<R> completeType) {
		return run(this.requests.request(method, toolName, params, settings, completeType), settings);
	}

	McpSchema.CallToolResult callTool(String name, Object arguments, CallSettings<Object> settings,
			McpSchema.@Nullable Tool tool) {
		return run(this.requests.toolCall(name, arguments, settings, tool), settings);
	}

	McpSchema.Result once(String method, @Nullable String toolName, Object params, CallSettings<Object> settings,
			Class<? extends McpSchema.Result> completeType) {
		return runOnce(this.requests.request(method, toolName, params, settings, completeType), settings);
	}

	McpSchema.Result onceTool(String name, Object arguments, CallSettings<Object> settings,
			McpSchema.@Nullable Tool tool) {
		return runOnce(this.requests.toolCall(name, arguments, settings, tool), settings);
	}

	McpSchema.ListToolsResult listedTools(McpSchema.ListToolsResult page) {
		return this.requests.listedTools(page);
	}

	McpSchema.@Nullable ListToolsResult keptTools() {
		return this.requests.keptTools();
	}

	Mono<McpSchema.ListToolsResult> listAllTools(Function<String, Mono<McpSchema.ListToolsResult>> lister) {
		return this.requests.listAllTools(lister);
	}

	static Function<McpSchema.ProgressParams, Mono<Void>> onBlockingThread(
			Consumer<McpSchema.ProgressParams> listener) {
		Assert.notNull(listener, "listener must not be null");
		// The listener is a blocking consumer, so it runs on a bounded-elastic thread rather than
		// on the thread that delivers the progress notification.
		return progress -> Mono.<Void>fromRunnable(() -> listener.accept(progress))
			.subscribeOn(Schedulers.boundedElastic());
	}

	/**
	 * Runs one multi-round-trip request on the calling thread: each input-required
	 * result is answered by the handlers (or, when it carries state only, retried after
	 * the backoff) until the final result arrives, all within one call deadline.
	 */
	private <R extends McpSchema.Result> R run(MultiRoundTripRequest<R> request, CallSettings<Object> settings) {
		McpTransportContext context = transportContext();
		String method = request.method();
		// One deadline covers every round, backoff and handler run of the call, so a long loop
		// can't reset the timeout.
		CallTimeoutDeadline deadline = new CallTimeoutDeadline(method, settings.callTimeout());
		Object raw = await(request.sendFirst(), context, deadline);
		McpSchema.InputRequiredResult inputRequired = request.inputRequired(raw);
		// A null here means the result is final; anything else asks for another round carrying the
		// responses.
		while (inputRequired != null) {
			InputHandlers.HandlerResponses responses;
			if (MultiRoundTripRequest.isStateOnly(inputRequired)) {
				// A state-only result has nothing for the handlers to answer, so the retry goes
				// out empty after the backoff, which is clamped to the deadline.
				sleep(request.stateOnlyBackoff(), deadline);
				responses = InputHandlers.HandlerResponses.NONE;
			}
			else {
				responses = respond(settings.handlers(), method, inputRequired.inputRequests(), deadline);
			}
			raw = await(request.sendRetry(inputRequired, responses), context, deadline);
			inputRequired = request.inputRequired(raw);
		}
		return request.finalResult(raw);
	}

	/**
	 * A single round trip without the input-required loop, under the call deadline and
	 * decoded by the request's outcome.
	 */
	private McpSchema.Result runOnce(MultiRoundTripRequest<? extends McpSchema.Result> request,
			CallSettings<Object> settings) {
		McpTransportContext context = transportContext();
		CallTimeoutDeadline deadline = new CallTimeoutDeadline(request.method(), settings.callTimeout());
		// Here an input-required result isn't looped on; the request's outcome decodes whatever
		// the first round returns.
		return request.outcome(await(request.sendFirst(), context, deadline));
	}

	/**
	 * Wraps the event stream into a callback subscription whose listener callbacks run
	 * on a bounded-elastic thread, with the requesting thread's transport context
	 * written into the stream. Disposing the returned handle cancels the stream.
	 */
	Disposable listen(McpSchema.SubscriptionFilter filter, Map<String, Object> requestMeta,
			McpSyncSubscriptionListener listener) {
		McpTransportContext context = transportContext();
		// The context is taken on the subscribing thread, because the stream's later callbacks run
		// on other threads where the provider may give something else.
		return this.subscriptions.events(filter, requestMeta)
			.contextWrite(ctx -> ctx.put("MCP_TRANSPORT_CONTEXT", context))
			.publishOn(Schedulers.boundedElastic())
			.subscribe(listener::onEvent, error -> ended(() -> listener.onError(error)),
					() -> ended(listener::onComplete));
	}

	/**
	 * Runs a listener's end callback, logging a failure it throws instead of
	 * propagating it.
	 */
	private static void ended(Runnable callback) {
		try {
			callback.run();
		}
		catch (RuntimeException ex) {
			logger.warn("The end callback of a listen stream failed", ex);
		}
	}

	private McpTransportContext transportContext() {
		McpTransportContext context = this.transportContextProvider.get();
		// A null context would be written into the Reactor context, which rejects null values, so
		// it fails here with a clear message instead.
		Assert.notNull(context, "transportContextProvider must not return null");
		return context;
	}

	/**
	 * Blocks on an exchange with the transport context written into it, bounded by what
	 * is left of the call deadline: an elapsed deadline surfaces as
	 * {@link McpTimeoutException}, an interrupted wait as {@link CancellationException}
	 * naming the method.
	 */
	private static <T> T await(Mono<T> exchange, McpTransportContext context, CallTimeoutDeadline deadline) {
		Mono<T> inContext = exchange.contextWrite(ctx -> ctx.put("MCP_TRANSPORT_CONTEXT", context));
		try {
			// remaining() throws McpTimeoutException itself when the deadline has already passed,
			// before anything is blocked on.
			return deadline.isUnbounded() ? inContext.block() : inContext.block(deadline.remaining());
		}
		catch (IllegalStateException ex) {
			// block(Duration) signals an elapsed bound as an IllegalStateException caused
			// by a TimeoutException
			if (!deadline.isUnbounded() && ex.getCause() instanceof TimeoutException) {
				throw deadline.expired();
			}
			throw ex;
		}
		catch (RuntimeException ex) {
			// block() wraps an interrupt in a RuntimeException, so the cause is unwrapped to
			// recognize it.
			if (Exceptions.unwrap(ex) instanceof InterruptedException interrupted) {
				throw cancelled(deadline.method(), interrupted);
			}
			throw ex;
		}
	}

	private static void sleep(Duration duration, CallTimeoutDeadline deadline) {
		long nanos = duration.toNanos();
		if (!deadline.isUnbounded()) {
			// never sleep past the deadline
			nanos = Math.min(nanos, deadline.remaining().toNanos());
		}
		try {
			// A zero or negative duration returns at once, so a clamped sleep with no time left
			// doesn't wait.
			TimeUnit.NANOSECONDS.sleep(nanos);
		}
		catch (InterruptedException ex) {
			// The interrupt flag is restored before the cancellation is thrown, so callers further
			// up still see the interruption.
			Thread.currentThread().interrupt();
			throw cancelled(deadline.method(), ex);
		}
		// After a sleep cut short by the deadline, this turns the elapsed deadline into
		// McpTimeoutException rather than sending another round.
		deadline.check();
	}

	private static InputHandlers.HandlerResponses respond(InputHandlers<Object> handlers, String method,
			Map<String, McpSchema.InputRequest> requests, CallTimeoutDeadline deadline) {
		List<InputHandlers.PendingInputRequest<Object>> pending = handlers.prepare(method, requests);
		// A LinkedHashMap keeps the responses in the order of the pending requests.
		Map<String, Object> responses = new LinkedHashMap<>();
		for (InputHandlers.PendingInputRequest<Object> p : pending) {
			// Handlers run one after another on the calling thread; the deadline is checked only
			// after each returns, so one slow handler can overrun it.
			Object response = p.handler().get();
			deadline.check();
			if (response == null) {
				throw InputHandlers.noResponse(p);
			}
			responses.put(p.key(), response);
		}
		return InputHandlers.responses(pending, responses);
	}

	private static CancellationException cancelled(String method, InterruptedException interrupted) {
		CancellationException cancelled = new CancellationException(
				method + " was cancelled: the calling thread was interrupted");
		cancelled.initCause(interrupted);
		return cancelled;
	}

	/**
	 * One whole-call {@link CallSettings#callTimeout()} deadline clamping every wait of
	 * a call, started when the call starts and not extended while the handlers run.
	 */
	private static final class CallTimeoutDeadline {

		private final String method;

		private final @Nullable Duration callTimeout;

		private final long expiresAtNanos;

		CallTimeoutDeadline(String method, @Nullable Duration callTimeout) {
			this.method = method;
			this.callTimeout = callTimeout;
			// 0 is a placeholder for an unbounded deadline; isUnbounded() is checked first, so it
			// is never compared against the clock.
			this.expiresAtNanos = callTimeout == null ? 0L : Deadlines.after(callTimeout);
		}

		String method() {
			return this.method;
		}

		boolean isUnbounded() {
			return this.callTimeout == null;
		}

		/** Throws {@link McpTimeoutException} when the deadline has passed. */
		Duration remaining() {
			// The nanoTime difference stays correct across wraparound. For example, with 5 s set
			// and 2 s gone, 3 s remains.
			long remaining = this.expiresAtNanos - System.nanoTime();
			if (remaining <= 0L) {
				throw expired();
			}
			return Duration.ofNanos(remaining);
		}

		void check() {
			if (!isUnbounded()) {
				remaining();
			}
		}

		McpTimeoutException expired() {
			return new McpTimeoutException(McpTimeoutException.Kind.CALL, this.callTimeout, this.method);
		}

	}

}
