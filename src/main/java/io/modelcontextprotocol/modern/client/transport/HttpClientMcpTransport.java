package io.modelcontextprotocol.modern.client.transport;

import io.modelcontextprotocol.client.transport.ResponseBodyHandlers;
import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.JsonRpc;
import io.modelcontextprotocol.modern.JsonRpc.JSONRPCMessage;
import io.modelcontextprotocol.modern.JsonRpc.JSONRPCRequest;
import io.modelcontextprotocol.modern.JsonRpc.JSONRPCResponse;
import io.modelcontextprotocol.modern.client.McpResponseLostException;
import io.modelcontextprotocol.util.Assert;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * An {@link McpClientTransport} that sends each MCP round to a Streamable HTTP endpoint.
 * One POST receives one {@code application/json} body or one {@code text/event-stream}
 * carrying the reply.
 *
 * <p>
 * A round that fails because the response is lost after the request was sent surfaces
 * as {@link McpResponseLostException}, so the client can tell that the server may have
 * received the request from a failure that happened before it could have.
 *
 * <p>
 * The transport also mirrors a tool's arguments into request headers and supports
 * {@link McpHttpRequestCustomizer}, invoked for every HTTP request the transport makes,
 * and {@link McpHttpAuthorizationErrorHandler}, invoked for HTTP 401 and 403 responses.
 *
 * @see McpHttpRequestCustomizer
 * @see McpHttpAuthorizationErrorHandler
 */
public final class HttpClientMcpTransport implements McpClientTransport {

	private static final Logger logger = LoggerFactory.getLogger(HttpClientMcpTransport.class);

	/**
	 * 16 MiB; caps each buffered response body, including error
	 * bodies read for diagnostics.
	 */
	private static final int DEFAULT_MAX_RESPONSE_SIZE = 16 * 1024 * 1024;

	private final URI endpoint;

	private final HttpClient httpClient;

	private final McpJsonMapper jsonMapper;

	private final List<McpHttpRequestCustomizer> requestCustomizers;

	private final @Nullable McpHttpAuthorizationErrorHandler authorizationErrorHandler;

	private final int maxResponseSize;

	private HttpClientMcpTransport(Builder builder) {
		this.endpoint = builder.endpoint;
		// The builder's connect timeout overrides any timeout set earlier through clientBuilder or
		// customizeClient.
		this.httpClient = builder.clientBuilder.connectTimeout(builder.connectTimeout).build();
		this.jsonMapper = builder.jsonMapper != null ? builder.jsonMapper : McpJsonDefaults.getMapper();
		// Copied so customizers added to the builder after build() do not reach this transport.
		this.requestCustomizers = List.copyOf(builder.requestCustomizers);
		this.authorizationErrorHandler = builder.authorizationErrorHandler;
		this.maxResponseSize = builder.maxResponseSize;
	}

	/**
	 * Creates a builder for the endpoint.
	 * @param endpoint the full URL of the MCP endpoint
	 * @return a transport builder
	 */
	public static Builder builder(String endpoint) {
		Assert.hasText(endpoint, "endpoint must not be empty");
		return new Builder(URI.create(endpoint));
	}

	/**
	 * Creates a builder for the endpoint.
	 * @param endpoint the full URL of the MCP endpoint
	 * @return a transport builder
	 */
	public static Builder builder(URI endpoint) {
		Assert.notNull(endpoint, "endpoint must not be null");
		return new Builder(endpoint);
	}

	@Override
	public boolean mirrorsToolParams() {
		return true;
	}

	@Override
	public Flux<JSONRPCMessage> exchange(McpTransportRequest request) {
		Assert.notNull(request, "request must not be null");

		// Deferred so the transport context is read from the subscriber's Reactor context at
		// subscription time, and each subscription serializes and sends afresh.
		return Flux.deferContextual(ctx -> {
			McpTransportContext context = ctx.getOrDefault("MCP_TRANSPORT_CONTEXT", McpTransportContext.EMPTY);
			String body;
			try {
				body = this.jsonMapper.writeValueAsString(request.message());
			}
			catch (IOException ex) {
				return Flux.error(new IllegalArgumentException("Request can't be serialized", ex));
			}
			// Authorization retries start at zero; each retry reruns customizers and rebuilds
			// headers from scratch.
			return doExchange(request, body, context, 0);
		});
	}

