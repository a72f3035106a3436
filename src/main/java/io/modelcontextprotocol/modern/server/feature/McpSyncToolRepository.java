package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.server.McpRequestContext;

/**
 * Supplies tools to a synchronous {@code McpModernServer}. Implementations are called on
 * the server request thread; see {@link McpAsyncToolRepository} for the reactive
 * variant. This is the sole tool source – omit it to serve no tools. Register a fixed set
 * of tools with {@code McpModernServer.syncBuilder(...).tools(...)}, or supply your own
 * dynamic repository through {@code McpModernServer.syncBuilder(...).repository(...)}.
 * {@link #list(McpRequestContext, String)} pages the {@code tools/list} response;
 * {@link Pagination#byOffset(int)} is a suitable offset cursor implementation.
 *
 * <p>
 * <b>Lookup transparency.</b> The server exposes a tool for both {@code tools/list} and
 * {@code tools/call} only when the repository returns it from the matching call –
 * {@code list} for discovery, or {@code find(ctx, name)} for a {@code tools/call} by name.
 * A repository typically backs both with a single store so they can't drift. It should not
 * return tools the client is not entitled to; doing so simulates tool support it does not have.
 *
 */
public interface McpSyncToolRepository {

	/**
	 * Return one page of tools for {@code tools/list}.
	 *
	 * <p>
	 * Repositories that paginate should order and shape pages so a {@code null} cursor
	 * returns the first page, and each cursor value identifies the first item after the
	 * previous page. See {@link Pagination} for the contract and encoders such as
	 * {@link Pagination#byOffset(int)} or {@link Pagination#byString(String, Function)}.
	 * @param ctx per-request context
	 * @param cursor the opaque pagination cursor from the client, or {@code null} for the
	 * first page
	 * @return one page of tools to send back
	 */
	ToolsPage list(McpRequestContext ctx, String cursor);

	/**
	 * Look up one tool for {@code tools/call}.
	 * @param ctx per-request context
	 * @param name the tool's unique name (from {@code CallToolRequest#name()})
	 * @return the tool, or {@code null} if no tool has that name
	 */
	McpSyncTool find(McpRequestContext ctx, String name);

}
