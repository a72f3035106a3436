package io.modelcontextprotocol.modern.client.transport;

import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.modern.JsonRpc;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.McpStdio;
import io.modelcontextprotocol.modern.client.McpResponseLostException;
import io.modelcontextprotocol.util.Assert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * A transport that talks to the server over its standard input and output. The
 * transport frames the JSON-RPC messages as newline-delimited UTF-8 and routes server
 * messages to their requests: a response ends its request's stream, progress
 * notifications stream into the request that set their progress token, and
 * notifications carrying a subscription id stream into the {@code subscriptions/listen}
 * request with that id.
 *
 * <p>Created over an {@linkplain #builder(ServerParameters) spawned process} -
 * {@link #close()} closes its input and awaits its exit, destroying the process when it
 * lingers - or over {@linkplain #builder(InputStream, OutputStream) given streams}.
 */
public final class StdioMcpClientTransport implements McpClientTransport, AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(StdioMcpClientTransport.class);

	private static final Duration DEFAULT_SHUTDOWN_TIMEOUT = Duration.ofSeconds(5);

	private static final TypeRef<Map<String, Object>> MAP_TYPE = new TypeRef<Map<String, Object>>() {
	};

	private final McpJsonMapper jsonMapper;

	private final int inputMaxSize;

	private final Duration shutdownTimeout;

	private final Consumer<String> stderrConsumer;

	private final @Nullable Process process;

	private final InputStream in;

	private final OutputStream out;

	// A single daemon thread reads the server's output to its end
	private final Scheduler readerScheduler = Schedulers.newSingle("mcp-stdio-client-reader", true);

	// A single thread drains the server's stderr line by line, so the pipe never fills up
	private final @Nullable Scheduler stderrScheduler;

	// The writes go through a single thread, which keeps the messages from interleaving
	private final Scheduler writerScheduler = Schedulers.newSingle("mcp-stdio-client-writer", true);

	// The writer worker preserves the submission order and, once disposed, rejects
	// further writes.
	private final Scheduler.Worker writer = this.writerScheduler.createWorker();

	// The open exchanges, by request id and by progress token, routing the server's
	// messages.
	private final Map<Object, Exchange> byId = new ConcurrentHashMap<>();

	private final Map<Object, Exchange> byProgressToken = new ConcurrentHashMap<>();

	private volatile boolean connected = true;

	private final AtomicBoolean closed = new AtomicBoolean();

	private StdioMcpClientTransport(Builder builder, @Nullable Process process, InputStream in, OutputStream out) {
		this.jsonMapper = (builder.jsonMapper != null) ? builder.jsonMapper : McpJsonDefaults.getMapper();
		this.inputMaxSize = builder.inputMaxSize;
		this.shutdownTimeout = builder.shutdownTimeout;
		this.stderrConsumer = builder.stderrConsumer;
		this.process = process;
		this.in = in;
		this.out = out;
		this.stderrScheduler = (process == null) ? null : Schedulers.newSingle("mcp-stdio-client-stderr", true);
	}

	/**
	 * Starts a builder over the server to spawn. The builder spawns the process on
	 * {@linkplain Builder#start} and the transport terminates it again on close.
	 * @param serverParameters the command to start the server with, not null
	 */
	public static Builder builder(ServerParameters serverParameters) {
		Assert.notNull(serverParameters, "serverParameters must not be null");
		return new Builder(serverParameters, null, null);
	}

	/**
	 * Starts a builder over existing streams - from a process started by another party,
	 * or a socket. The transport closes {@code toServer} on close, and
	 * {@code fromServer} once reading from it ends.
	 * @param fromServer the server's output, not null
	 * @param toServer the server's input, not null
	 */
	public static Builder builder(InputStream fromServer, OutputStream toServer) {
		Assert.notNull(fromServer, "fromServer must not be null");
		Assert.notNull(toServer, "toServer must not be null");
		return new Builder(null, fromServer, toServer);
	}

	private void startReading() {
		this.readerScheduler.schedule(this::readLoop);
		if (this.stderrScheduler != null) {
			// Only a spawned process has a stderr to drain; with given streams the scheduler is
			// null.
			this.stderrScheduler.schedule(() -> readStderr(this.process.getErrorStream()));
		}
	}

	@Override
	public void close() {
		// Only the first call proceeds, so a repeated or concurrent close neither fails exchanges
		// twice nor awaits the process twice.
		if (!this.closed.compareAndSet(false, true)) {
			return;
		}
		// The open exchanges fail at once; closing the server's input lets it exit.
		this.connected = false;
		failOpenExchanges(new IOException("The transport was closed"));
		// No write runs after this.
		this.writer.dispose();
		// Closing the server's input comes before awaiting its exit, since a stdio server commonly
		// exits on end of input.
		closeQuietly(this.out);
		if (this.process != null) {
			awaitExit(this.process);
		}
		this.readerScheduler.dispose();
		this.writerScheduler.dispose();
		if (this.stderrScheduler != null) {
			this.stderrScheduler.dispose();
		}
	}

	private void awaitExit(Process process) {
		try {
			// Three stages: wait for a voluntary exit, then destroy and wait again, then destroy
			// forcibly. With the 5-second default that is up to about 10 seconds before the forced
			// kill.
			if (!process.waitFor(this.shutdownTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
				process.destroy();
				if (!process.waitFor(this.shutdownTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
					process.destroyForcibly().waitFor();
				}
			}
			logger.debug("MCP server exited with code {}", process.exitValue());
		}
		catch (InterruptedException ex) {
			// The process is killed without waiting for it, and the interrupt flag is restored so
			// the caller still sees it.
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public Flux<JsonRpc.JSONRPCMessage> exchange(McpTransportRequest request) {
		Assert.notNull(request, "request must not be null");
		return request.withRoundTimeout(send(request));
	}

	private Flux<JsonRpc.JSONRPCMessage> send(McpTransportRequest request) {
		var message = request.message();
		// Everything runs per subscription, so a cold Flux that is never subscribed sends nothing,
		// and each resubscription sends the request again.
		return Flux.create(sink -> {
			if (!this.connected) {
				sink.error(new IllegalStateException("The transport is closed"));
				return;
			}
			byte[] line;
			Object progressToken;
			try {
				line = McpStdio.encodeLine(this.jsonMapper, message);
				// The token is read before registering, so a params object that can't be converted
				// fails the request before any routing entry exists.
				progressToken = progressToken(message);
			}
			catch (IOException | RuntimeException ex) {
				sink.error(new IllegalArgumentException("Request can't be serialized", ex));
				return;
			}
			var exchange = new Exchange(message.id(), request.method(), progressToken, sink);
			// Ids are keyed by McpStdio.idKey so that an id sent in one form and echoed back by
			// the server in another still finds the same exchange.
			var idKey = McpStdio.idKey(message.id());
			// Both ids key the routing of the server's messages, so an id still in
			// flight must never be registered twice.
			if (this.byId.putIfAbsent(idKey, exchange) != null) {
				sink.error(new IllegalStateException(
						"A request with id " + message.id() + " is still in flight"));
				return;
			}
			if (progressToken != null
					&& this.byProgressToken.putIfAbsent(McpStdio.idKey(progressToken), exchange) != null) {
				// Rolls back the id entry so that a rejected request leaves no routing behind;
				// remove(key, value) only removes this exchange's own entry.
				this.byId.remove(idKey, exchange);
				sink.error(new IllegalStateException("Progress token " + progressToken + " is still in use"));
				return;
			}
			// Only a cancel that actually removed the exchange notifies the server; if a response
			// or failure already won, nothing is sent.
			sink.onCancel(() -> {
				if (unregister(exchange)) {
					sendCancelled(message.id());
				}
			});
			sink.onDispose(() -> unregister(exchange));
			// Checked again after registering: a close in between may have failed the
			// open exchanges without this one.
			if (!this.connected) {
				if (unregister(exchange)) {
					sink.error(new IllegalStateException("The transport is closed"));
				}
				return;
			}
			// The write is asynchronous; if it fails after registration the request can't have
			// reached the server, so it ends with McpResponseLostException instead of hanging.
			write(line, e -> {
				if (unregister(exchange)) {
					sink.error(new McpResponseLostException(request.method(), e));
				}
			});
		}, FluxSink.OverflowStrategy.BUFFER);
	}

	private boolean unregister(Exchange exchange) {
		// Removal by key and value is the single arbiter: whichever path removes the exchange
		// first (response, cancel, close or write failure) is the only one to signal the sink.
		boolean removed = this.byId.remove(McpStdio.idKey(exchange.id()), exchange);
		if (exchange.progressToken() != null) {
			this.byProgressToken.remove(McpStdio.idKey(exchange.progressToken()), exchange);
		}
		return removed;
	}

	// Tells the server that the request was cancelled.
	private void sendCancelled(Object requestId) {
		// After close the output stream is closed or closing, so no cancellation is attempted.
		if (!this.connected) {
			return;
		}
		try {
			byte[] line = McpStdio.encodeLine(this.jsonMapper, new JsonRpc.JSONRPCNotification(
					"notifications/cancelled", new McpSchema.CancelledNotificationParams(requestId, null)));
			// Best effort: a failed write is only logged.
			write(line, e -> logger.debug("Failed to send the cancellation of request {}", requestId, e));
		}
		catch (IOException ex) {
			logger.warn("Failed to serialize the cancellation of request {}", requestId, ex);
		}
	}

	private void readLoop() {
		try (var reader = new BufferedReader(new InputStreamReader(this.in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = McpStdio.readLine(reader, this.inputMaxSize)) != null) {
				// Blank lines between messages are skipped rather than treated as malformed.
				if (line.isBlank()) {
					continue;
				}
				try {
					route(line);
				}
				catch (RuntimeException ex) {
					logger.warn("Failed to handle a message from the server", ex);
				}
			}
		}
		catch (IOException ex) {
			// Expected once the transport is closed
			if (!this.closed.get()) {
				logger.warn("Reading from the server failed", ex);
			}
		}
		if (!this.closed.get()) {
			logger.debug("The server closed its output");
		}
		// No further message can arrive, so every open exchange fails.
		this.connected = false;
		failOpenExchanges(new IOException("The server closed its output"));
	}

	private void route(String line) {
		JsonRpc.JSONRPCMessage message;
		try {
			message = JsonRpc.deserializeMessage(this.jsonMapper, line);
		}
		catch (IOException | IllegalArgumentException ex) {
			logger.warn("Ignoring a malformed message from the server: {}", ex.getMessage());
			return;
		}
		if (message instanceof JsonRpc.JSONRPCResponse response) {
			var exchange = (response.id() != null) ? this.byId.get(McpStdio.idKey(response.id())) : null;
			// The get and the unregister can race with a cancel or close; only the winner of
			// unregister may complete the sink.
			if (exchange == null || !unregister(exchange)) {
				logger.debug("Ignoring a response to no open request: {}", response.id());
				return;
			}
			exchange.sink().next(response);
			exchange.sink().complete();
		}
		else if (message instanceof JsonRpc.JSONRPCNotification notification) {
			var exchange = exchangeOf(notification);
			if (exchange == null) {
				logger.debug("Ignoring notification {}, which belongs to no open request", notification.method());
				return;
			}
			// A notification leaves the exchange open; only the response completes the stream, so
			// progress may arrive any number of times beforehand.
			exchange.sink().next(notification);
		}
		else {
			// Anything that is neither a response nor a notification must be a request; the
			// server's requests are not answered here.
			logger.warn("Ignoring request {} sent by the server", ((JsonRpc.JSONRPCRequest) message).method());
		}
	}

	private @Nullable Exchange exchangeOf(JsonRpc.JSONRPCNotification notification) {
		if (!(notification.params() instanceof Map<?, ?> params)) {
			return null;
		}
		if ("notifications/progress".equals(notification.method())) {
			var token = params.get("progressToken");
			return (token != null) ? this.byProgressToken.get(McpStdio.idKey(token)) : null;
		}
		// A notification carrying a subscription id belongs to the subscriptions/listen
		// request with that id.
		if (params.get("_meta") instanceof Map<?, ?> meta
				&& meta.get("io.modelcontextprotocol/subscriptionId") != null) {
			var exchange = this.byId.get(McpStdio.idKey(meta.get("io.modelcontextprotocol/subscriptionId")));
			// The subscription id is looked up among request ids, but it only counts when it names
			// a subscriptions/listen request, so it can't inject into an unrelated call.
			return (exchange != null && "subscriptions/listen".equals(exchange.method()))
					? exchange : null;
		}
		return null;
	}

	private void failOpenExchanges(IOException cause) {
		// Iterates over a snapshot because unregister removes entries from the live map while the
		// loop runs.
		for (var exchange : List.copyOf(this.byId.values())) {
			if (unregister(exchange)) {
				exchange.sink().error(new McpResponseLostException(exchange.method(), cause));
			}
		}
	}

	// Reads the token from the params' serialized form, under _meta.progressToken.
	private @Nullable Object progressToken(JsonRpc.JSONRPCRequest message) {
		if (message.params() == null) {
			return null;
		}
		// The params are converted to a map so that the token is found whatever the params' Java
		// type, as long as it serializes _meta.progressToken.
		var params = this.jsonMapper.convertValue(message.params(), MAP_TYPE);
		return (params.get("_meta") instanceof Map<?, ?> meta) ? meta.get("progressToken") : null;
	}

	private void write(byte[] line, Consumer<Exception> onFailure) {
		try {
			// Writes and flushes one whole line per task on the single writer worker, so
			// concurrent requests never interleave bytes on the stream.
			this.writer.schedule(() -> {
				try {
					this.out.write(line);
					this.out.flush();
				}
				catch (IOException | RuntimeException ex) {
					onFailure.accept(ex);
				}
			});
		}
		catch (RejectedExecutionException ex) {
			// Scheduling is rejected once the worker was disposed in close, and that is reported
			// like a failed write.
			onFailure.accept(ex);
		}
	}

	private void readStderr(InputStream stderr) {
		try (var reader = new BufferedReader(new InputStreamReader(stderr, StandardCharsets.UTF_8))) {
			String line;
			// Reads to the end of stderr regardless of consumer failures, so a failing consumer
			// can't stop the draining and stall the server on a full pipe.
			while ((line = reader.readLine()) != null) {
				try {
					this.stderrConsumer.accept(line);
				}
				catch (RuntimeException ex) {
					logger.warn("The stderr consumer failed", ex);
				}
			}
		}
		catch (IOException ex) {
			logger.debug("Reading the server's stderr ended: {}", ex.getMessage());
		}
	}

	private static void closeQuietly(OutputStream stream) {
		try {
			stream.close();
		}
		catch (IOException ex) {
			logger.debug("Closing the server's input failed: {}", ex.getMessage());
		}
	}

	private record Exchange(Object id, String method, @Nullable Object progressToken,
			FluxSink<JsonRpc.JSONRPCMessage> sink) {
	}

	/**
	 * The builder produced by {@link #builder}.
	 */
	public static final class Builder {

		private final @Nullable ServerParameters serverParameters;

		private final @Nullable InputStream in;

		private final @Nullable OutputStream out;

		private @Nullable McpJsonMapper jsonMapper;

		/**
		 * The default line limit passed to McpStdio.readLine.
		 */
		private int inputMaxSize = McpStdio.DEFAULT_INPUT_MAX_SIZE;

		private Duration shutdownTimeout = DEFAULT_SHUTDOWN_TIMEOUT;

		private Consumer<String> stderrConsumer = line -> logger.info("MCP server stderr: {}", line);

		private Builder(@Nullable ServerParameters serverParameters, @Nullable InputStream in,
				@Nullable OutputStream out) {
			this.serverParameters = serverParameters;
			this.in = in;
			this.out = out;
		}

		/**
		 * The mapper the messages are (de)serialized with, McpJsonDefaults by default.
		 */
		public Builder jsonMapper(McpJsonMapper jsonMapper) {
			Assert.notNull(jsonMapper, "jsonMapper must not be null");
			this.jsonMapper = jsonMapper;
			return this;
		}

		/**
		 * The maximum size of one incoming line. 16 MiB by default.
		 */
		public Builder inputMaxSize(int inputMaxSize) {
			Assert.isTrue(inputMaxSize > 0, "inputMaxSize must be positive");
			this.inputMaxSize = inputMaxSize;
			return this;
		}

		/**
		 * How long the spawned process is awaited after its input was closed, and again
		 * after it was destroyed, before it is destroyed forcibly; 5 seconds by default.
		 */
		public Builder shutdownTimeout(Duration shutdownTimeout) {
			Assert.notNull(shutdownTimeout, "shutdownTimeout must not be null");
			this.shutdownTimeout = shutdownTimeout;
			return this;
		}

		/**
		 * The consumer of the lines the spawned server writes to its stderr; the lines
		 * are logged at INFO by default. Only meaningful for a spawned process.
		 */
		public Builder stderrConsumer(Consumer<String> stderrConsumer) {
			Assert.notNull(stderrConsumer, "stderrConsumer must not be null");
			this.stderrConsumer = stderrConsumer;
			return this;
		}

		/**
		 * Starts the transport: spawns the server unless streams were given, and starts
		 * reading its output.
		 */
		public StdioMcpClientTransport start() {
			var process = (this.serverParameters == null) ? null : spawn();
			StdioMcpClientTransport transport;
			if (process == null) {
				transport = new StdioMcpClientTransport(this, null, this.in, this.out);
			}
			else {
				transport = new StdioMcpClientTransport(this, process, process.getInputStream(),
						process.getOutputStream());
			}
			// Reading starts only after the constructor returns, so the reader thread never sees a
			// partly built transport.
			transport.startReading();
			return transport;
		}

		private Process spawn() {
			var command = new ArrayList<String>();
			command.add(this.serverParameters.getCommand());
			command.addAll(this.serverParameters.getArgs());
			var processBuilder = new ProcessBuilder(command);
			// The given variables are added to the environment inherited from this process rather
			// than replacing it.
			processBuilder.environment().putAll(this.serverParameters.getEnv());
			try {
				return processBuilder.start();
			}
			catch (IOException ex) {
				throw new UncheckedIOException("Failed to start " + command, ex);
			}
		}

	}

}
