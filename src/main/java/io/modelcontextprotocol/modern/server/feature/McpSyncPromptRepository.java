package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.server.McpRequestContext;

/**
 * Supplies prompts to a synchronous {@code McpModernServer}. Implementations are called on
 * the server request thread; see {@link McpAsyncPromptRepository} for the reactive
 * variant. Registered alongside (or instead of) an {@link McpSyncToolRepository} and
 * {@link McpSyncResourceRepository}. Register a fixed set of prompts with
 * {@code McpModernServer.syncBuilder(...).prompts(...)}, or supply your own through
 * {@code ...promptRepository(...)}. {@link #list(McpRequestContext, String)} pages the
 * {@code prompts/list} response; {@link Pagination#byOffset(int)} is a suitable offset
 * cursor implementation.
 *
 * <p>
 * <b>Lookup transparency.</b> The server exposes a prompt for {@code prompts/list} and
 * {@code prompts/get} only when the repository returns it from the matching call –
 * {@code list} for discovery, or {@code find(ctx, name)} for a {@code prompts/get} by
 * name. A repository typically backs both with a single store so they can't drift. It
 * should not return prompts the client is not entitled to; doing so simulates prompt
 * support it does not have.
 *
 */
public interface McpSyncPromptRepository {

	/**
	 * Return one page of prompts for {@code prompts/list}.
	 *
	 * <p>
	 * Repositories that paginate should order and shape pages so a {@code null} cursor
	 * returns the first page, and each cursor value identifies the first item after the
	 * previous page. See {@link Pagination} for the contract and encoders such as
	 * {@link Pagination#byOffset(int)} or {@link Pagination#byString(String, Function)}.
	 * @param ctx per-request context
	 * @param cursor the opaque pagination cursor from the client, or {@code null} for the
	 * first page
	 * @return one page of prompts to send back
	 */
	PromptsPage list(McpRequestContext ctx, String cursor);

	/**
	 * Look up one prompt for {@code prompts/get}.
	 * @param ctx per-request context
	 * @param name the prompt's unique name (from {@code GetPromptRequest#name()})
	 * @return the prompt, or {@code null} if no prompt has that name
	 */
	McpSyncPrompt find(McpRequestContext ctx, String name);

	/**
	 * Whether this repository serves {@code completion/complete} for prompt arguments. The
	 * server advertises the {@code completions} capability when this returns {@code true}.
	 * Each prompt that should support completions also registers its own
	 * {@link McpSyncCompletionHandler completion handler}.
	 *
	 * <p>
	 * Defaults to {@code false}, so completions are off unless explicitly opted in.
	 * @return {@code true} if this repository serves prompt-argument completions
	 */
	default boolean supportsCompletion() {
		// false keeps the completions capability unadvertised, even if prompts carry completion
		// handlers.
		return false;
	}

}
