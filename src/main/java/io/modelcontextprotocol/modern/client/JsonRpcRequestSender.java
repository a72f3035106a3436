package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.modern.JsonRpc.JSONRPCMessage;
import io.modelcontextprotocol.modern.JsonRpc.JSONRPCNotification;
import io.modelcontextprotocol.modern.JsonRpc.JSONRPCRequest;
import io.modelcontextprotocol.modern.JsonRpc.JSONRPCResponse;
import io.modelcontextprotocol.modern.McpException;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.McpStdio;
import io.modelcontextprotocol.modern.client.transport.McpClientTransport;
import io.modelcontextprotocol.modern.client.transport.McpTransportRequest;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Builds {@link JSONRPCRequest}s and sends them round-trip (a {@link Mono} of the
 * result) or streaming (a {@link Flux} of the notifications and the terminal
 * response).
 * <p>
 * Every request carries the protocol version, client info and capabilities in
 * {@code params._meta}. A {@code -32022 Unsupported protocol version} response
 * re-negotiates the version with the server's supported list and retries the request
 * once.
 */
final class JsonRpcRequestSender {

	private static final Logger logger = LoggerFactory.getLogger(JsonRpcRequestSender.class);

	/**
	 * Request ids come from one counter shared by every sender in the process, so no two requests
	 * share an id; the first one is 1.
	 */
	private static final AtomicLong NEXT_ID = new AtomicLong();

	/**
	 * Progress tokens have their own shared counter, apart from request ids; a token is drawn for
	 * every exchange even when no listener will use it.
	 */
	private static final AtomicLong NEXT_PROGRESS_TOKEN = new AtomicLong();

	private static final TypeRef<LinkedHashMap<String, Object>> PARAMS_TYPE = new TypeRef<LinkedHashMap<String, Object>>() {
	};

	private final McpClientTransport transport;

	private final McpJsonMapper jsonMapper;

	private final McpSchema.@Nullable Implementation clientInfo;

	/** The client's versions, in order of preference. */
	private final List<String> protocolVersions;

	/** The protocol version the client sends, re-negotiated on {@code -32022}. */
	private volatile String protocolVersion;

	JsonRpcRequestSender(McpClientTransport transport, McpJsonMapper jsonMapper,
			McpSchema.@Nullable Implementation clientInfo, List<String> protocolVersions) {
		this.transport = transport;
		this.jsonMapper = jsonMapper;
		this.clientInfo = clientInfo;
		this.protocolVersions = List.copyOf(protocolVersions);
		// The first version, the client's most preferred, is sent until a -32022 makes negotiate
		// pick another; an empty list fails here.
		this.protocolVersion = this.protocolVersions.get(0);
	}

	McpJsonMapper jsonMapper() {
		return this.jsonMapper;
	}

	/** The parameters of a typed request or notification, as the wire's JSON shape. */
	Map<String, Object> params(Object params) {
		return Collections.unmodifiableMap(this.jsonMapper.convertValue(params, PARAMS_TYPE));
	}

	String protocolVersion() {
		return this.protocolVersion;
	}

	Mono<Object> send(String method, @Nullable String name, Map<String, Object> params,
			Map<String, Object> applicationMeta, Map<String, String> paramHeaders,
			McpSchema.ClientCapabilities capabilities, @Nullable Duration roundTimeout,
			@Nullable Function<McpSchema.ProgressParams, Mono<Void>> progress) {
		// Only the first element counts: exchange yields the result once and is cut off after it.
		return renegotiated(
				version -> exchange(method, name, params, applicationMeta, paramHeaders, capabilities, roundTimeout,
						progress, version))
			.next();
	}

