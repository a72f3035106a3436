package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.server.McpRequestContext;

import reactor.core.publisher.Mono;

/**
 * Supplies tools to a {@code McpModernServer}. This is the sole tool source – omit it to
 * serve no tools. Register a fixed set of tools with
 * {@code McpModernServer.asyncBuilder(...).tools(...)}, or supply your own dynamic
 * repository through {@code McpModernServer.asyncBuilder(...).repository(...)}.
 *
 * <p>
 * <b>Lookup transparency.</b> The server exposes a tool for both {@code tools/list} and
 * {@code tools/call} only when the repository returns it from the matching call –
 * {@code list} for discovery, or {@code find(ctx, name)} for a {@code tools/call} by name.
 * A repository typically backs both with a single store so they can't drift. It should not
 * return tools the client is not entitled to; doing so simulates tool support it does not have.
 *
 */
public interface McpAsyncToolRepository {

	/**
	 * Return one page of tools for {@code tools/list}. The return is a {@link Mono} so the
	 * repository can page asynchronously (e.g. over a remote backend).
	 *
	 * <p>
	 * Repositories that paginate should order and shape pages so a {@code null} cursor
	 * returns the first page, and each cursor value identifies the first item after the
	 * previous page. See {@link Pagination} for the contract and encoders such as
	 * {@link Pagination#byOffset(int)} or {@link Pagination#byString(String, Function)}.
	 * @param ctx per-request context
	 * @param cursor the opaque pagination cursor from the client, or {@code null} for the
	 * first page
	 * @return one page of tools, waiting on to send back
	 */
	Mono<ToolsPage> list(McpRequestContext ctx, String cursor);

	/**
	 * Look up one tool for {@code tools/call}.
	 * @param ctx per-request context
	 * @param name the tool's unique name (from {@code CallToolRequest#name()})
	 * @return the tool, waiting on to send back, or empty when no tool has that name
	 */
	Mono<McpAsyncTool> find(McpRequestContext ctx, String name);

}
