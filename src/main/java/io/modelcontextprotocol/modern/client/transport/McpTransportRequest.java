package io.modelcontextprotocol.modern.client.transport;

import io.modelcontextprotocol.modern.JsonRpc;
import io.modelcontextprotocol.modern.client.McpTimeoutException;
import io.modelcontextprotocol.util.Assert;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Everything a transport needs to deliver one request, bundled once: the JSON-RPC
 * message itself plus the target {@code name} for {@code tools/call},
 * {@code prompts/get}, and {@code resources/read}, the {@code paramHeaders} of a
 * {@code tools/call}, and the {@code roundTimeout} guarding this round-trip.
 * {@link StdioMcpClientTransport} reads only the message and the timeout. The metadata
 * is validated per method at construction.
 *
 * @see McpClientTransport
 */
public final class McpTransportRequest {

	private static final Set<String> NAMED_METHODS = Set.of("tools/call", "prompts/get", "resources/read");

	private final JsonRpc.JSONRPCRequest message;

	private final String protocolVersion;

	private final @Nullable String name;

	private final Map<String, String> paramHeaders;

	private final @Nullable Duration roundTimeout;

	private McpTransportRequest(Builder builder) {
		Assert.notNull(builder.message, "message must not be null");
		Assert.hasText(builder.protocolVersion, "protocolVersion must not be empty");
		// Only these three methods carry a target; any other method may have a name or not, and
		// none is required.
		if (NAMED_METHODS.contains(builder.message.method())) {
			Assert.notNull(builder.name, "name must not be null for " + builder.message.method());
		}
		// Param headers are rejected rather than dropped, so a misplaced map fails at build time
		// instead of being silently ignored.
		Assert.isTrue(builder.paramHeaders.isEmpty() || "tools/call".equals(builder.message.method()),
				"paramHeaders are only allowed on tools/call");
		// Null means no round timeout; a zero or negative duration is refused because it would
		// fail every attempt at once.
		if (builder.roundTimeout != null) {
			Assert.isTrue(!builder.roundTimeout.isNegative() && !builder.roundTimeout.isZero(),
					"roundTimeout must be positive");
		}
		this.message = builder.message;
		this.protocolVersion = builder.protocolVersion;
		this.name = builder.name;
		// The builder already holds an immutable copy or Map.of(), so the map is stored without
		// copying again.
		this.paramHeaders = builder.paramHeaders;
		this.roundTimeout = builder.roundTimeout;
	}

	/**
	 * Starts a request for the given message, negotiated at the given protocol version.
	 */
	public static Builder builder(JsonRpc.JSONRPCRequest message, String protocolVersion) {
		return new Builder(message, protocolVersion);
	}

	/**
	 * The JSON-RPC message to deliver.
	 */
	public JsonRpc.JSONRPCRequest message() {
		return this.message;
	}

	/**
	 * The protocol version the request is negotiated at.
	 */
	public String protocolVersion() {
		return this.protocolVersion;
	}

	/**
	 * The target of a named method: the tool, prompt, or resource, or null for methods
	 * without one.
	 */
	public @Nullable String name() {
		return this.name;
	}

	/**
	 * The {@code Mcp-Param-*} values of a request, empty unless set on a
	 * {@code tools/call}.
	 */
	public Map<String, String> paramHeaders() {
		return this.paramHeaders;
	}

	/**
	 * The timeout guarding this round-trip, or null when none is set.
	 */
	public @Nullable Duration roundTimeout() {
		return this.roundTimeout;
	}

	/**
	 * The JSON-RPC method of the request.
	 */
	public String method() {
		return this.message.method();
	}

	/**
	 * Guards an attempt with the round's timeout, failing it with a
	 * {@link McpTimeoutException} once the timeout elapses; without a timeout the attempt
	 * is returned as is.
	 */
	public <T> Flux<T> withRoundTimeout(Flux<T> attempt) {
		Duration timeout = this.roundTimeout;
		if (timeout == null) {
			return attempt;
		}
		// Deferred so that each subscription, including a retry, starts its own deadline instead
		// of sharing one already running.
		return Flux.defer(() -> {
			// One cached timer per subscription: the first element and every later one
			// wait for the same deadline, so it bounds the whole round.
			Mono<Long> deadline = Mono.delay(timeout).cache();
			// The same deadline serves as the first-element timeout and every per-element timeout,
			// so a stream that keeps emitting still fails once the whole round exceeds the
			// timeout.
			return attempt.timeout(deadline, message -> deadline,
					Flux.error(() -> new McpTimeoutException(McpTimeoutException.Kind.ROUND, timeout, method())));
		});
	}

	@Override
	public String toString() {
		return "McpTransportRequest[" + method() + (this.name != null ? " " + this.name : "") + ", "
				+ this.protocolVersion + "]";
	}

	/**
	 * The builder produced by {@link #builder}.
	 */
	public static final class Builder {

		private final JsonRpc.JSONRPCRequest message;

		private final String protocolVersion;

		private @Nullable String name;

		private Map<String, String> paramHeaders = Map.of();

		private @Nullable Duration roundTimeout;

		private Builder(JsonRpc.JSONRPCRequest message, String protocolVersion) {
			this.message = message;
			this.protocolVersion = protocolVersion;
		}

		/**
		 * The target of a named method: the tool, prompt, or resource.
		 */
		public Builder name(@Nullable String name) {
			this.name = name;
			return this;
		}

		/**
		 * The {@code Mcp-Param-*} values of the request; null means none. Only allowed on
		 * {@code tools/call}.
		 */
		public Builder paramHeaders(@Nullable Map<String, String> paramHeaders) {
			// Copied so later changes to the caller's map can't alter a built request; Map.copyOf
			// also rejects null keys and values.
			this.paramHeaders = paramHeaders == null ? Map.of() : Map.copyOf(paramHeaders);
			return this;
		}

		/**
		 * The timeout guarding this round-trip; must be positive when set.
		 */
		public Builder roundTimeout(@Nullable Duration roundTimeout) {
			this.roundTimeout = roundTimeout;
			return this;
		}

		/**
		 * Builds the request, verifying that a named method has its name, that param
		 * headers appear only on {@code tools/call}, and that a set timeout is positive.
		 */
		public McpTransportRequest build() {
			return new McpTransportRequest(this);
		}

	}

}
