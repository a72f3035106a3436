package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.McpSyncResponse;
import io.modelcontextprotocol.util.Assert;

/**
 * A resource handler and the client {@link McpSchema.ClientCapabilities capabilities} it
 * needs to function, bundled as one value. A {@link McpSyncResourceRepository} returns
 * the resource for a URI; its capabilities are visible to user code and to
 * {@link McpSyncResourceRepository#find} lookups, which must enforce them.
 *
 * @see McpSyncResourceRepository#find
 */
public final class McpSyncResource {

	/**
	 * Immutable; both fields are final and non-null, so a resource can be shared across request
	 * threads.
	 */
	private final McpSchema.ClientCapabilities requiredCapabilities;

	private final Handler handler;

	private McpSyncResource(McpSchema.ClientCapabilities requiredCapabilities, Handler handler) {
		// A null fails at construction instead of during resources/read.
		Assert.notNull(requiredCapabilities, "requiredCapabilities must not be null");
		Assert.notNull(handler, "handler must not be null");
		this.requiredCapabilities = requiredCapabilities;
		this.handler = handler;
	}

	/**
	 * Create a resource that requires no client capabilities.
	 * @param handler the resource handler; must not be {@code null}
	 * @return the resource
	 */
	public static McpSyncResource of(Handler handler) {
		// NONE keeps requiredCapabilities non-null when the resource needs nothing from the
		// client.
		return new McpSyncResource(McpSchema.ClientCapabilities.NONE, handler);
	}

	/**
	 * Create a resource that requires the given client capabilities.
	 * @param requiredCapabilities the client capabilities the resource needs; must not be
	 * {@code null} (use {@link McpSchema.ClientCapabilities#NONE} for none)
	 * @param handler the resource handler; must not be {@code null}
	 * @return the resource
	 */
	public static McpSyncResource of(McpSchema.ClientCapabilities requiredCapabilities, Handler handler) {
		// Same checks as the other factory; pass NONE, not null, for no requirements.
		return new McpSyncResource(requiredCapabilities, handler);
	}

	public McpSchema.ClientCapabilities requiredCapabilities() {
		return this.requiredCapabilities;
	}

	public Handler handler() {
		return this.handler;
	}

	/**
	 * Call-only handler for a resource's {@code resources/read} calls.
	 */
	@FunctionalInterface
	public interface Handler {

		/**
		 * Read the resource.
		 * @param ctx per-request context
		 * @param request the {@code resources/read} request, with the URI of the resource
		 * @return the resource contents, paired with any response metadata
		 */
		McpSyncResponse<McpSchema.ReadResourceOutcome> read(McpRequestContext ctx, McpSchema.ReadResourceRequest request);

	}

}
