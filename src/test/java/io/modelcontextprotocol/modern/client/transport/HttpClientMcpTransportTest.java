/*
 * Drives the Streamable HTTP client transport against a StandIn server process. transport(...)
 * starts that server with the given options and returns a builder aimed at its URL, and stop
 * closes it after each test, so a test reaches the same process again through this.server.url().
 * The tests cover replies sent as JSON and as event streams, progress and subscription events,
 * mirroring of request headers, the single retry after a stale header annotation, and request
 * customizers and authorization handlers that read the transport context. They also cover HTTP
 * status errors, the response size bound, responses lost when the server dies, and how header
 * values are encoded.
 */
package io.modelcontextprotocol.modern.client.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.StandIn;
import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.client.McpAsyncClient;
import io.modelcontextprotocol.modern.client.McpClient;
import io.modelcontextprotocol.modern.client.McpResponseLostException;
import io.modelcontextprotocol.modern.client.McpSyncClient;
import io.modelcontextprotocol.modern.client.SubscriptionEvent;
import io.modelcontextprotocol.modern.server.transport.McpHeaderDecoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

/** Clients over Streamable HTTP against the stand-in. */
class HttpClientMcpTransportTest {

	/**
	 * Set by transport(...) and closed by stop; stop sees only the server stored last, so each
	 * test calls transport(...) at most once and builds its other clients from this.server.url().
	 */
	private StandIn.Http server;

	@AfterEach
	void stop() throws Exception {
		// The header-encoding test never starts a server, so the field can still be null here.
		if (this.server != null) {
			this.server.close();
		}
	}

	private HttpClientMcpTransport.Builder transport(String... options) throws IOException {
		this.server = StandIn.http(options);
		return HttpClientMcpTransport.builder(this.server.url());
	}

	/**
	 * Casts the first content item to TextContent, so a result without content fails with an
	 * exception rather than an assertion message.
	 */
	private static String text(McpSchema.CallToolResult result) {
		return ((McpSchema.TextContent) result.content().get(0)).text();
	}

	@Test
	void roundsAnsweredByJsonAndByEventStreams() throws Exception {
		// Keeps progress messages in arrival order, which the list comparison below depends on.
		List<String> progress = new CopyOnWriteArrayList<>();
		McpSyncClient client = McpClient.sync(transport().build()).progress(p -> progress.add(p.message())).build();
		assertEquals("5", text(client.tool("add").arguments(Map.of("a", 2, "b", 3)).call()));
		// count reports progress before its result, and the three messages asserted next come from
		// this call alone.
		assertEquals("Counted to 3", text(client.tool("count").arguments(Map.of("to", 3)).call()));
		assertEquals(List.of("1/3", "2/3", "3/3"), progress);
		McpAsyncClient async = McpClient.async(HttpClientMcpTransport.builder(this.server.url()).build()).build();
		LinkedBlockingQueue<SubscriptionEvent> events = new LinkedBlockingQueue<>();
		// Listen events are queued so the test can wait for each one with a timeout.
		Disposable listening = async.listen().promptsChanged().events().subscribe(events::add);
		try {
			// Waiting for Subscribed first means the prompts change below cannot fire before the
			// listener is registered.
			assertInstanceOf(SubscriptionEvent.Subscribed.class, events.poll(5, TimeUnit.SECONDS));
			// The change tool with what=prompts makes the server send a prompts list change down
			// the open listen stream.
			async.tool("change").arguments(Map.of("what", "prompts")).call().block();
			assertInstanceOf(SubscriptionEvent.PromptsListChanged.class, events.poll(5, TimeUnit.SECONDS));
		}
		finally {
			// Disposing in finally ends the listen stream even when an assertion above fails.
			listening.dispose();
		}
	}

