/*
 * Starts the Python server script SCRIPT for tests in one of two ways. One is as a child process
 * behind a stdio transport. The other is as a separate process serving HTTP, whose URL is read
 * from the first line the script prints. The Http record owns that second process and stops it
 * when closed, so it fits a try-with-resources block.
 */
package io.modelcontextprotocol;

import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.modern.client.transport.StdioMcpClientTransport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts the stand-in server of stubs/ for a test. */
public final class StandIn {

	public static final String SCRIPT = "stubs/mcp_stub_server.py";

	private StandIn() {
	}

	/** A stdio transport spawning the stand-in with the given options. */
	public static StdioMcpClientTransport stdio(String... options) {
		// The script path must come first so python3 runs it, with the caller's options after it;
		// stdio("--ttl-ms", "300") yields [SCRIPT, --ttl-ms, 300].
		List<String> args = new ArrayList<>(List.of(SCRIPT));
		args.addAll(List.of(options));
		// The empty stderr consumer drops every line the server writes to stderr.
		return StdioMcpClientTransport.builder(new ServerParameters("python3", args, Map.of()))
			.stderrConsumer(line -> {
			})
			.start();
	}

	/** The stand-in serving Streamable HTTP on a free port of 127.0.0.1. */
	public static Http http(String... options) throws IOException {
		// The options are appended after "--http 0", the argument the doc comment ties to serving
		// on a free port.
		List<String> command = new ArrayList<>(List.of("python3", SCRIPT, "--http", "0"));
		command.addAll(List.of(options));
		// stderr is discarded so only stdout is read, and its first line must be the URL.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Blocks until the script prints its first line; if the process ends before printing,
		// readLine returns null and url is null.
		String url = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
			.readLine();
		return new Http(process, url);
	}

	public record Http(Process process, String url) implements AutoCloseable {

		@Override
		public void close() throws InterruptedException {
			// destroy only asks the process to end, so waitFor makes close return only once it has
			// exited.
			this.process.destroy();
			this.process.waitFor();
		}

	}

}
