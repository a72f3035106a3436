/*
 * Integration tests for the blocking client, one or more per operation, each against the Python
 * server over stdio. Each test builds its client through client(), which records the transport so
 * close() can end the server process afterwards. The static helpers pull text out of tool and
 * prompt results, and the async tests reuse them along with THREE_GUESTS.
 */
package io.modelcontextprotocol.modern.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.StandIn;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.modern.McpException;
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

/** Each client operation through the blocking client over stdio against the stand-in. */
class McpSyncClientTest {

	/**
	 * An accepted form answer of three guests, shared with the async tests.
	 */
	static final ElicitResult THREE_GUESTS = new ElicitResult(ElicitResult.Action.ACCEPT, Map.of("guests", 3));

	private final List<StdioMcpClientTransport> transports = new ArrayList<>();

	@AfterEach
	void close() {
		this.transports.forEach(StdioMcpClientTransport::close);
	}

	/**
	 * The transport is recorded before the builder is returned, so it is closed even if building
	 * or the test fails.
	 */
	private McpClient.SyncBuilder client(String... options) {
		StdioMcpClientTransport transport = StandIn.stdio(options);
		this.transports.add(transport);
		return McpClient.sync(transport).clientInfo(new McpSchema.Implementation("test", "1.0"));
	}

	/**
	 * Takes the first content item of a tool result as text and throws for any other result or
	 * content type.
	 */
	static String text(McpSchema.Result result) {
		return ((McpSchema.TextContent) ((McpSchema.CallToolResult) result).content().get(0)).text();
	}

	/**
	 * Takes the text of the first message of a prompt result.
	 */
	static String promptText(McpSchema.Result result) {
		return ((McpSchema.TextContent) ((McpSchema.GetPromptResult) result).messages().get(0).content()).text();
	}

	static List<String> names(List<McpSchema.Tool> tools) {
		return tools.stream().map(McpSchema.Tool::name).toList();
	}

	@Test
	void discoverIsKeptForItsTtl() throws Exception {
		// With a 300 ms TTL, the same discovery object is returned until it expires.
		McpSyncClient client = client("--ttl-ms", "300").build();
		McpSchema.DiscoverResult first = client.discover();
		assertEquals("mcp-stub", first.serverInfo().name());
		assertSame(first, client.discover());
		// Sleeping 400 ms outlives the 300 ms TTL, so discovery is fetched again.
		Thread.sleep(400);
		assertNotSame(first, client.discover());
	}

	@Test
	void listsOnePageAtATime() {
		McpSyncClient client = client().build();
		McpSchema.ListToolsResult first = client.tools().list();
		// tools() returns one page, and its nextCursor fetches the next.
		assertEquals(List.of("add", "echo"), names(first.tools()));
		assertEquals(List.of("book_table", "sign_in"), names(client.tools().cursor(first.nextCursor()).list().tools()));
		assertEquals("greet", client.prompts().list().prompts().get(0).name());
		assertEquals("note://1", client.resources().list().resources().get(0).uri());
		assertEquals("note://{id}", client.resourceTemplates().list().resourceTemplates().get(0).uriTemplate());
	}

	@Test
	void listToolsWalksEveryPageAndKeepsTheListing() {
		McpSyncClient client = client().build();
		// listTools() follows cursors to the end, so the merged result has all nine tools and no
		// cursor.
		McpSchema.ListToolsResult all = client.listTools().list();
		assertEquals(9, all.tools().size());
		assertNull(all.nextCursor());
		// The merged listing is reused until skipCache forces a new walk.
		assertSame(all, client.listTools().list());
		assertNotSame(all, client.listTools().skipCache().list());
		// The tools span more than two pages, so a bound of 2 fails.
		McpSyncClient bounded = client().maxListPages(2).build();
		assertThrows(McpInvalidResultException.class, () -> bounded.listTools().list());
	}