	@Test
	void mirrorsHeadersAndRetriesAStaleAnnotationOnce() throws Exception {
		List<McpHttpRequestHeaders> sent = new CopyOnWriteArrayList<>();
		// The customizer records every request's headers and returns an empty Mono, so it only
		// observes and leaves the request unchanged.
		McpSyncClient client = McpClient.sync(transport().requestCustomizer((request, headers, context) -> {
			sent.add(headers);
			return Mono.empty();
		}).build()).build();
		assertEquals("hi (Zürich)", text(client.tool("echo").arguments(Map.of("text", "hi", "region", "Zürich")).call()));
		// The last recorded entry belongs to the tools/call just made.
		McpHttpRequestHeaders call = sent.get(sent.size() - 1);
		assertEquals(List.of("tools/call"), call.get("Mcp-Method"));
		assertEquals(List.of("echo"), call.get("Mcp-Name"));
		assertEquals(List.of("2026-07-28"), call.get("MCP-Protocol-Version"));
		// Zürich has a non-ASCII character, so it is mirrored as =?base64?…?= around its UTF-8
		// bytes, while plain Paris below is sent raw.
		assertEquals(List.of("=?base64?" + Base64.getEncoder().encodeToString("Zürich".getBytes(StandardCharsets.UTF_8))
				+ "?="), call.get("Mcp-Param-Region"));
		assertEquals("hi (Paris)", text(client.tool("echo").arguments(Map.of("text", "hi", "region", "Paris")).call()));
		assertEquals(List.of("Paris"), sent.get(sent.size() - 1).get("Mcp-Param-Region"));
		// A resource read mirrors its URI into Mcp-Name, and a prompt get below mirrors the prompt
		// name.
		client.resource("note://1").read();
		assertEquals(List.of("note://1"), sent.get(sent.size() - 1).get("Mcp-Name"));
		client.prompt("haiku").arguments(Map.of("topic", "tea")).get();
		assertEquals(List.of("haiku"), sent.get(sent.size() - 1).get("Mcp-Name"));

		// The region property of this local tool copy declares header Zone. The first call
		// therefore sends Mcp-Param-Zone, and the client then retries once with the
		// Mcp-Param-Region header the server expects, which is why exactly two tools/call requests
		// are counted.
		McpSchema.Tool stale = new McpSchema.Tool("echo", null, Map.of("type", "object", "properties",
				Map.of("text", Map.of("type", "string"), "region", Map.of("type", "string", "x-mcp-header", "Zone"))));
		// Clearing the list keeps the count below to the requests of the retried call.
		sent.clear();
		assertEquals("hi (Oslo)", text(client.tool(stale).arguments(Map.of("text", "hi", "region", "Oslo")).call()));
		// Only tools/call entries are kept, because the retry may bring other requests between the
		// two calls.
		List<McpHttpRequestHeaders> calls = sent.stream()
			.filter(headers -> headers.get("Mcp-Method").equals(List.of("tools/call")))
			.toList();
		assertEquals(2, calls.size());
		assertEquals(List.of("Oslo"), calls.get(0).get("Mcp-Param-Zone"));
		assertEquals(List.of("Oslo"), calls.get(1).get("Mcp-Param-Region"));
		List<String> listed = client.listTools().list().tools().stream().map(McpSchema.Tool::name).toList();
		assertEquals(8, listed.size());
		assertFalse(listed.contains("bad_header"));
	}

