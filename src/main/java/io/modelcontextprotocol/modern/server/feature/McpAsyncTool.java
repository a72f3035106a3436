package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpAsyncResponse;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.util.Assert;

import reactor.core.publisher.Mono;

/**
 * A tool handler and the client {@link McpSchema.ClientCapabilities capabilities} it
 * needs to function, bundled as one value. A {@link McpAsyncToolRepository} returns the
 * tool for a name; its capabilities are visible to user code and to
 * {@link McpAsyncToolRepository#find} lookups, which must enforce them.
 *
 * @see McpAsyncToolRepository#find
 */
public final class McpAsyncTool {

	/**
	 * Immutable; all three fields are final and checked non-null, so a tool can be shared across
	 * concurrent calls.
	 */
	private final McpSchema.Tool definition;

	private final McpSchema.ClientCapabilities requiredCapabilities;

	private final Handler handler;

	private McpAsyncTool(McpSchema.Tool definition, McpSchema.ClientCapabilities requiredCapabilities,
			Handler handler) {
		// Checks run before assignment, so a null fails at construction rather than on tools/call.
		Assert.notNull(definition, "definition must not be null");
		Assert.notNull(requiredCapabilities, "requiredCapabilities must not be null");
		Assert.notNull(handler, "handler must not be null");
		this.definition = definition;
		this.requiredCapabilities = requiredCapabilities;
		this.handler = handler;
	}

	/**
	 * Create a tool that requires no client capabilities.
	 * @param definition the tool definition exposed in {@code tools/list}; must not be
	 * {@code null}
	 * @param handler the tool handler; must not be {@code null}
	 * @return the tool
	 */
	public static McpAsyncTool of(McpSchema.Tool definition, Handler handler) {
		// NONE keeps requiredCapabilities non-null for a tool that needs nothing from the client.
		return new McpAsyncTool(definition, McpSchema.ClientCapabilities.NONE, handler);
	}

	/**
	 * Create a tool that requires the given client capabilities.
	 * @param definition the tool definition exposed in {@code tools/list}; must not be
	 * {@code null}
	 * @param requiredCapabilities the client capabilities the tool needs; must not be
	 * {@code null} (use {@link McpSchema.ClientCapabilities#NONE} for none)
	 * @param handler the tool handler; must not be {@code null}
	 * @return the tool
	 */
	public static McpAsyncTool of(McpSchema.Tool definition, McpSchema.ClientCapabilities requiredCapabilities,
			Handler handler) {
		// Same null checks as the other factory; pass NONE, not null, for no requirements.
		return new McpAsyncTool(definition, requiredCapabilities, handler);
	}

	public McpSchema.Tool definition() {
		return this.definition;
	}

	public McpSchema.ClientCapabilities requiredCapabilities() {
		return this.requiredCapabilities;
	}

	public Handler handler() {
		return this.handler;
	}

	/**
	 * Reactive handler for a tool's {@code tools/call} calls.
	 */
	@FunctionalInterface
	public interface Handler {

		/**
		 * Invoke the tool. The return is a {@link Mono} so the tool can produce its
		 * outcome asynchronously; the {@link McpAsyncResponse} also carries any response
		 * metadata to send back to the client.
		 * @param ctx per-request context
		 * @param request the {@code tools/call} request, with the arguments
		 * @return the outcome, waiting on to send back
		 */
		Mono<McpAsyncResponse<McpSchema.CallToolOutcome>> call(McpRequestContext ctx, McpSchema.CallToolRequest request);

	}

}
