/*
 * Integration tests for the reactive client, each building a client over stdio to the Python
 * server and blocking on the returned Mono or collecting a Flux. They cover cached discovery and
 * listings, answering input rounds automatically or one round at a time, subscription events,
 * progress, and the round and call timeouts. Every transport opened is recorded and closed after
 * each test.
 */
package io.modelcontextprotocol.modern.client;

import static io.modelcontextprotocol.modern.client.McpSyncClientTest.THREE_GUESTS;
import static io.modelcontextprotocol.modern.client.McpSyncClientTest.promptText;
import static io.modelcontextprotocol.modern.client.McpSyncClientTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.modelcontextprotocol.StandIn;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.McpSchema.ElicitResult;
import io.modelcontextprotocol.modern.client.transport.StdioMcpClientTransport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

/** The operations whose path differs in the reactive client, over stdio against the stand-in. */
class McpAsyncClientTest {

	/**
	 * Every transport a test opens, so close() can end each server process after the test.
	 */
	private final List<StdioMcpClientTransport> transports = new ArrayList<>();

	@AfterEach
	void close() {
		this.transports.forEach(StdioMcpClientTransport::close);
	}

	/**
	 * Registers the transport before returning the builder so it is closed even if the test fails
	 * while building.
	 */
	private McpClient.AsyncBuilder client(String... options) {
		StdioMcpClientTransport transport = StandIn.stdio(options);
		this.transports.add(transport);
		return McpClient.async(transport).clientInfo(new McpSchema.Implementation("test", "1.0"));
	}

	@Test
	void discoverAndListToolsAreKeptForTheirTtl() throws Exception {
		// Results are kept for 300 ms, so the identity checks below hold only inside that window.
		McpAsyncClient client = client("--ttl-ms", "300").build();
		McpSchema.DiscoverResult discovered = client.discover().block();
		McpSchema.ListToolsResult tools = client.listTools().list().block();
		// Nine tools come from walking all pages.
		assertEquals(9, tools.tools().size());
		assertSame(discovered, client.discover().block());
		assertSame(tools, client.listTools().list().block());
		// 400 ms passes the 300 ms TTL, so both the discovery and the listing are fetched again.
		Thread.sleep(400);
		assertNotSame(discovered, client.discover().block());
		assertNotSame(tools, client.listTools().list().block());
		assertEquals("haiku", client.prompts().list().block().prompts().get(1).name());
	}

	@Test
	void callAnswersInputRounds() {
		// Every form question gets three guests, and at most two input rounds are allowed.
		McpAsyncClient client = client().formElicitation(request -> Mono.just(THREE_GUESTS)).maxInputRounds(2).build();
		assertEquals("Booked a table for 3 on Mon",
				text(client.tool("book_table").arguments(Map.of("date", "Mon")).call().block()));
		// A per-call URL handler that cancels makes the tool report the cancel in its text, not an
		// error.
		assertEquals("Not signed in (cancel)", text(client.tool("sign_in")
			.urlElicitation(request -> Mono.just(new ElicitResult(ElicitResult.Action.CANCEL, null)))
			.call()
			.block()));
		assertEquals("Job done after 2 polls",
				text(client.tool("wait_for_job").arguments(Map.of("polls", 2)).call().block()));
		// Three polls need more rounds than the limit of 2, so the call fails.
		assertThrows(McpInputRoundsExceededException.class,
				() -> client.tool("wait_for_job").arguments(Map.of("polls", 3)).call().block());
		McpAsyncClient plain = client().build();
		// greet asks for a name with no form handler configured, which fails as a missing handler.
		assertThrows(McpInputHandlerMissingException.class, () -> plain.prompt("greet").get().block());
		// sign_in on a client without a URL handler fails as a missing client capability instead.
		assertThrows(McpMissingClientCapabilityException.class,
				() -> plain.tool("sign_in").call().block());
	}

	@Test
	void onceCallsReturnTheInputRound() {
		McpAsyncClient client = client().formElicitation(request -> Mono.just(THREE_GUESTS)).build();
		McpAsyncClient.ToolSpec booking = client.tool("book_table").arguments(Map.of("date", "Tue"));
		// callOnce returns the server's first reply, here the question, without answering it.
		McpSchema.InputRequiredResult round = assertInstanceOf(McpSchema.InputRequiredResult.class,
				booking.callOnce().block());
		// The hand-supplied answer of 6 decides the result, not the client handler's 3.
		assertEquals("Booked a table for 6 on Tue", text(booking
			.inputResponses(Map.of("guests", new ElicitResult(ElicitResult.Action.ACCEPT, Map.of("guests", 6))))
			.requestState(round.requestState())
			.call()
			.block()));
		assertInstanceOf(McpSchema.InputRequiredResult.class, client.prompt("greet").getOnce().block());
		assertEquals("Buy milk", ((McpSchema.TextResourceContents) ((McpSchema.ReadResourceResult) client
			.resource("note://1")
			.readOnce()
			.block()).contents().get(0)).text());
		assertEquals("Write a haiku about snow.",
				promptText(client.prompt("haiku").arguments(Map.of("topic", "snow")).get().block()));
		assertEquals(List.of("Alan"), client.completion(new McpSchema.PromptReference("greet"), "name", "al")
			.complete()
			.block()
			.completion()
			.values());
	}

	@Test
	void eventsReceiveChanges() throws Exception {
		McpAsyncClient client = client().build();
		LinkedBlockingQueue<SubscriptionEvent> events = new LinkedBlockingQueue<>();
		// The first event is Subscribed, followed by one event per change the server reports.
		Disposable listening = client.listen().toolsChanged().resourceUpdates("note://2").events().subscribe(events::add);
		try {
			SubscriptionEvent.Subscribed subscribed = (SubscriptionEvent.Subscribed) events.poll(5, TimeUnit.SECONDS);
			assertEquals(List.of("note://2"), subscribed.honoured().resourceSubscriptionsOrEmpty());
			client.tool("change").arguments(Map.of("what", "resource", "uri", "note://2")).call().block();
			assertEquals(new SubscriptionEvent.ResourceUpdated("note://2"), events.poll(5, TimeUnit.SECONDS));
			client.tool("change").arguments(Map.of("what", "tools")).call().block();
			assertEquals(new SubscriptionEvent.ToolsListChanged(), events.poll(5, TimeUnit.SECONDS));
		}
		finally {
			// Disposing ends the subscription even when an assertion fails.
			listening.dispose();
		}
	}

	@Test
	void progressAndTimeouts() {
		List<Double> seen = new CopyOnWriteArrayList<>();
		// The progress handler returns a Mono, which the client subscribes to for each
		// notification.
		McpAsyncClient client = client().progress(progress -> Mono.fromRunnable(() -> seen.add(progress.progress())))
			.callTimeout(Duration.ofMillis(400))
			.build();
		client.tool("count").arguments(Map.of("to", 2)).call().block();
		assertEquals(List.of(1.0, 2.0), seen);
		McpAsyncClient.ToolSpec sleep = client.tool("sleep").arguments(Map.of("ms", 3000));
		// 200 ms per round ends a 3000 ms sleep first, so the kind is ROUND; sleep itself keeps no
		// round timeout, since the next call reports CALL.
		assertEquals(McpTimeoutException.Kind.ROUND, assertThrows(McpTimeoutException.class,
				() -> sleep.roundTimeout(Duration.ofMillis(200)).call().block()).kind());
		// Without a round timeout, the 400 ms call timeout ends the 3000 ms sleep.
		assertEquals(McpTimeoutException.Kind.CALL,
				assertThrows(McpTimeoutException.class, () -> sleep.call().block()).kind());
	}

}
