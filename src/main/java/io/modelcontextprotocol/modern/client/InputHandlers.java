package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * The client handlers for resolving the input requests of the server: form
 * elicitations and URL elicitations. Input requests without a matching handler
 * are refused.
 *
 * @param <A> the result type of the handlers: {@link Mono} for the asynchronous space
 */
final class InputHandlers<A> {

	/**
	 * One shared instance with no handlers; the unchecked cast in none() is harmless because it
	 * holds no handler of any type.
	 */
	private static final InputHandlers<?> NONE = new InputHandlers<>(null, null);

	private final @Nullable Function<McpSchema.ElicitFormRequest, ? extends A> formElicitation;

	private final @Nullable Function<McpSchema.ElicitUrlRequest, ? extends A> urlElicitation;

	private InputHandlers(@Nullable Function<McpSchema.ElicitFormRequest, ? extends A> formElicitation,
			@Nullable Function<McpSchema.ElicitUrlRequest, ? extends A> urlElicitation) {
		this.formElicitation = formElicitation;
		this.urlElicitation = urlElicitation;
	}

	/** A handler set providing no handlers: every input request is unhandled. */
	@SuppressWarnings("unchecked")
	static <A> InputHandlers<A> none() {
		return (InputHandlers<A>) NONE;
	}

	/** A copy with the given form elicitation handler. */
	InputHandlers<A> withFormElicitation(Function<McpSchema.ElicitFormRequest, ? extends A> handler) {
		Assert.notNull(handler, "handler must not be null");
		return new InputHandlers<>(handler, this.urlElicitation);
	}

	/** A copy with the given URL elicitation handler. */
	InputHandlers<A> withUrlElicitation(Function<McpSchema.ElicitUrlRequest, ? extends A> handler) {
		Assert.notNull(handler, "handler must not be null");
		return new InputHandlers<>(this.formElicitation, handler);
	}

	/** The client capabilities exactly describing the registered handlers. */
	McpSchema.ClientCapabilities capabilities() {
		// With no handlers the shared NONE capabilities are returned, so no elicitation capability
		// is advertised at all.
		if (this.formElicitation == null && this.urlElicitation == null) {
			return McpSchema.ClientCapabilities.NONE;
		}
		return McpSchema.ClientCapabilities.builder()
			.elicitation(new McpSchema.ClientCapabilities.Elicitation(
					this.formElicitation != null ? new McpSchema.ClientCapabilities.Elicitation.Form() : null,
					this.urlElicitation != null ? new McpSchema.ClientCapabilities.Elicitation.Url() : null))
			.build();
	}

	/**
	 * Selects the handler of every input request and produces its invocation; fails
	 * when a request is null or has no matching handler.
	 */
	List<PendingInputRequest<A>> prepare(String method, Map<String, McpSchema.InputRequest> requests) {
		List<PendingInputRequest<A>> pending = new ArrayList<>(requests.size());
		// The handlers are only selected here, not run, so a missing handler fails before any
		// handler has started.
		requests.forEach((key, request) -> pending.add(prepare(method, key, request)));
		return pending;
	}

	private PendingInputRequest<A> prepare(String method, String key, McpSchema.@Nullable InputRequest request) {
		if (request == null) {
			// A null entry in the server's map counts as an invalid input_required result, not as
			// a missing handler.
			throw new McpInvalidResultException(method, "input_required",
					"The input request '" + key + "' of " + method + " is null");
		}
		// A form request with no form handler falls through to the next check and ends in
		// McpInputHandlerMissingException.
		if (request instanceof McpSchema.ElicitInputRequest elicit
				&& elicit.params() instanceof McpSchema.ElicitFormRequest form && this.formElicitation != null) {
			Function<McpSchema.ElicitFormRequest, ? extends A> handler = this.formElicitation;
			// The supplier defers the handler call so that respond decides when, and on which
			// subscription, it runs.
			return new PendingInputRequest<>(key, request, false, () -> handler.apply(form));
		}
		if (request instanceof McpSchema.ElicitInputRequest elicit
				&& elicit.params() instanceof McpSchema.ElicitUrlRequest url && this.urlElicitation != null) {
			Function<McpSchema.ElicitUrlRequest, ? extends A> handler = this.urlElicitation;
			return new PendingInputRequest<>(key, request, true, () -> handler.apply(url));
		}
		throw new McpInputHandlerMissingException(key, request);
	}

	/**
	 * Runs the handlers of the given input requests concurrently and, once all have
	 * responded, produces the responses along with whether a URL elicitation was
	 * accepted. A handler completing empty fails with {@link #noResponse}.
	 */
	static Mono<HandlerResponses> respond(InputHandlers<Mono<?>> handlers, String method,
			Map<String, McpSchema.InputRequest> requests) {

		return Mono.defer(() -> {
			// prepare runs inside defer, so a missing handler or null request becomes an error
			// signal of the Mono rather than being thrown to the caller.
			List<PendingInputRequest<Mono<?>>> pending = handlers.prepare(method, requests);
			return Flux.fromIterable(pending)
				.flatMap(p -> Mono.defer(p.handler())
					.switchIfEmpty(Mono.error(() -> noResponse(p)))
					.map(response -> Map.entry(p.key(), response)))
				.collectMap(Map.Entry::getKey, Map.Entry::getValue, LinkedHashMap::new)
				.map(responses -> responses(pending, responses));
		});
	}

	/** The failure of a handler that completed without a response. */
	static IllegalStateException noResponse(PendingInputRequest<?> pending) {
		return new IllegalStateException("The " + pending.request().method() + " handler completed without a result for '"
				+ pending.key() + "'");
	}

	static HandlerResponses responses(List<? extends PendingInputRequest<?>> pending,
			Map<String, Object> responses) {

		boolean acceptedUrlElicitation = false;
		for (PendingInputRequest<?> p : pending) {
			// Only URL elicitations count, and only with an ElicitResult whose action is ACCEPT; a
			// decline or cancel leaves the flag false.
			if (p.url() && responses.get(p.key()) instanceof McpSchema.ElicitResult result
					&& result.action() == McpSchema.ElicitResult.Action.ACCEPT) {
				acceptedUrlElicitation = true;
			}
		}
		// The copy is immutable and no longer keeps insertion order.
		return new HandlerResponses(Map.copyOf(responses), acceptedUrlElicitation);
	}

	/**
	 * @param acceptedUrlElicitation whether any URL elicitation was answered with
	 * {@code ACCEPT}
	 */
	record HandlerResponses(Map<String, Object> responses, boolean acceptedUrlElicitation) {

		static final HandlerResponses NONE = new HandlerResponses(Map.of(), false);

	}

	/**
	 * @param url whether the request is a URL elicitation
	 * @param handler invokes the handler selected for the request
	 */
	record PendingInputRequest<A>(String key, McpSchema.InputRequest request, boolean url,
			Supplier<? extends A> handler) {
	}

}
