package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.server.McpRequestContext;

import reactor.core.publisher.Mono;

/**
 * Supplies prompts to a {@code McpModernServer}. Registered alongside (or instead of) an
 * {@link McpAsyncToolRepository} and {@link McpAsyncResourceRepository}. Register a
 * fixed list with {@code McpModernServer.asyncBuilder(...).prompts(...)}, or supply your
 * own through {@code McpModernServer.asyncBuilder(...).promptRepository(...)}.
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
public interface McpAsyncPromptRepository {

	/**
	 * Return one page of prompts for {@code prompts/list}. The return is a {@link Mono}
	 * so the repository can page asynchronously (e.g. over a remote backend).
	 *
	 * <p>
	 * Repositories that paginate should order and shape pages so a {@code null} cursor
	 * returns the first page, and each cursor value identifies the first item after the
	 * previous page. See {@link Pagination} for the contract and encoders such as
	 * {@link Pagination#byOffset(int)} or {@link Pagination#byString(String, Function)}.
	 * @param ctx per-request context
	 * @param cursor the opaque pagination cursor from the client, or {@code null} for the
	 * first page
	 * @return one page of prompts, waiting on to send back
	 */
	Mono<PromptsPage> list(McpRequestContext ctx, String cursor);

	/**
	 * Look up one prompt for {@code prompts/get}.
	 * @param ctx per-request context
	 * @param name the prompt's unique name (from {@code GetPromptRequest#name()})
	 * @return the prompt, waiting on to send back, or empty when no prompt has that name
	 */
	Mono<McpAsyncPrompt> find(McpRequestContext ctx, String name);

	/**
	 * Whether this repository serves {@code completion/complete} for prompt arguments. The
	 * server advertises the {@code completions} capability when this returns {@code true}.
	 * Each prompt that should support completions also registers its own
	 * {@link McpAsyncCompletionHandler completion handler}.
	 *
	 * <p>
	 * Defaults to {@code false}, so completions are off unless explicitly opted in.
	 * @return {@code true} if this repository serves prompt-argument completions
	 */
	default boolean supportsCompletion() {
		// Returning false keeps the completions capability unadvertised, even if individual
		// prompts carry completion handlers.
		return false;
	}

}