	private Flux<JSONRPCMessage> doExchange(McpTransportRequest request, String body, McpTransportContext context,
			int retries) {

		// Headers are rebuilt per attempt so a retry after 401 or 403 starts from the transport
		// defaults, not from the previous attempt's customizations.
		McpHttpRequestHeaders headers = McpHttpRequestHeaders.forRequest(request);
		McpHttpRequest toCustomize = McpHttpRequest.builder(this.endpoint, request, body)
			.headers(headers.asHttpHeaders())
			.build();

		// Customizers run one after another in registration order; the HTTP request is only built
		// once all have completed, so their header changes are included.
		return Flux.fromIterable(this.requestCustomizers)
			.concatMap(customizer -> customizer.customize(toCustomize, headers, context))
			.then(Mono.fromCallable(() -> {
				HttpRequest.Builder builder = HttpRequest.newBuilder(this.endpoint)
					.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
				headers.forEach(builder::header);
				return builder.build();
			}))
			.flatMapMany(httpRequest -> {
				// The handler sees the headers actually sent, after customization, not the
				// pre-customization snapshot.
				McpHttpRequest sent = McpHttpRequest.builder(this.endpoint, request, body)
					.headers(httpRequest.headers())
					.build();

				// Failures while sending are classified here: connection failures stay as they
				// are, other I/O errors may mean the server already got the request.
				Flux<JSONRPCMessage> answer = ResponseBodyHandlers.sendAsync(this.httpClient, httpRequest)
					.onErrorMap(ex -> errorWhileSending(request.method(), ex))
					.flatMapMany(response -> {
						int status = response.statusCode();

						// 401 and 403 become an internal signal so the retry decision happens
						// outside the round timeout chain below.
						if (status == 401 || status == 403) {
							return errorBody(response)
								.flatMapMany(text -> Flux.error(new AuthorizationFailure(response, text)));
						}
						// Any non-2xx status other than 401 and 403 fails the round, unless its
						// JSON body is a JSON-RPC error reply.
						if (status < 200 || status >= 300) {
							return errorBody(response)
								.flatMapMany(text -> statusError(response, text));
						}
						return messages(request.method(), response);
					});

				// The round timeout covers the whole answer; AuthorizationFailure is caught after
				// it, so a retry gets its own timeout through doExchange.
				return request.withRoundTimeout(answer)
					.onErrorResume(AuthorizationFailure.class, failure -> authorizationError(request, body, context,
							retries, sent, failure.response, failure.body));
			});
	}

	private Flux<JSONRPCMessage> authorizationError(McpTransportRequest request, String body,
			McpTransportContext context, int retries, McpHttpRequest sent, HttpResponse<?> response, String text) {

		McpHttpAuthorizationErrorHandler handler = this.authorizationErrorHandler;
		McpHttpStatusException failure = new McpHttpStatusException(this.endpoint, response.statusCode(),
				response.headers(), text);
		// With the default maxRetries of 1, one 401 or 403 may be retried and the next fails with
		// McpHttpStatusException.
		if (handler == null || retries >= handler.maxRetries()) {
			return Flux.error(failure);
		}
		McpHttpResponseInfo info = McpHttpResponseInfo.of(response.statusCode(), response.headers());
		// A handler that completes empty counts as declining the retry.
		return handler.handle(sent, info, context).defaultIfEmpty(false).flatMapMany(retry -> {
			if (retry) {
				logger.debug("Retrying {} after HTTP {}", request.method(), response.statusCode());
				return doExchange(request, body, context, retries + 1);
			}
			return Flux.error(failure);
		});
	}