	@Test
	void callAnswersInputRounds() {
		// The client-wide handler answers three guests, and up to three rounds are allowed.
		McpSyncClient client = client().formElicitation(request -> THREE_GUESTS).maxInputRounds(3).build();
		assertEquals("Booked a table for 3 on Fri", text(client.tool("book_table").arguments(Map.of("date", "Fri")).call()));
		// A per-call handler replaces the client's; here it declines, so the booking is declined.
		assertEquals("Booking declined", text(client.tool("book_table")
			.arguments(Map.of("date", "Fri"))
			.formElicitation(request -> new ElicitResult(ElicitResult.Action.DECLINE, null))
			.call()));
		assertEquals("Signed in", text(client.tool("sign_in")
			.urlElicitation(request -> new ElicitResult(ElicitResult.Action.ACCEPT, null))
			.call()));
		// Three polls fit in three rounds; four exceed them, and the exception reports the limit
		// of 3.
		assertEquals("Job done after 3 polls", text(client.tool("wait_for_job").arguments(Map.of("polls", 3)).call()));
		McpInputRoundsExceededException exceeded = assertThrows(McpInputRoundsExceededException.class,
				() -> client.tool("wait_for_job").arguments(Map.of("polls", 4)).call());
		assertEquals(3, exceeded.maxRounds());
		McpInputHandlerMissingException missing = assertThrows(McpInputHandlerMissingException.class,
				() -> client().build().prompt("greet").get());
		assertEquals("name", missing.inputKey());
	}

	@Test
	void callOnceThenResumeByHand() {
		McpSyncClient client = client().formElicitation(request -> THREE_GUESTS).build();
		McpSyncClient.ToolSpec booking = client.tool("book_table").arguments(Map.of("date", "Sat"));
		// callOnce stops at the first reply, a question keyed guests.
		McpSchema.InputRequiredResult round = assertInstanceOf(McpSchema.InputRequiredResult.class, booking.callOnce());
		assertTrue(round.inputRequests().containsKey("guests"));
		// Sending the answer of 5 with the round's requestState finishes in one more round, so
		// callOnce returns the final result.
		assertEquals("Booked a table for 5 on Sat", text(booking
			.inputResponses(Map.of("guests", new ElicitResult(ElicitResult.Action.ACCEPT, Map.of("guests", 5))))
			.requestState(round.requestState())
			.callOnce()));
		McpSyncClient.PromptSpec greeting = client.prompt("greet");
		// Prompts follow the same pattern: getOnce returns the question, and get with the answer
		// and state resumes it.
		McpSchema.InputRequiredResult ask = assertInstanceOf(McpSchema.InputRequiredResult.class, greeting.getOnce());
		assertEquals("Hello, Ada!", promptText(greeting
			.inputResponses(Map.of("name", new ElicitResult(ElicitResult.Action.ACCEPT, Map.of("name", "Ada"))))
			.requestState(ask.requestState())
			.get()));
	}

	@Test
	void readsAResource() {
		McpSyncClient client = client().build();
		assertEquals(new McpSchema.TextResourceContents("note://2", "text/plain", "Call Ada"),
				client.resource("note://2").read().contents().get(0));
		// readOnce gives the read result directly for a resource that needs no input.
		assertInstanceOf(McpSchema.ReadResourceResult.class, client.resource("note://3").readOnce());
		// An unknown resource fails with the server's code -32002 in the McpException.
		assertEquals(-32002, assertThrows(McpException.class, () -> client.resource("note://9").read()).error().code());
	}

	@Test
	void getsAPrompt() {
		McpSyncClient client = client()
			.formElicitation(request -> new ElicitResult(ElicitResult.Action.ACCEPT, Map.of("name", "Grace")))
			.build();
		assertEquals("Write a haiku about rain.", promptText(client.prompt("haiku").arguments(Map.of("topic", "rain")).get()));
		// Without arguments, greet asks for a name and the handler answers Grace.
		assertEquals("Hello, Grace!", promptText(client.prompt("greet").get()));
		// Given the name as an argument, greet needs no question, so getOnce returns the final
		// prompt.
		assertEquals("Hello, Linus!", promptText(client.prompt("greet").arguments(Map.of("name", "Linus")).getOnce()));
	}

