package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpAsyncResponse;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.util.Assert;

import reactor.core.publisher.Mono;

/**
 * A prompt handler registered with a {@code McpModernServer}: the
 * {@link McpSchema.Prompt} definition exposed in {@code prompts/list}, the handler that
 * renders its messages, and the client {@link McpSchema.ClientCapabilities capabilities}
 * the prompt needs to function.
 *
 * @see McpAsyncPromptRepository
 */
public final class McpAsyncPrompt {

	/**
	 * Immutable: every field is final and set once in the constructor, so a prompt can be shared
	 * across concurrent requests without copying.
	 */
	private final McpSchema.Prompt definition;

	private final McpSchema.ClientCapabilities requiredCapabilities;

	private final Handler handler;

	/**
	 * The only optional field; null means prompt-argument completions are not served for this
	 * prompt.
	 */
	private final McpAsyncCompletionHandler completionHandler;

	private McpAsyncPrompt(McpSchema.Prompt definition, McpSchema.ClientCapabilities requiredCapabilities,
			Handler handler, McpAsyncCompletionHandler completionHandler) {
		// Null checks run before any assignment, so a half-built prompt is never observable; a
		// null argument fails here rather than at request time.
		Assert.notNull(definition, "definition must not be null");
		Assert.notNull(requiredCapabilities, "requiredCapabilities must not be null");
		Assert.notNull(handler, "handler must not be null");
		this.definition = definition;
		this.requiredCapabilities = requiredCapabilities;
		this.handler = handler;
		// Not checked for null: the factories pass null to mean no completions, and
		// withCompletionHandler checks its own argument.
		this.completionHandler = completionHandler;
	}

	/**
	 * Create a prompt that requires no client capabilities.
	 * @param definition the prompt definition exposed in {@code prompts/list}; must not
	 * be {@code null}
	 * @param handler the prompt handler; must not be {@code null}
	 * @return the prompt
	 */
	public static McpAsyncPrompt of(McpSchema.Prompt definition, Handler handler) {
		// ClientCapabilities.NONE stands in for no requirements, keeping requiredCapabilities
		// non-null for callers.
		return new McpAsyncPrompt(definition, McpSchema.ClientCapabilities.NONE, handler, null);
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
	public static McpAsyncPrompt of(McpSchema.Prompt definition, McpSchema.ClientCapabilities requiredCapabilities,
			Handler handler) {
		return new McpAsyncPrompt(definition, requiredCapabilities, handler, null);
	}

	/**
	 * Returns a copy of this prompt that serves {@code completion/complete} for prompt
	 * arguments via the given handler.
	 * @param completionHandler the completion handler; must not be {@code null}
	 * @return a new prompt with completions enabled, leaving this instance unchanged
	 */
	public McpAsyncPrompt withCompletionHandler(McpAsyncCompletionHandler completionHandler) {
		// Checked here because the constructor accepts null; without this, a null would silently
		// turn completions off again.
		Assert.notNull(completionHandler, "completionHandler must not be null");
		// Builds a new instance rather than mutating, so a prompt already handed to a repository
		// keeps its previous completion handler.
		return new McpAsyncPrompt(this.definition, this.requiredCapabilities, this.handler, completionHandler);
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
	public McpAsyncCompletionHandler completionHandler() {
		// May be null; callers must check before invoking.
		return this.completionHandler;
	}

	/**
	 * Reactive handler for a prompt's {@code prompts/get} calls.
	 */
	@FunctionalInterface
	public interface Handler {

		/**
		 * Produce the prompt messages. The return is a {@link Mono} so the prompt can be
		 * rendered asynchronously; the {@link McpAsyncResponse} also carries any response
		 * metadata to send back to the client.
		 * @param ctx per-request context
		 * @param request the {@code prompts/get} request, with the prompt name and
		 * {@code arguments}
		 * @return the rendered prompt, waiting on to send back
		 */
		Mono<McpAsyncResponse<McpSchema.GetPromptOutcome>> get(McpRequestContext ctx,
				McpSchema.GetPromptRequest request);

	}

}