	private Flux<JSONRPCMessage> statusError(HttpResponse<?> response, String text) {
		if (isContentType(response, "application/json")) {
			try {
				JSONRPCMessage message = JsonRpc.deserializeMessage(this.jsonMapper, text);
				// A non-2xx reply carrying a JSON-RPC error is delivered as a normal message so
				// the caller sees the server's error rather than a bare HTTP status.
				if (message instanceof JSONRPCResponse reply && reply.error() != null) {
					return Flux.just(reply);
				}
			}
			catch (IOException | IllegalArgumentException ex) {
				logger.debug("HTTP {} body is not a JSON-RPC error: {}", response.statusCode(), ex.getMessage());
			}
		}
		return Flux.error(new McpHttpStatusException(this.endpoint, response.statusCode(), response.headers(), text));
	}

	private Mono<String> errorBody(HttpResponse<Flow.Publisher<List<ByteBuffer>>> response) {
		// An unreadable or oversized error body becomes an empty string so the status error is
		// still reported.
		return ResponseBodyHandlers.decodeAggregateResponse(response.body(), this.maxResponseSize)
			.onErrorReturn("");
	}

	private Flux<JSONRPCMessage> messages(String method, HttpResponse<Flow.Publisher<List<ByteBuffer>>> response) {
		Flux<JSONRPCMessage> messages;
		if (isContentType(response, "text/event-stream")) {
			messages = eventStream(response);
		}
		else if (isContentType(response, "application/json")) {
			messages = ResponseBodyHandlers.decodeAggregateResponse(response.body(), this.maxResponseSize)
				.map(this::parse)
				.flux();
		}
		else {
			String contentType = response.headers().firstValue("Content-Type").orElse("none");
			// The body is cancelled so the connection is not left holding unread content before
			// the error is emitted.
			messages = ResponseBodyHandlers.cancel(response.body())
				.concatWith(Flux.error(new IOException(
						"Unexpected Content-Type " + contentType + " for HTTP " + response.statusCode() + " answering a request")));
		}

		// Server-sent requests on this stream are dropped; only responses and notifications reach
		// the caller.
		return untilResponse(messages.filter(message -> {
			if (message instanceof JSONRPCRequest request) {
				logger.warn("Ignoring request {} sent by the server", request.method());
				return false;
			}
			return true;
		})).onErrorMap(ex -> !(ex instanceof McpResponseLostException),
				ex -> new McpResponseLostException(method, ex));
	}

	private Flux<JSONRPCMessage> eventStream(HttpResponse<Flow.Publisher<List<ByteBuffer>>> response) {
		return ResponseBodyHandlers
			.decodeSseData(response.body(), this.maxResponseSize, "message")
			.map(this::parse);
	}

	/**
	 * Ends the round at the first message that carries the reply to the request, so a
	 * server whose stream stays open after its reply does not hold the round. A stream
	 * that ends without a reply fails the round.
	 */
	private static Flux<JSONRPCMessage> untilResponse(Flux<JSONRPCMessage> messages) {
		return Flux.defer(() -> {
			// Created per subscription inside defer so resubscribing does not reuse a stale flag.
			AtomicBoolean answered = new AtomicBoolean();
			return messages.takeUntil(message -> {
				if (message instanceof JSONRPCResponse) {
					answered.set(true);
					return true;
				}
				return false;
			})
				.concatWith(Mono.defer(() -> answered.get() ? Mono.empty()
						: Mono.error(new IOException("The response stream ended without a response"))));
		});
	}

	private JSONRPCMessage parse(String json) {
		try {
			return JsonRpc.deserializeMessage(this.jsonMapper, json);
		}
		catch (IOException ex) {
			// Unchecked so it can be thrown from map; the caller turns it into
			// McpResponseLostException.
			throw new IllegalStateException("Malformed JSON from the server", ex);
		}
	}

	private static boolean isContentType(HttpResponse<?> response, String mediaType) {
		return response.headers()
			.firstValue("Content-Type")
			.map(value -> value.toLowerCase(Locale.ROOT).contains(mediaType))
			.orElse(false);
	}

	private static Throwable errorWhileSending(String method, Throwable ex) {
		// Connection failures and non-I/O errors are passed through unchanged, since the request
		// cannot have reached the server.
		if (ex instanceof ConnectException || ex instanceof HttpConnectTimeoutException || !(ex instanceof IOException)) {
			return ex;
		}
		return new McpResponseLostException(method, ex);
	}

