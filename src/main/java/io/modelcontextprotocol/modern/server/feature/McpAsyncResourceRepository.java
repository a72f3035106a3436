package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.server.McpRequestContext;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Supplies resources to a {@code McpModernServer}. Register a fixed set of resources with
 * {@code McpModernServer.asyncBuilder(...).resources(...)}, or supply your own dynamic
 * repository through {@code McpModernServer.asyncBuilder(...).resourceRepository(...)}.
 *
 * <p>
 * <b>Lookup transparency.</b> The server exposes a resource for both {@code resources/list}
 * and {@code resources/read} only when the repository returns it from the matching call –
 * {@code list} for discovery, or {@code find(ctx, uri)} for a {@code resources/read} by
 * URI. It should not return resources the client is not entitled to; doing so simulates
 * resource support it does not have.
 *
 */
public interface McpAsyncResourceRepository {

	/**
	 * Return one page of resources for {@code resources/list}. The return is a
	 * {@link Mono} so the repository can page asynchronously (e.g. over a remote backend).
	 *
	 * <p>
	 * Repositories that paginate should order and shape pages so a {@code null} cursor
	 * returns the first page, and each cursor value identifies the first item after the
	 * previous page. See {@link Pagination} for the contract and encoders such as
	 * {@link Pagination#byOffset(int)} or {@link Pagination#byString(String, Function)}.
	 * @param ctx per-request context
	 * @param cursor the opaque pagination cursor from the client, or {@code null} for the
	 * first page
	 * @return one page of resources, waiting on to send back
	 */
	Mono<ResourcesPage> list(McpRequestContext ctx, String cursor);

	/**
	 * Return one page of resource templates for {@code resources/templates/list}. The
	 * return is a {@link Mono} so the repository can page asynchronously.
	 *
	 * <p>
	 * Repositories that paginate should order and shape pages so a {@code null} cursor
	 * returns the first page, and each cursor value identifies the first item after the
	 * previous page. See {@link Pagination} for the contract and encoders such as
	 * {@link Pagination#byOffset(int)} or {@link Pagination#byString(String, Function)}.
	 * @param ctx per-request context
	 * @param cursor the opaque pagination cursor from the client, or {@code null} for the
	 * first page
	 * @return one page of resource templates, waiting on to send back
	 */
	default Mono<ResourceTemplatesPage> listTemplates(McpRequestContext ctx, String cursor) {
		// A single empty page with no cursor, so repositories that have no templates answer
		// resources/templates/list without overriding this.
		return Mono.just(ResourceTemplatesPage.of(List.of()));
	}

	/**
	 * Look up one resource for {@code resources/read}.
	 * @param ctx per-request context
	 * @param uri the resource's unique URI (from {@code ReadResourceRequest#uri()})
	 * @return the resource, waiting on to send back, or empty when no resource has that
	 * URI
	 */
	Mono<McpAsyncResource> find(McpRequestContext ctx, String uri);

	/**
	 * Look up a resource template by URI template for {@code completion/complete}. The
	 * completion request identifies a template rather than a particular {@code resources/read}
	 * request, so this method accepts the stable generic template URI. The return is a
	 * {@link Mono} so the repository can resolve asynchronously.
	 * @param ctx per-request context
	 * @param uriTemplate the resource template URI to resolve for completion
	 * @return the resource template, waiting on to send back, or empty when no template
	 * has that URI template
	 */
	default Mono<McpAsyncResourceTemplate> findTemplate(McpRequestContext ctx, String uriTemplate) {
		// Empty means no template matches, so by default no resource-template completion can be
		// resolved.
		return Mono.empty();
	}

	/**
	 * Whether this repository supports {@code resources/subscribe} and
	 * {@code resources/unsubscribe} and emits {@code notifications/resources/updated}
	 * notifications. The server advertises the matching {@code resources.subscribe}
	 * capability and routes subscription requests only when this returns {@code true}.
	 *
	 * <p>
	 * Defaults to {@code false}, so subscriptions are off unless explicitly opted in.
	 * @return {@code true} if this repository tracks resource changes to subscribers
	 */
	default boolean supportsSubscribe() {
		// false keeps resources.subscribe unadvertised and subscription requests unrouted to this
		// repository.
		return false;
	}

	/**
	 * Whether this repository serves {@code completion/complete} for resource-template
	 * arguments. The server advertises the {@code completions} capability when this returns
	 * {@code true}. Each resource template that should support completions also registers
	 * its own {@link McpAsyncCompletionHandler completion handler}.
	 *
	 * <p>
	 * Defaults to {@code false}, so completions are off unless explicitly opted in.
	 * @return {@code true} if this repository serves resource-template completions
	 */
	default boolean supportsCompletion() {
		// false keeps the completions capability unadvertised for resource templates, even when
		// templates carry completion handlers.
		return false;
	}

}
