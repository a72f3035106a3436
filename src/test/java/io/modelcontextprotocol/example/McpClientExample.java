/*
 * Command-line client that connects over HTTP when --http is given and otherwise spawns the Python
 * server over stdio. It builds a blocking client whose form handler always accepts with the
 * --guests number and whose progress handler prints each message. It then runs one call of each
 * kind in turn: discovery, tool listing, three tool calls, a resource read, a prompt and a
 * completion. The transport is closed in finally even when a call throws.
 */
package io.modelcontextprotocol.example;

import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.client.McpClient;
import io.modelcontextprotocol.modern.client.McpSyncClient;
import io.modelcontextprotocol.modern.client.transport.HttpClientMcpTransport;
import io.modelcontextprotocol.modern.client.transport.McpClientTransport;
import io.modelcontextprotocol.modern.client.transport.StdioMcpClientTransport;

import java.util.List;
import java.util.Map;

/**
 * Runs a blocking client against the stand-in server of stubs/: over stdio by default,
 * over HTTP with {@code --http URL}. Options: {@code --add A B}, {@code --date D},
 * {@code --guests N} (the answer to the booking's question), {@code --topic T}.
 */
public final class McpClientExample {

	public static void main(String[] args) throws Exception {
		String http = null;
		String date = "2026-12-24";
		String topic = "winter";
		int a = 2;
		int b = 3;
		int guests = 4;
		// Each option consumes its values through ++i, so an option given last without its value
		// throws ArrayIndexOutOfBoundsException, and a non-numeric --add or --guests value throws
		// NumberFormatException.
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--http" -> http = args[++i];
				case "--add" -> {
					a = Integer.parseInt(args[++i]);
					b = Integer.parseInt(args[++i]);
				}
				case "--date" -> date = args[++i];
				case "--guests" -> guests = Integer.parseInt(args[++i]);
				case "--topic" -> topic = args[++i];
				default -> throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		// With --http the HTTP transport is only built; otherwise the stdio builder's start()
		// spawns python3 on the script at once.
		McpClientTransport transport = http != null ? HttpClientMcpTransport.builder(http).build()
				: StdioMcpClientTransport
					.builder(new ServerParameters("python3", List.of("stubs/mcp_stub_server.py"), Map.of()))
					.start();
		// guests is reassigned in the loop and so cannot be captured by the lambda; this
		// effectively final copy can.
		int answer = guests;
		McpSyncClient client = McpClient.sync(transport)
			.clientInfo(new McpSchema.Implementation("mcp-example", "1.0"))
			.formElicitation(request -> {
				System.out.println("server asks: " + request.message() + " -> " + answer);
				// Every form request is accepted with the same content {"guests": answer},
				// whatever the message asks.
				return new McpSchema.ElicitResult(McpSchema.ElicitResult.Action.ACCEPT, Map.of("guests", answer));
			})
			.progress(progress -> System.out.println("progress: " + progress.message()))
			.build();
		// The server's book_table tool asks for guests as a form, so its call completes through
		// the handler above rather than returning a question.
		try {
			McpSchema.DiscoverResult server = client.discover();
			System.out.println("server: " + server.serverInfo() + ", versions " + server.supportedVersions());
			System.out.println("tools: " + client.listTools().list().tools().stream().map(McpSchema.Tool::name).toList());
			System.out.println("add: " + text(client.tool("add").arguments(Map.of("a", a, "b", b)).call()));
			System.out.println("book_table: " + text(client.tool("book_table").arguments(Map.of("date", date)).call()));
			System.out.println("count: " + text(client.tool("count").arguments(Map.of("to", 3)).call()));
			System.out.println("note://1: " + client.resource("note://1").read().contents());
			System.out.println("haiku: " + client.prompt("haiku").arguments(Map.of("topic", topic)).get().messages());
			System.out.println("complete greet name 'A': " + client
				.completion(new McpSchema.PromptReference("greet"), "name", "A").complete().completion().values());
		}
		finally {
			// Only a transport that implements AutoCloseable is closed; any other is left open.
			if (transport instanceof AutoCloseable closeable) {
				closeable.close();
			}
		}
	}

	private static String text(McpSchema.CallToolResult result) {
		// Reads only the first content item and casts it, so an empty content list or non-text
		// first item throws.
		return ((McpSchema.TextContent) result.content().get(0)).text();
	}

}