	@Test
	void customizersSeeTheContextAndAuthorizationErrorsMayRetry() throws Exception {
		// Tokens are keyed by the context's user. ada starts with a value the server rejects, so
		// her first request gets a 401.
		Map<Object, String> tokens = new ConcurrentHashMap<>(Map.of("ada", "stale"));
		// fromSync wraps a synchronous customizer that builds the Authorization header from the
		// user found in the transport context.
		McpHttpRequestCustomizer bearer = McpHttpRequestCustomizer.fromSync((request, headers,
				context) -> headers.set("Authorization", "Bearer " + tokens.get(context.get("user"))));
		AtomicInteger handled = new AtomicInteger();
		// The server is started with --token, so only that bearer value is accepted.
		HttpClientMcpTransport fixing = transport("--token", "s3cret").requestCustomizer(bearer)
			.authorizationErrorHandler(McpHttpAuthorizationErrorHandler.fromSync((request, response, context) -> {
				handled.incrementAndGet();
				// A 401 stores the token the server accepts and any other status stores a
				// placeholder. Returning true asks the transport to resend the request.
				tokens.put(context.get("user"), response.statusCode() == 401 ? "s3cret" : "?");
				return true;
			}))
			.build();
		McpTransportContext ada = McpTransportContext.EMPTY.putAll(Map.of("user", "ada"));
		McpSyncClient client = McpClient.sync(fixing).transportContextProvider(() -> ada).build();
		assertEquals("5", text(client.tool("add").arguments(Map.of("a", 2, "b", 3)).call()));
		// Only one 401 occurs: the retried request succeeds, and later requests read the fixed
		// token from the map.
		assertEquals(1, handled.get());

		// Resetting to the rejected token makes the next two clients start out failing.
		tokens.put("ada", "stale");
		McpSyncClient unhandled = McpClient
			.sync(HttpClientMcpTransport.builder(this.server.url()).requestCustomizer(bearer).build())
			.transportContextProvider(() -> ada)
			.build();
		// Without an authorization handler the 401 reaches the caller as McpHttpStatusException,
		// which keeps the status, body and response headers.
		McpHttpStatusException denied = assertThrows(McpHttpStatusException.class, unhandled::discover);
		assertEquals(401, denied.statusCode());
		assertEquals("Unauthorized", denied.body());
		assertEquals(Optional.of("text/plain"), denied.headers().firstValue("Content-Type"));

		McpSyncClient stubborn = McpClient.sync(HttpClientMcpTransport.builder(this.server.url())
			.requestCustomizer(bearer)
			.authorizationErrorHandler((request, response, context) -> {
				handled.incrementAndGet();
				return Mono.just(true);
			})
			.build()).transportContextProvider(() -> ada).build();
		assertEquals(401, assertThrows(McpHttpStatusException.class, stubborn::discover).statusCode());
		// The count rises from 1 to 2: the stubborn client's handler ran once, and the second 401
		// was thrown instead of retried again.
		assertEquals(2, handled.get());
	}

	@Test
	void statusErrorsOversizedRepliesAndLostResponses() throws Exception {
		HttpClientMcpTransport.Builder transport = transport();
		// Swapping /mcp for /nope sends the client to a path the server does not serve, which
		// gives a 404 status exception.
		McpSyncClient wrongPath = McpClient
			.sync(HttpClientMcpTransport.builder(this.server.url().replace("/mcp", "/nope")).build())
			.build();
		assertEquals(404, assertThrows(McpHttpStatusException.class, wrongPath::discover).statusCode());
		// The discover reply is larger than 64 bytes, so it is reported as a lost response rather
		// than parsed.
		McpSyncClient small = McpClient
			.sync(HttpClientMcpTransport.builder(this.server.url()).maxResponseSize(64).build())
			.build();
		assertThrows(McpResponseLostException.class, small::discover);
		McpAsyncClient client = McpClient.async(transport.build()).build();
		CompletableFuture<McpSchema.CallToolResult> sleeping = client.tool("sleep")
			.arguments(Map.of("ms", 5000))
			.call()
			.toFuture();
		// The pause lets the sleep request reach the server before the process is destroyed.
		Thread.sleep(500);
		// Killing the server cuts the open connection. The pending future then fails with an
		// ExecutionException whose cause is McpResponseLostException.
		this.server.process().destroy();
		ExecutionException lost = assertThrows(ExecutionException.class, () -> sleeping.get(5, TimeUnit.SECONDS));
		assertInstanceOf(McpResponseLostException.class, lost.getCause());
	}

	@Test
	void headerValuesGoRawOnlyWhenAHeaderCarriesThemAsIs() {
		// A plain ASCII value with an inner space goes raw. Leading or trailing whitespace,
		// control characters, non-ASCII text and values already shaped like the encoded form are
		// base64-wrapped, and decodeValue returns each original.
		assertEquals("eu west", McpHeaderMirror.encode("eu west"));
		for (String value : List.of(" padded", "tab\t", "Zürich", "=?base64?eA==?=", "line\nbreak")) {
			assertTrue(McpHeaderMirror.encode(value).startsWith("=?base64?"), value);
			assertEquals(value, McpHeaderDecoder.decodeValue(McpHeaderMirror.encode(value)));
		}
	}

}
