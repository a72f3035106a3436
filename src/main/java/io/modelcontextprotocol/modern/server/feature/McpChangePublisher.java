package io.modelcontextprotocol.modern.server.feature;

import reactor.core.publisher.Flux;

/**
 * The subscribing side for {@link ServerChange}s. Pass any {@code McpChangePublisher}
 * to {@code asyncBuilder()}/{@code syncBuilder()} alongside an {@link McpChangeBroadcaster}
 * to enable subscription-based notifications on the StreamableHTTP transport.
 */
public interface McpChangePublisher {

	/**
	 * The change stream. Each {@code ServerChange} must reach every server instance
	 * subscribed to this publisher. Subscribing opens the underlying connection;
	 * cancelling the subscription closes it.
	 * @return the change stream
	 */
	Flux<ServerChange> changes();

}