	@Test
	void completesPromptAndTemplateArguments() {
		McpSyncClient client = client().build();
		// Prefix g completes to Grace for the greet prompt's name argument.
		assertEquals(List.of("Grace"), client.completion(new McpSchema.PromptReference("greet"), "name", "g")
			.complete()
			.completion()
			.values());
		// An empty prefix for the template's id, with context passed along, yields 1, 2 and 3.
		assertEquals(List.of("1", "2", "3"), client.completion(new McpSchema.ResourceReference("note://{id}"), "id", "")
			.context(Map.of("owner", "ada"))
			.complete()
			.completion()
			.values());
	}

	@Test
	void listenReceivesChangesAndDropsTheKeptTools() throws Exception {
		McpSyncClient client = client().build();
		LinkedBlockingQueue<SubscriptionEvent> events = new LinkedBlockingQueue<>();
		// The Listening handle is closed by try-with-resources, ending the subscription after the
		// checks.
		try (McpSyncClient.Listening listening = client.listen()
			.toolsChanged()
			.promptsChanged()
			.resourcesChanged()
			.resourceUpdates("note://1")
			.filter("weather", true)
			.open(events::add)) {
			SubscriptionEvent.Subscribed subscribed = (SubscriptionEvent.Subscribed) events.poll(5, TimeUnit.SECONDS);
			// missing lists the requested parts the server did not honour, here only the custom
			// weather filter.
			assertEquals(McpSchema.SubscriptionFilter.EMPTY.with("weather", true), subscribed.missing());
			// The tool listing is cached before the change.
			McpSchema.ListToolsResult kept = client.listTools().list();
			change(client, "tools", null);
			assertEquals(new SubscriptionEvent.ToolsListChanged(), events.poll(5, TimeUnit.SECONDS));
			// After the tools-changed event, listTools returns one more tool, so the cached
			// listing was dropped rather than reused.
			assertEquals(kept.tools().size() + 1, client.listTools().list().tools().size());
			change(client, "prompts", null);
			assertEquals(new SubscriptionEvent.PromptsListChanged(), events.poll(5, TimeUnit.SECONDS));
			change(client, "resources", null);
			assertEquals(new SubscriptionEvent.ResourcesListChanged(), events.poll(5, TimeUnit.SECONDS));
			change(client, "resource", "note://1");
			assertEquals(new SubscriptionEvent.ResourceUpdated("note://1"), events.poll(5, TimeUnit.SECONDS));
		}
	}

	/**
	 * Asks the server's change tool to report a change of the given kind, adding uri only when one
	 * is given since Map.of rejects nulls.
	 */
	static void change(McpSyncClient client, String what, String uri) {
		client.tool("change").arguments(uri == null ? Map.of("what", what) : Map.of("what", what, "uri", uri)).call();
	}

	@Test
	void progressReachesTheClientListenerOrTheCallsOwn() {
		List<Double> clientWide = new CopyOnWriteArrayList<>();
		// The client-wide listener sees every notification of calls without their own listener.
		McpSyncClient client = client().progress(progress -> clientWide.add(progress.progress())).build();
		client.tool("count").arguments(Map.of("to", 3)).call();
		assertEquals(List.of(1.0, 2.0, 3.0), clientWide);
		List<String> perCall = new CopyOnWriteArrayList<>();
		// A per-call listener receives that call's messages instead of the client's, so clientWide
		// stays at 3.
		client.tool("count").arguments(Map.of("to", 2)).progress(progress -> perCall.add(progress.message())).call();
		assertEquals(List.of("1/2", "2/2"), perCall);
		assertEquals(3, clientWide.size());
	}