	/**
	 * One exchange: the request's frames, with the result as its only signal and — when
	 * there is one — each progress notification delivered to {@code progress} as it
	 * arrives.
	 */
	private Flux<Object> exchange(String method, @Nullable String name, Map<String, Object> params,
			Map<String, Object> applicationMeta, Map<String, String> paramHeaders,
			McpSchema.ClientCapabilities capabilities, @Nullable Duration roundTimeout,
			@Nullable Function<McpSchema.ProgressParams, Mono<Void>> progress, String version) {
		return Flux.defer(() -> {
			// Drawn inside the defer so each subscription, the retry included, gets a fresh token
			// and never matches progress meant for an earlier attempt.
			long progressToken = NEXT_PROGRESS_TOKEN.incrementAndGet();
			JSONRPCRequest message = message(method, params, applicationMeta, capabilities,
					progress == null ? null : progressToken, version);
			McpTransportRequest request = McpTransportRequest.builder(message, version)
				.name(name)
				.paramHeaders(paramHeaders)
				.roundTimeout(roundTimeout)
				.build();
			Flux<JSONRPCMessage> received = this.transport.exchange(request);
			if (progress != null) {
				// concatMap keeps the frames in order and waits for each progress listener before
				// the next frame, so progress never arrives after the response it precedes.
				received = received.concatMap(m -> deliverProgress(m, progressToken, progress));
			}
			// Only the first response counts; later frames are dropped once it arrives, and a
			// stream with no response fails as a lost response.
			return received.ofType(JSONRPCResponse.class)
				.next()
				.switchIfEmpty(Mono.error(() -> new McpResponseLostException(method,
						new IllegalStateException("The exchange completed without a response"))))
				.flatMap(response -> response.error() == null ? Mono.just(response.result())
						: Mono.error(toException(response.error())));

		});
	}

	/**
	 * One {@code subscriptions/listen} stream: the server's notifications pass through
	 * as they arrive. A successful response ends the flow quietly, an error response
	 * fails it, and a stream that ends without any response fails with a
	 * {@link McpSubscriptionLostException}.
	 */
	Flux<JSONRPCNotification> listen(Map<String, Object> params, Map<String, Object> applicationMeta,
			McpSchema.ClientCapabilities capabilities) {
		return renegotiated(version -> listen(params, applicationMeta, capabilities, version));
	}

	/**
	 * Runs {@code exchange} with the current protocol version, retrying once with a
	 * re-negotiated version on {@code -32022}.
	 *
	 * @param <T> the element type
	 */
	private <T> Flux<T> renegotiated(Function<String, Flux<T>> exchange) {
		// Deferred so each subscription reads the version current at that time, not the one
		// current when the flow was built.
		return Flux.defer(() -> exchange.apply(this.protocolVersion).onErrorResume(UnsupportedVersion.class, ex -> {
			String retryVersion = negotiate(ex.error);
			if (retryVersion == null) {
				return Flux.error(new McpException(ex.error));
			}
			// The new version is kept for later requests too, so only the first request that meets
			// a server's -32022 pays the extra round trip.
			this.protocolVersion = retryVersion;
			return exchange.apply(retryVersion)
				.onErrorMap(UnsupportedVersion.class, again -> new McpException(again.error));
		}));
	}

	private Flux<JSONRPCNotification> listen(Map<String, Object> params, Map<String, Object> applicationMeta,
			McpSchema.ClientCapabilities capabilities, String version) {
		return Flux.defer(() -> {
			JSONRPCRequest message = message("subscriptions/listen", params, applicationMeta,
					capabilities, null, version);
			return this.transport.exchange(McpTransportRequest.builder(message, version).build())
				.concatWith(Flux.error(() -> new McpSubscriptionLostException(
						new IllegalStateException("The stream ended without a response"))))
				.onErrorMap(McpResponseLostException.class, McpSubscriptionLostException::new)
				.handle((received, sink) -> {
					if (received instanceof JSONRPCNotification notification) {
						sink.next(notification);
					}
					else if (received instanceof JSONRPCResponse response) {
						// A successful response ends the stream quietly
						if (response.error() == null) {
							sink.complete();
						}
						else {
							sink.error(toException(response.error()));
						}
					}
				});
		});
	}

	private JSONRPCRequest message(String method, Map<String, Object> params, Map<String, Object> applicationMeta,
			McpSchema.ClientCapabilities capabilities, @Nullable Long progressToken, String version) {
		// The application's entries are merged with the protocol entries built for this attempt,
		// version included, so a retry carries the re-negotiated version.
		Map<String, Object> meta = RequestMeta.merged(applicationMeta,
				RequestMeta.of(version, capabilities, this.clientInfo, progressToken));
		return new JSONRPCRequest(method, NEXT_ID.incrementAndGet(), withMeta(params, meta));
	}

	private static Map<String, Object> withMeta(Map<String, Object> params, Map<String, Object> meta) {
		Map<String, Object> withMeta = new LinkedHashMap<>(params);
		// Any _meta the caller put in params is replaced, not merged.
		withMeta.put("_meta", meta);
		return Collections.unmodifiableMap(withMeta);
	}

