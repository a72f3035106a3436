package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.McpSyncResponse;
import io.modelcontextprotocol.util.Assert;

/**
 * A prompt handler registered with a {@code McpModernServer}: the
 * {@link McpSchema.Prompt} definition exposed in {@code prompts/list}, the handler that
 * renders its messages, and the client {@link McpSchema.ClientCapabilities capabilities}
 * the prompt needs to function.
 *
 * @see McpSyncPromptRepository
 */
public final class McpSyncPrompt {

	/**
	 * Immutable; every field is final and set once, so a prompt can be shared across request
	 * threads.
	 */
	private final McpSchema.Prompt definition;

	private final McpSchema.ClientCapabilities requiredCapabilities;

	private final Handler handler;

	/**
	 * The only optional field; null means prompt-argument completions are not served for this
	 * prompt.
	 */
	private final McpSyncCompletionHandler completionHandler;

	private McpSyncPrompt(McpSchema.Prompt definition, McpSchema.ClientCapabilities requiredCapabilities,
			Handler handler, McpSyncCompletionHandler completionHandler) {
		// Null checks run before any assignment, so a null definition, capability set or handler
		// fails here instead of during prompts/get.
		Assert.notNull(definition, "definition must not be null");
		Assert.notNull(requiredCapabilities, "requiredCapabilities must not be null");
		Assert.notNull(handler, "handler must not be null");
		this.definition = definition;
		this.requiredCapabilities = requiredCapabilities;
		this.handler = handler;
		// Not checked: the factories pass null to mean no completions.
		this.completionHandler = completionHandler;
	}

	/**
	 * Create a prompt that requires no client capabilities.
	 * @param definition the prompt definition exposed in {@code prompts/list}; must not
	 * be {@code null}
	 * @param handler the prompt handler; must not be {@code null}
	 * @return the prompt
	 */
	public static McpSyncPrompt of(McpSchema.Prompt definition, Handler handler) {
		// NONE keeps requiredCapabilities non-null when the prompt needs nothing from the client.
		return new McpSyncPrompt(definition, McpSchema.ClientCapabilities.NONE, handler, null);
	}

	/**
	 * Create a prompt that requires the given client capabilities.
	 * @param definition the prompt definition exposed in {@code prompts/list}; must not
	 * be {@code null}
	 * @param requiredCapabilities the client capabilities the prompt needs; must not be
	 * {@code null} (use {@link McpSchema.ClientCapabilities#NONE} for none)
	 * @param handler the prompt handler; must not be {@code null}
	 * @return the prompt
	 */
	public static McpSyncPrompt of(McpSchema.Prompt definition, McpSchema.ClientCapabilities requiredCapabilities,
			Handler handler) {
		return new McpSyncPrompt(definition, requiredCapabilities, handler, null);
	}

	/**
	 * Returns a copy of this prompt that serves {@code completion/complete} for prompt
	 * arguments via the given handler.
	 * @param completionHandler the completion handler; must not be {@code null}
	 * @return a new prompt with completions enabled, leaving this instance unchanged
	 */
	public McpSyncPrompt withCompletionHandler(McpSyncCompletionHandler completionHandler) {
		// Checked here because the constructor accepts null, which would otherwise silently leave
		// completions off.
		Assert.notNull(completionHandler, "completionHandler must not be null");
		// A new instance rather than a mutation, so a prompt already registered keeps its earlier
		// handler.
		return new McpSyncPrompt(this.definition, this.requiredCapabilities, this.handler, completionHandler);
	}

	public McpSchema.Prompt definition() {
		return this.definition;
	}

	public McpSchema.ClientCapabilities requiredCapabilities() {
		return this.requiredCapabilities;
	}

	public Handler handler() {
		return this.handler;
	}

	/**
	 * The completion handler for prompt arguments, or {@code null} if prompt-argument
	 * completions aren't served.
	 * @return the completion handler, or {@code null}
	 */
	public McpSyncCompletionHandler completionHandler() {
		// May be null; callers must check before invoking.
		return this.completionHandler;
	}

	/**
	 * Call-only handler for a prompt's {@code prompts/get} calls.
	 */
	@FunctionalInterface
	public interface Handler {

		/**
		 * Produce the prompt messages.
		 * @param ctx per-request context
		 * @param request the {@code prompts/get} request, with the prompt name and
		 * {@code arguments}
		 * @return the rendered prompt, paired with any response metadata
		 */
		McpSyncResponse<McpSchema.GetPromptOutcome> get(McpRequestContext ctx, McpSchema.GetPromptRequest request);

	}

}