	@Test
	void perCallMetaAndTimeouts() {
		// The client-wide round timeout is 400 ms.
		McpSyncClient client = client().roundTimeout(Duration.ofMillis(400)).build();
		McpSchema.CallToolResult echoed = client.tool("echo")
			.arguments(Map.of("text", "hi"))
			.meta(Map.of("trace", "t-1"))
			.call();
		// The echo tool returns the meta it received under structuredContent.meta.
		assertEquals(Map.of("trace", "t-1"), ((Map<?, ?>) echoed.structuredContent()).get("meta"));
		// meta rejects reserved keys such as progressToken and the clientInfo key as soon as they
		// are set, before any call.
		assertThrows(IllegalArgumentException.class, () -> client.tool("echo").meta(Map.of("progressToken", 1)));
		assertThrows(IllegalArgumentException.class,
				() -> client.tool("echo").meta(Map.of("io.modelcontextprotocol/clientInfo", 1)));
		McpSyncClient.ToolSpec sleep = client.tool("sleep").arguments(Map.of("ms", 800));
		// An 800 ms sleep exceeds the 400 ms round timeout.
		assertEquals(McpTimeoutException.Kind.ROUND, assertThrows(McpTimeoutException.class, sleep::call).kind());
		// A 200 ms call timeout runs out before the 400 ms round timeout, so the kind is CALL.
		assertEquals(McpTimeoutException.Kind.CALL, assertThrows(McpTimeoutException.class,
				() -> sleep.callTimeout(Duration.ofMillis(200)).call()).kind());
		// sleep still has no call timeout, and a 5 s round timeout lets the 800 ms sleep finish.
		assertEquals("Slept 800 ms", text(sleep.roundTimeout(Duration.ofSeconds(5)).call()));
	}

	@Test
	void renegotiatesTheProtocolVersionOnceAndKeepsIt() throws Exception {
		List<String> stderr = new CopyOnWriteArrayList<>();
		// The server accepts 2027-01-01 and 2026-07-28, and its stderr is kept to count
		// rejections.
		StdioMcpClientTransport transport = StdioMcpClientTransport
			.builder(new ServerParameters("python3", List.of(StandIn.SCRIPT, "--versions", "2027-01-01,2026-07-28"),
					Map.of()))
			.stderrConsumer(stderr::add)
			.start();
		this.transports.add(transport);
		// The client's first choice, 2027-02-02, is not accepted by the server, so the only shared
		// version is 2026-07-28.
		McpSyncClient client = McpClient.sync(transport).protocolVersions(List.of("2027-02-02", "2026-07-28")).build();
		// Two calls check that the agreed version is used both times.
		for (int i = 0; i < 2; i++) {
			McpSchema.CallToolResult echoed = client.tool("echo").arguments(Map.of("text", "v")).call();
			assertEquals("2026-07-28", ((Map<?, ?>) echoed.structuredContent()).get("protocolVersion"));
		}
		// Gives the server time to flush its stderr lines before they are counted.
		Thread.sleep(300);
		// Only one rejection line appears, so the version was renegotiated once and kept for the
		// second call.
		assertEquals(1, stderr.stream().filter(line -> line.startsWith("unsupported protocol version")).count());
		// With no shared version, discovery fails with code -32022.
		McpSyncClient noShared = client("--versions", "2027-01-01").build();
		assertEquals(-32022, assertThrows(McpException.class, noShared::discover).error().code());
	}

	@Test
	void errorsCarryTheServersCode() {
		McpSyncClient client = client().build();
		// book_table needs form elicitation, which this client lacks, and the exception lists it
		// among the required capabilities.
		McpMissingClientCapabilityException missing = assertThrows(McpMissingClientCapabilityException.class,
				() -> client.tool("book_table").arguments(Map.of("date", "Sun")).call());
		assertTrue(missing.requiredCapabilities().supportsElicitationForm());
		// An unknown tool fails with the base McpException rather than a subclass, carrying
		// -32602.
		McpException unknown = assertThrows(McpException.class, () -> client.tool("nope").call());
		assertEquals(McpException.class, unknown.getClass());
		assertEquals(-32602, unknown.error().code());
	}

}
