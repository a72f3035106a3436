package io.modelcontextprotocol.modern.server.feature;

/**
 * The sending side for {@link ServerChange}s. Pass any {@code McpChangeBroadcaster}
 * to {@code asyncBuilder()}/{@code syncBuilder()} on a stateless server to fan
 * change notifications out to subscribed clients across the cluster. See
 * {@link ServerChange} for the contract.
 *
 * <p>
 * The built-in {@link io.modelcontextprotocol.modern.server.feature.InMemoryChangePublisher}
 * implements both this and {@link McpChangePublisher} for single-JVM
 * deployments; pass the same instance to both sides.
 */
public interface McpChangeBroadcaster {

	/**
	 * Publish a change. Reaches every node, including the publisher itself.
	 * Failures are best-effort: the implementation should log them and move on,
	 * not break the caller. Only stateless servers should call this.
	 * @param change the notification to publish
	 */
	void broadcast(ServerChange change);

}
