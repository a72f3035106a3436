/*
 * Drives the stdio client transport, which speaks over a child process's pipes, against the
 * python3 StandIn.SCRIPT server. The tests spawn the server from ServerParameters, or run over the
 * streams of a process the test started itself. They check that concurrent calls and notifications
 * on one pipe reach their own callers, that disposing a call cancels it, and that close fails
 * pending calls and ends the child. awaitLine polls the captured stderr lines, which arrive off
 * the test thread. The last test checks McpStdio.readLine's length bound.
 */
package io.modelcontextprotocol.modern.client.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.StandIn;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.McpStdio;
import io.modelcontextprotocol.modern.client.McpAsyncClient;
import io.modelcontextprotocol.modern.client.McpClient;
import io.modelcontextprotocol.modern.client.McpResponseLostException;
import io.modelcontextprotocol.modern.client.SubscriptionEvent;

import java.io.StringReader;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

/** The stdio transport against the stand-in. */
class StdioMcpClientTransportTest {

	/**
	 * Polls every 100 ms, at most 50 times or about five seconds, until some line starts with the
	 * prefix, then asserts so a failure lists every line seen.
	 */
	private static void awaitLine(List<String> lines, String start) throws InterruptedException {
		for (int i = 0; i < 50 && lines.stream().noneMatch(line -> line.startsWith(start)); i++) {
			Thread.sleep(100);
		}
		assertTrue(lines.stream().anyMatch(line -> line.startsWith(start)), () -> lines + " lacks " + start);
	}


	@Test
	void spawnsTheServerWithArgsEnvAndStderr() throws Exception {
		List<String> stderr = new CopyOnWriteArrayList<>();
		// The --ttl-ms argument and MCP_STUB_VERSION variable come back in the discover result,
		// which shows that both arguments and environment reach the child.
		try (StdioMcpClientTransport transport = StdioMcpClientTransport
			.builder(new ServerParameters("python3", List.of(StandIn.SCRIPT, "--ttl-ms", "1234"),
					Map.of("MCP_STUB_VERSION", "9.9")))
			.stderrConsumer(stderr::add)
			.start()) {
			McpSchema.DiscoverResult discovered = McpClient.sync(transport).build().discover();
			assertEquals("9.9", discovered.serverInfo().version());
			assertEquals(1234, discovered.ttlMs());
			awaitLine(stderr, "mcp stub server ready on stdio");
		}
	}

	@Test
	void runsOverGivenStreams() throws Exception {
		// The transport gets only this process's streams. After close, waitFor asserts that the
		// process exits within five seconds.
		Process process = new ProcessBuilder("python3", StandIn.SCRIPT).start();
		StdioMcpClientTransport transport = StdioMcpClientTransport
			.builder(process.getInputStream(), process.getOutputStream())
			.start();
		assertEquals("mcp-stub", McpClient.sync(transport).build().discover().serverInfo().name());
		transport.close();
		assertTrue(process.waitFor(5, TimeUnit.SECONDS));
	}

	@Test
	void routesConcurrentMessagesToTheirOwnCalls() throws Exception {
		try (StdioMcpClientTransport transport = StandIn.stdio()) {
			McpAsyncClient client = McpClient.async(transport).build();
			LinkedBlockingQueue<SubscriptionEvent> events = new LinkedBlockingQueue<>();
			Disposable listening = client.listen().toolsChanged().events().subscribe(events::add);
			// Waiting for Subscribed keeps the tools change below from being missed.
			assertInstanceOf(SubscriptionEvent.Subscribed.class, events.poll(5, TimeUnit.SECONDS));
			List<String> fives = new CopyOnWriteArrayList<>();
			List<String> threes = new CopyOnWriteArrayList<>();
			// Four calls share one pipe at once. Each count call must receive only its own
			// progress, 1/5 to 5/5 and 1/3 to 3/3 with no mixing, while change also sends a tools
			// list notification to the listener.
			List<McpSchema.CallToolResult> results = Mono.zip(
					client.tool("count").arguments(Map.of("to", 5)).progress(p -> record(fives, p)).call(),
					client.tool("count").arguments(Map.of("to", 3)).progress(p -> record(threes, p)).call(),
					client.tool("change").arguments(Map.of("what", "tools")).call(),
					client.tool("sleep").arguments(Map.of("ms", 100)).call())
				.map(all -> List.of(all.getT1(), all.getT2(), all.getT3(), all.getT4()))
				.block(Duration.ofSeconds(10));
			assertEquals(4, results.size());
			assertEquals(List.of("1/5", "2/5", "3/5", "4/5", "5/5"), fives);
			assertEquals(List.of("1/3", "2/3", "3/3"), threes);
			assertInstanceOf(SubscriptionEvent.ToolsListChanged.class, events.poll(5, TimeUnit.SECONDS));
			listening.dispose();
		}
	}

	/**
	 * Progress callbacks return a Mono, and the message is recorded only when the client
	 * subscribes to it.
	 */
	private static Mono<Void> record(List<String> seen, McpSchema.ProgressParams progress) {
		return Mono.fromRunnable(() -> seen.add(progress.message()));
	}

	@Test
	void aDisposedCallIsCancelledAndCloseEndsTheServer() throws Exception {
		List<String> stderr = new CopyOnWriteArrayList<>();
		// A snapshot of the existing children lets the test pick out the spawned server as the one
		// new child.
		List<ProcessHandle> before = ProcessHandle.current().children().toList();
		StdioMcpClientTransport transport = StdioMcpClientTransport
			.builder(new ServerParameters("python3", List.of(StandIn.SCRIPT), Map.of()))
			.stderrConsumer(stderr::add)
			.start();
		ProcessHandle server = ProcessHandle.current()
			.children()
			.filter(child -> !before.contains(child))
			.findFirst()
			.orElseThrow();
		McpAsyncClient client = McpClient.async(transport).build();
		// The call is disposed 300 ms after it starts. The server then writes "cancelled request"
		// to stderr, which shows a cancellation was sent.
		Disposable sleeping = client.tool("sleep").arguments(Map.of("ms", 5000)).call().subscribe();
		Thread.sleep(300);
		sleeping.dispose();
		awaitLine(stderr, "cancelled request");
		CompletableFuture<McpSchema.CallToolResult> open = client.tool("sleep")
			.arguments(Map.of("ms", 5000))
			.call()
			.toFuture();
		Thread.sleep(300);
		// Closing while a second sleep is pending fails its future with McpResponseLostException,
		// and the server process is no longer alive afterwards.
		transport.close();
		ExecutionException lost = assertThrows(ExecutionException.class, () -> open.get(5, TimeUnit.SECONDS));
		assertInstanceOf(McpResponseLostException.class, lost.getCause());
		assertFalse(server.isAlive());
	}

	@Test
	void aLineOverTheBoundIsDroppedAndTheStreamGoesOn() throws Exception {
		// With a bound of 3, abc is returned whole. The over-long abcdefgh line yields empty
		// strings instead of its text, reading then resumes with xy, and null marks the end of
		// input.
		StringReader reader = new StringReader("abc\nabcdefgh\r\nxy");
		assertEquals("abc", McpStdio.readLine(reader, 3));
		assertEquals("", McpStdio.readLine(reader, 3));
		assertEquals("", McpStdio.readLine(reader, 3));
		assertEquals("xy", McpStdio.readLine(reader, 3));
		assertNull(McpStdio.readLine(reader, 3));
	}

}