	private static final class AuthorizationFailure extends RuntimeException {

		/**
		 * transient because HttpResponse is not serializable.
		 */
		private final transient HttpResponse<?> response;

		private final String body;

		AuthorizationFailure(HttpResponse<?> response, String body) {
			// No cause, suppression or stack trace: it only carries the response to onErrorResume.
			super("HTTP " + response.statusCode(), null, false, false);
			this.response = response;
			this.body = body;
		}

	}

	/**
	 * A builder for {@link HttpClientMcpTransport}.
	 */
	public static final class Builder {

		private final URI endpoint;

		private HttpClient.Builder clientBuilder = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1);

		private Duration connectTimeout = Duration.ofSeconds(10);

		private @Nullable McpJsonMapper jsonMapper;

		private final List<McpHttpRequestCustomizer> requestCustomizers = new ArrayList<>();

		private @Nullable McpHttpAuthorizationErrorHandler authorizationErrorHandler;

		private int maxResponseSize = DEFAULT_MAX_RESPONSE_SIZE;

		private Builder(URI endpoint) {
			this.endpoint = endpoint;
		}

		/**
		 * Sets the HTTP client builder to configure.
		 * @param clientBuilder the builder
		 * @return this builder
		 */
		public Builder clientBuilder(HttpClient.Builder clientBuilder) {
			Assert.notNull(clientBuilder, "clientBuilder must not be null");
			this.clientBuilder = clientBuilder;
			return this;
		}

		/**
		 * Customizes the HTTP client builder.
		 * @param clientCustomizer a callback modifying the client builder
		 * @return this builder
		 */
		public Builder customizeClient(Consumer<HttpClient.Builder> clientCustomizer) {
			Assert.notNull(clientCustomizer, "clientCustomizer must not be null");
			clientCustomizer.accept(this.clientBuilder);
			return this;
		}

		/**
		 * Sets the connection timeout. The default is 10 seconds.
		 * @param connectTimeout the connection timeout
		 * @return this builder
		 */
		public Builder connectTimeout(Duration connectTimeout) {
			Assert.notNull(connectTimeout, "connectTimeout must not be null");
			this.connectTimeout = connectTimeout;
			return this;
		}

		/**
		 * Sets the JSON mapper.
		 * @param jsonMapper the mapper
		 * @return this builder
		 */
		public Builder jsonMapper(McpJsonMapper jsonMapper) {
			Assert.notNull(jsonMapper, "jsonMapper must not be null");
			this.jsonMapper = jsonMapper;
			return this;
		}

		/**
		 * Adds a request customizer. Customizers are invoked in registration order, for
		 * every HTTP request the transport sends.
		 * @param requestCustomizer the customizer
		 * @return this builder
		 */
		public Builder requestCustomizer(McpHttpRequestCustomizer requestCustomizer) {
			Assert.notNull(requestCustomizer, "requestCustomizer must not be null");
			this.requestCustomizers.add(requestCustomizer);
			return this;
		}

		/**
		 * Sets the handler of HTTP 401 and 403 responses.
		 * @param authorizationErrorHandler the handler
		 * @return this builder
		 */
		public Builder authorizationErrorHandler(McpHttpAuthorizationErrorHandler authorizationErrorHandler) {
			Assert.notNull(authorizationErrorHandler, "authorizationErrorHandler must not be null");
			this.authorizationErrorHandler = authorizationErrorHandler;
			return this;
		}

		/**
		 * Sets the largest response body the transport buffers, in bytes. The default is
		 * 16 MB.
		 * @param maxResponseSize the limit
		 * @return this builder
		 */
		public Builder maxResponseSize(int maxResponseSize) {
			Assert.isTrue(maxResponseSize > 0, "maxResponseSize must be positive");
			this.maxResponseSize = maxResponseSize;
			return this;
		}

		/**
		 * Builds the transport.
		 * @return the transport
		 */
		public HttpClientMcpTransport build() {
			return new HttpClientMcpTransport(this);
		}

	}

}
