package io.modelcontextprotocol.modern.client.transport;

import io.modelcontextprotocol.modern.JsonRpc;

import reactor.core.publisher.Flux;

/**
 * Sends the MCP rounds of a client.
 *
 * <p>
 * A transport sends requests and notifications to an MCP server and returns the messages
 * the server sends back in response.
 */
public interface McpClientTransport {

	/**
	 * Sends a request and returns the messages the server sends back for that exchange.
	 * @param request the outbound message and the tool name to mirror, if the transport
	 * mirrors it
	 * @return the messages of the exchange
	 */
	Flux<JsonRpc.JSONRPCMessage> exchange(McpTransportRequest request);

	/**
	 * @return whether this transport uses {@code tools/call} arguments to populate
	 * standard protocol headers
	 */
	default boolean mirrorsToolParams() {
		// Transports that do not mirror leave tool arguments out of request headers.
		return false;
	}

}
