package io.modelcontextprotocol.server;

import io.modelcontextprotocol.common.McpTransportContext;

/**
 * A filter function applied to registered items to decide whether they are visible in
 * list responses.
 *
 * @param <T> the item type
 */
@FunctionalInterface
public interface McpSyncListFilter<T> {

	/**
	 * Determines whether the given item is visible for the current request.
	 * @param context the per-request transport context containing request metadata
	 * @param item the registered item being evaluated
	 * @return {@code true} to include the item in the list response; {@code false} to
	 * omit it
	 */
	boolean isVisible(McpTransportContext context, T item);

}