	/**
	 * Intercepts the {@code notifications/progress} notifications of the exchange's
	 * stream, delivering those of {@code progressToken} to {@code progress} and dropping
	 * them from the flow; every other message passes through untouched.
	 */
	private Mono<JSONRPCMessage> deliverProgress(JSONRPCMessage message, long progressToken,
			Function<McpSchema.ProgressParams, Mono<Void>> progress) {
		if (!(message instanceof JSONRPCNotification notification)
				|| !"notifications/progress".equals(notification.method())) {
			return Mono.just(message);
		}

		McpSchema.ProgressParams params;
		try {
			// Params left out convert to null, which is as malformed as a wrong shape.
			params = Objects.requireNonNull(
					this.jsonMapper.convertValue(notification.params(), McpSchema.ProgressParams.class));
		}
		catch (RuntimeException ex) {
			logger.debug("Ignoring malformed progress notification: {}", notification.params(), ex);
			// A malformed progress notification is dropped rather than failing the exchange.
			return Mono.empty();
		}

		// Compared through idKey so a token echoed back as a number of another type or as a string
		// still matches the token sent.
		if (!McpStdio.idKey(progressToken).equals(McpStdio.idKey(params.progressToken()))) {
			logger.debug("Ignoring progress for another token: {}", params.progressToken());
			return Mono.empty();
		}

		// A failing listener is logged and dropped so it cannot fail the request; then(empty)
		// keeps the notification out of the stream.
		return Mono.defer(() -> progress.apply(params)).onErrorResume(ex -> {
			logger.warn("Progress listener failed", ex);
			return Mono.empty();
		}).then(Mono.empty());
	}

	private RuntimeException toException(JSONRPCResponse.JSONRPCError error) {
		// -32022 gets its own type so renegotiated can catch it; it escapes to callers only as an
		// McpException.
		if (error.code() == -32022) {
			return new UnsupportedVersion(error);
		}
		if (error.code() == -32021) {
			return new McpMissingClientCapabilityException(error, requiredCapabilities(error));
		}
		return new McpException(error);
	}

	/**
	 * Reads the capabilities a {@code -32021} error reports missing, leniently: the
	 * error itself still surfaces when its data shape is off, so a malformed data block
	 * degrades to it carrying no capabilities.
	 */
	private McpSchema.@Nullable ClientCapabilities requiredCapabilities(JSONRPCResponse.JSONRPCError error) {
		if (error.data() == null) {
			return null;
		}
		try {
			return this.jsonMapper.convertValue(error.data(), McpSchema.MissingRequiredClientCapabilityData.class)
				.requiredCapabilities();
		}
		catch (RuntimeException ex) {
			logger.debug("Ignoring malformed data of a -32021 error: {}", error.data(), ex);
			return null;
		}
	}

	/**
	 * Picks the first of the client's versions the server supports, or {@code null}
	 * when none overlaps (or the error's data is malformed — the raw error then surfaces
	 * instead).
	 */
	private @Nullable String negotiate(JSONRPCResponse.JSONRPCError error) {
		List<String> supported;
		try {
			McpSchema.UnsupportedProtocolVersionData data = this.jsonMapper.convertValue(error.data(),
					McpSchema.UnsupportedProtocolVersionData.class);
			// A missing data block reads as null and ends negotiation, so the raw error surfaces.
			supported = data == null ? null : data.supported();
		}
		catch (RuntimeException ex) {
			logger.debug("Ignoring malformed data of a -32022 error: {}", error.data(), ex);
			return null;
		}
		if (supported == null) {
			return null;
		}
		// The client's own order decides among the shared versions
		return this.protocolVersions.stream().filter(supported::contains).findFirst().orElse(null);
	}

	/**
	 * The {@code -32022} error, on its own type so a re-negotiating exchange can catch
	 * it without capturing other errors.
	 */
	private static final class UnsupportedVersion extends RuntimeException {

		private final transient JSONRPCResponse.JSONRPCError error;

		UnsupportedVersion(JSONRPCResponse.JSONRPCError error) {
			// Without suppression or a stack trace: this is control flow and is always either
			// caught or rethrown as an McpException.
			super(error.message(), null, false, false);
			this.error = error;
		}

	}

}
