package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.McpSchema;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * The multi round-trip mechanism of a request: it decides whether a JSON-RPC result is
 * an {@code input_required} retry, bounds the rounds, and builds the retry's params.
 */
final class MultiRoundTripRequest<R extends McpSchema.Result> {

	/**
	 * The methods that carry an {@code inputResponses} object and a {@code requestState}
	 * string, and that may return their result as {@code input_required}. On other
	 * methods an {@code input_required} result is rejected rather than retried.
	 */
	static final Set<String> METHODS = Set.of("tools/call", "resources/read", "prompts/get");

	/**
	 * The params key a retry carries the answers in.
	 */
	static final String INPUT_RESPONSES = "inputResponses";

	/**
	 * The params key a retry carries the server's {@code requestState} back in.
	 */
	static final String REQUEST_STATE = "requestState";

	/**
	 * The first state-only round waits 50 ms, then 100 ms and 200 ms; from the fourth on the wait
	 * stays at this 250 ms.
	 */
	private static final Duration MIN_BACKOFF = Duration.ofMillis(50);

	private static final Duration MAX_BACKOFF = Duration.ofMillis(250);

	/**
	 * Sends the round a retry carries, either timed ({@code roundTimeout}) or not
	 * ({@code null}).
	 */
	@FunctionalInterface
	interface RoundSender {

		/**
		 * A null roundTimeout means the round runs without a timeout.
		 */
		Mono<Object> send(Map<String, Object> params, @Nullable Duration roundTimeout);

	}

	private final String method;

	private final Map<String, Object> params;

	private final Duration roundTimeout;

	private final Class<R> completeType;

	private final McpJsonMapper jsonMapper;

	private final int maxInputRounds;

	private final RoundSender sender;

	/**
	 * Counts every input_required round, state-only or not, against maxInputRounds; it is never
	 * reset.
	 */
	private int inputRounds;

	/**
	 * Length of the current run of consecutive state-only rounds; any round that asks for input
	 * resets it to zero.
	 */
	private int stateOnlyRounds;

	/**
	 * Whether the next send goes untimed, because its answers include an accepted URL
	 * elicitation. Cleared once it's sent.
	 */
	private boolean untimedNextRound;

	MultiRoundTripRequest(String method, Map<String, Object> params, Duration roundTimeout, Class<R> completeType,
			McpJsonMapper jsonMapper, int maxInputRounds, RoundSender sender) {
		this.method = method;
		this.params = params;
		this.roundTimeout = roundTimeout;
		this.completeType = completeType;
		this.jsonMapper = jsonMapper;
		this.maxInputRounds = maxInputRounds;
		this.sender = sender;
	}

	String method() {
		return this.method;
	}

	/** Sends the first round, which carries the call's own args. */
	Mono<Object> sendFirst() {
		return send(this.params);
	}

	/**
	 * Sends a retry that re-issues the call's args plus the answers the handlers produced
	 * and the server's {@code requestState}, untimed when the answers include an
	 * accepted URL elicitation.
	 */
	Mono<Object> sendRetry(McpSchema.InputRequiredResult inputRequired, InputHandlers.HandlerResponses responses) {
		// Set before send reads and clears it, so only this retry goes untimed and the round after
		// it is timed again.
		this.untimedNextRound = responses.acceptedUrlElicitation();
		return send(retryParams(this.params, inputRequired, responses.responses()));
	}

	/** Sends the params of the next round — timed, or untimed when one was flagged. */
	private Mono<Object> send(Map<String, Object> params) {
		// Read and cleared in one step, so a flag from sendRetry never outlives the single round
		// it was set for.
		Duration roundTimeout = this.untimedNextRound ? null : this.roundTimeout;
		this.untimedNextRound = false;
		return this.sender.send(params, roundTimeout);
	}

