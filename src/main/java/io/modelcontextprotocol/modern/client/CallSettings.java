package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.time.Duration;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Call settings of a client; every {@code with...} method returns a copy with one part
 * replaced.
 *
 * @param roundTimeout the timeout of each send-and-receive round trip
 * @param callTimeout the timeout of the whole call, across all of its rounds including
 * the handler waits, or {@code null} when not applied
 * @param progress invoked per progress notification, or {@code null} when not applied
 * @param meta the application {@code _meta} entries sent with the request
 * @param handlers the handlers resolving the input requests of a round
 */
record CallSettings<A>(Duration roundTimeout, @Nullable Duration callTimeout,
		@Nullable Function<McpSchema.ProgressParams, Mono<Void>> progress, Map<String, Object> meta,
		InputHandlers<A> handlers) {

	McpSchema.ClientCapabilities capabilities() {
		return this.handlers.capabilities();
	}

	CallSettings<A> withRoundTimeout(Duration roundTimeout) {
		// Zero and negative durations are rejected here, so settings built through these methods
		// never carry a non-positive timeout.
		requirePositive(roundTimeout, "roundTimeout");
		return new CallSettings<>(roundTimeout, this.callTimeout, this.progress, this.meta, this.handlers);
	}

	CallSettings<A> withCallTimeout(Duration callTimeout) {
		requirePositive(callTimeout, "callTimeout");
		return new CallSettings<>(this.roundTimeout, callTimeout, this.progress, this.meta, this.handlers);
	}

	CallSettings<A> withProgress(Function<McpSchema.ProgressParams, Mono<Void>> progress) {
		Assert.notNull(progress, "progress must not be null");
		return new CallSettings<>(this.roundTimeout, this.callTimeout, progress, this.meta, this.handlers);
	}

	/** Replaces the application metadata entries with the application entries of {@code meta}. */
	CallSettings<A> withMeta(Map<String, ?> meta) {
		// Only the application entries of the given map are kept; the whole previous meta is
		// replaced, not merged.
		return new CallSettings<>(this.roundTimeout, this.callTimeout, this.progress,
				RequestMeta.applicationEntries(meta), this.handlers);
	}

	/**
	 * Adding a handler also changes capabilities(), so the advertised client capabilities follow
	 * the registered handlers.
	 */
	CallSettings<A> withFormElicitation(Function<McpSchema.ElicitFormRequest, ? extends A> handler) {
		return withHandlers(this.handlers.withFormElicitation(handler));
	}

	CallSettings<A> withUrlElicitation(Function<McpSchema.ElicitUrlRequest, ? extends A> handler) {
		return withHandlers(this.handlers.withUrlElicitation(handler));
	}

	private CallSettings<A> withHandlers(InputHandlers<A> handlers) {
		return new CallSettings<>(this.roundTimeout, this.callTimeout, this.progress, this.meta, handlers);
	}

	/**
	 * Fails on null as well as on zero or negative, and returns the duration so it can be checked
	 * inline.
	 */
	static Duration requirePositive(Duration duration, String name) {
		Assert.notNull(duration, name + " must not be null");
		Assert.isTrue(!duration.isNegative() && !duration.isZero(), name + " must be positive");
		return duration;
	}

}
