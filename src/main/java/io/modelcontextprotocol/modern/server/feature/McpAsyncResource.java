package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpAsyncResponse;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.util.Assert;

import reactor.core.publisher.Mono;

/**
 * A resource handler and the client {@link McpSchema.ClientCapabilities capabilities} it
 * needs to function, bundled as one value. A {@link McpAsyncResourceRepository} returns
 * the resource for a URI; its capabilities are visible to user code and to
 * {@link McpAsyncResourceRepository#find} lookups, which must enforce them.
 *
 * @see McpAsyncResourceRepository#find
 */
public final class McpAsyncResource {

	/**
	 * Immutable; both fields are final and checked non-null, so a resource can be shared across
	 * concurrent reads.
	 */
	private final McpSchema.ClientCapabilities requiredCapabilities;

	private final Handler handler;

	private McpAsyncResource(McpSchema.ClientCapabilities requiredCapabilities, Handler handler) {
		// A null capability set or handler fails at construction instead of during resources/read.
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
	public static McpAsyncResource of(Handler handler) {
		// NONE keeps requiredCapabilities non-null when the resource needs nothing from the
		// client.
		return new McpAsyncResource(McpSchema.ClientCapabilities.NONE, handler);
	}

	/**
	 * Create a resource that requires the given client capabilities.
	 * @param requiredCapabilities the client capabilities the resource needs; must not be
	 * {@code null} (use {@link McpSchema.ClientCapabilities#NONE} for none)
	 * @param handler the resource handler; must not be {@code null}
	 * @return the resource
	 */
	public static McpAsyncResource of(McpSchema.ClientCapabilities requiredCapabilities, Handler handler) {
		// Same checks as the other factory; the caller must pass NONE rather than null for no
		// requirements.
		return new McpAsyncResource(requiredCapabilities, handler);
	}

	public McpSchema.ClientCapabilities requiredCapabilities() {
		return this.requiredCapabilities;
	}

	public Handler handler() {
		return this.handler;
	}

	/**
	 * Reactive handler for a resource's {@code resources/read} calls.
	 */
	@FunctionalInterface
	public interface Handler {

		/**
		 * Read the resource. The return is a {@link Mono} so the resource can be produced
		 * asynchronously; the {@link McpAsyncResponse} also carries any response metadata
		 * to send back to the client.
		 * @param ctx per-request context
		 * @param request the {@code resources/read} request, with the URI of the resource
		 * @return the resource contents, waiting on to send back
		 */
		Mono<McpAsyncResponse<McpSchema.ReadResourceOutcome>> read(McpRequestContext ctx,
				McpSchema.ReadResourceRequest request);

	}

}
