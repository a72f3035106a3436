package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.McpSyncResponse;
import io.modelcontextprotocol.util.Assert;

/**
 * A tool handler and the client {@link McpSchema.ClientCapabilities capabilities} it
 * needs to function, bundled as one value. A {@link McpSyncToolRepository} returns the
 * tool for a name; its capabilities are visible to user code and to
 * {@link McpSyncToolRepository#find} lookups, which must enforce them.
 *
 * @see McpSyncToolRepository#find
 */
public final class McpSyncTool {

	/**
	 * Immutable; all three fields are final and checked non-null, so a tool can be shared across
	 * request threads.
	 */
	private final McpSchema.Tool definition;

	private final McpSchema.ClientCapabilities requiredCapabilities;

	private final Handler handler;

	private McpSyncTool(McpSchema.Tool definition, McpSchema.ClientCapabilities requiredCapabilities,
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
	public static McpSyncTool of(McpSchema.Tool definition, Handler handler) {
		// NONE keeps requiredCapabilities non-null for a tool that needs nothing from the client.
		return new McpSyncTool(definition, McpSchema.ClientCapabilities.NONE, handler);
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
	public static McpSyncTool of(McpSchema.Tool definition, McpSchema.ClientCapabilities requiredCapabilities,
			Handler handler) {
		// Same null checks as the other factory; pass NONE, not null, for no requirements.
		return new McpSyncTool(definition, requiredCapabilities, handler);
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
	 * Call-only handler for a tool's {@code tools/call} calls.
	 */
	@FunctionalInterface
	public interface Handler {

		/**
		 * Invoke the tool.
		 * @param ctx per-request context
		 * @param request the {@code tools/call} request, with the arguments
		 * @return the outcome, paired with any response metadata
		 */
		McpSyncResponse<McpSchema.CallToolOutcome> call(McpRequestContext ctx, McpSchema.CallToolRequest request);

	}

}