	/**
	 * Reads a round's result:
	 * <ul>
	 * <li>a complete result (no {@code resultType}, or {@code "complete"}): {@code null},
	 * for the caller to take as the outcome</li>
	 * <li>an {@code input_required} result on a method that accepts the type: counted and
	 * bounded, its {@linkplain #isStateOnly(McpSchema.InputRequiredResult) state-only}
	 * streak tracked, then returned, for the caller to retry</li>
	 * </ul>
	 * @throws McpInputRoundsExceededException when the input rounds exceed the cap
	 * @throws McpInvalidResultException when the result is no object, doesn't bind, or
	 * carries any other {@code resultType}
	 */
	McpSchema.@Nullable InputRequiredResult inputRequired(Object raw) {
		String resultType = ResultDecoding.resultType(this.method, raw);
		if (resultType == null || "complete".equals(resultType)) {
			return null;
		}
		// An input_required on a method outside METHODS is rejected here instead of being retried,
		// because such methods take no retry params.
		if (!"input_required".equals(resultType) || !METHODS.contains(this.method)) {
			throw ResultDecoding.unaccepted(this.method, resultType);
		}
		McpSchema.InputRequiredResult inputRequired = ResultDecoding.bind(this.jsonMapper, this.method, resultType,
				raw, McpSchema.InputRequiredResult.class);
		// Counted before the streak update: with maxInputRounds 3, the fourth input_required
		// throws, so at most three retries are sent.
		if (++this.inputRounds > this.maxInputRounds) {
			throw new McpInputRoundsExceededException(this.method, this.maxInputRounds);
		}
		// Only an unbroken run of state-only rounds grows the backoff; one round with input
		// requests starts it over.
		this.stateOnlyRounds = isStateOnly(inputRequired) ? this.stateOnlyRounds + 1 : 0;
		return inputRequired;
	}

	/**
	 * Whether an {@code input_required} asks for no input; an absent {@code
	 * inputRequests} reads as none.
	 */
	static boolean isStateOnly(McpSchema.InputRequiredResult inputRequired) {
		return inputRequired.inputRequests() == null || inputRequired.inputRequests().isEmpty();
	}

	/**
	 * The backoff owed by the state-only round just counted: exponential in the streak,
	 * from {@code MIN_BACKOFF} and capped at {@code MAX_BACKOFF}.
	 */
	Duration stateOnlyBackoff() {
		return backoff(this.stateOnlyRounds);
	}

	/**
	 * Binds the complete {@code raw} result to the method's result type.
	 * @throws McpInvalidResultException when the result is not a valid result of the
	 * method, or carries a {@code resultType} other than {@code complete} or absent
	 */
	R finalResult(Object raw) {
		return ResultDecoding.bindComplete(this.jsonMapper, this.method, raw, this.completeType);
	}

	/**
	 * The outcome of a round that can hold every round type: binds an {@code
	 * input_required} result on a method that accepts it, and reads the rest as {@link
	 * #finalResult(Object) complete ones}.
	 */
	McpSchema.Result outcome(Object raw) {
		String resultType = ResultDecoding.resultType(this.method, raw);
		// Unlike inputRequired, this neither counts rounds nor enforces the cap; an unknown
		// resultType falls through to finalResult and is rejected there.
		if ("input_required".equals(resultType) && METHODS.contains(this.method)) {
			return ResultDecoding.bind(this.jsonMapper, this.method, resultType, raw,
					McpSchema.InputRequiredResult.class);
		}
		return finalResult(raw);
	}

	/**
	 * The params of a retry: the call's own args re-issued plus the answers and the
	 * state. An empty {@code responses} map drops the key — a state-only retry sends no
	 * answers.
	 */
	static Map<String, Object> retryParams(Map<String, Object> original, McpSchema.InputRequiredResult inputRequired,
			Map<String, Object> responses) {
		// Copies the original, so the call's own args stay untouched and every retry starts from
		// them.
		Map<String, Object> params = new LinkedHashMap<>(original);
		if (responses.isEmpty()) {
			// Removed, not just left out, in case the original params already carry the key.
			params.remove(INPUT_RESPONSES);
		}
		else {
			// An immutable copy of the answers as sent
			params.put(INPUT_RESPONSES, Map.copyOf(responses));
		}
		if (inputRequired.requestState() == null) {
			// A missing state clears any state the original params carried rather than sending a
			// stale one.
			params.remove(REQUEST_STATE);
		}
		else {
			params.put(REQUEST_STATE, inputRequired.requestState());
		}
		return Collections.unmodifiableMap(params);
	}

	/**
	 * Exponential backoff for the state-only round just counted, from {@code
	 * MIN_BACKOFF} and capped at {@code MAX_BACKOFF}.
	 */
	static Duration backoff(int n) {
		// The shift is clamped at 10 to keep the long from overflowing on a long streak; n 1 gives
		// 50 ms, n 3 gives 200 ms, n 4 gives 400 ms and is cut to 250 ms. Callers pass n of at
		// least 1.
		Duration backoff = MIN_BACKOFF.multipliedBy(1L << Math.min(n - 1, 10));
		return backoff.compareTo(MAX_BACKOFF) > 0 ? MAX_BACKOFF : backoff;
	}

}
