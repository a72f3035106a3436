package io.modelcontextprotocol.client.transport;

import io.modelcontextprotocol.modern.JsonRpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Flow;

import org.jspecify.annotations.Nullable;

import reactor.adapter.JdkFlowAdapter;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Sends HTTP requests whose bodies stream in, and decodes those bodies: whole, as
 * server-sent events, or not at all.
 */
public final class ResponseBodyHandlers {

	private ResponseBodyHandlers() {
	}

	/** Sends the request; cancelling the returned Mono aborts it. */
	public static Mono<HttpResponse<Flow.Publisher<List<ByteBuffer>>>> sendAsync(HttpClient httpClient,
			HttpRequest request) {
		return Mono.fromFuture(() -> httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofPublisher()));
	}

	/** The whole body as UTF-8 text, failing once it grows past {@code maxSize} bytes. */
	public static Mono<String> decodeAggregateResponse(Flow.Publisher<List<ByteBuffer>> body, int maxSize) {
		return Mono.defer(() -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			return bytes(body).<Void>handle((chunk, sink) -> {
				if (bytes.size() + chunk.length > maxSize) {
					sink.error(tooLarge(maxSize));
				}
				else {
					bytes.writeBytes(chunk);
				}
			}).then(Mono.fromCallable(() -> bytes.toString(StandardCharsets.UTF_8)));
		});
	}

	/**
	 * The data of each server-sent event of the given type (an event without an
	 * {@code event:} field is a {@code message}), failing on an event past
	 * {@code maxSize} bytes.
	 */
	public static Flux<String> decodeSseData(Flow.Publisher<List<ByteBuffer>> body, int maxSize, String eventType) {
		return Flux.defer(() -> {
			SseDecoder decoder = new SseDecoder(maxSize, eventType);
			return bytes(body).concatMap(chunk -> {
				try {
					return Flux.fromIterable(decoder.decode(chunk));
				}
				catch (IOException ex) {
					return Flux.error(ex);
				}
			});
		});
	}

	/** Cancels the body unread and completes empty. */
	public static Flux<JsonRpc.JSONRPCMessage> cancel(Flow.Publisher<List<ByteBuffer>> body) {
		return Flux.defer(() -> {
			JdkFlowAdapter.flowPublisherToFlux(body).subscribe().dispose();
			return Flux.empty();
		});
	}

	private static Flux<byte[]> bytes(Flow.Publisher<List<ByteBuffer>> body) {
		return JdkFlowAdapter.flowPublisherToFlux(body).concatMapIterable(buffers -> buffers).map(buffer -> {
			byte[] chunk = new byte[buffer.remaining()];
			buffer.get(chunk);
			return chunk;
		});
	}

	private static IOException tooLarge(int maxSize) {
		return new IOException("The response exceeds " + maxSize + " bytes");
	}

	/** Splits a byte stream into lines and the lines into events. */
	private static final class SseDecoder {

		private final int maxSize;

		private final String eventType;

		private final ByteArrayOutputStream line = new ByteArrayOutputStream();

		private final StringBuilder data = new StringBuilder();

		private boolean hasData;

		private @Nullable String event;

		SseDecoder(int maxSize, String eventType) {
			this.maxSize = maxSize;
			this.eventType = eventType;
		}

		List<String> decode(byte[] chunk) throws IOException {
			List<String> events = new ArrayList<>();
			for (byte b : chunk) {
				if (b == '\n') {
					line(events);
				}
				else if (this.line.size() + this.data.length() >= this.maxSize) {
					throw tooLarge(this.maxSize);
				}
				else {
					this.line.write(b);
				}
			}
			return events;
		}

		private void line(List<String> events) {
			String text = this.line.toString(StandardCharsets.UTF_8);
			this.line.reset();
			if (text.endsWith("\r")) {
				text = text.substring(0, text.length() - 1);
			}
			if (text.isEmpty()) {
				// a blank line dispatches the event
				if (this.hasData && this.eventType.equals(this.event == null ? "message" : this.event)) {
					events.add(this.data.toString());
				}
				this.data.setLength(0);
				this.hasData = false;
				this.event = null;
				return;
			}
			int colon = text.indexOf(':');
			String field = colon < 0 ? text : text.substring(0, colon);
			String value = colon < 0 ? "" : text.substring(colon + 1);
			if (value.startsWith(" ")) {
				value = value.substring(1);
			}
			if ("event".equals(field)) {
				this.event = value;
			}
			else if ("data".equals(field)) {
				if (this.hasData) {
					this.data.append('\n');
				}
				this.data.append(value);
				this.hasData = true;
			}
		}

	}

}
