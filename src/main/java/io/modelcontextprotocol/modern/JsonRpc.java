package io.modelcontextprotocol.modern;

import io.modelcontextprotocol.json.McpJsonMapper;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/** The JSON-RPC 2.0 messages exchanged with a server. */
public final class JsonRpc {

	public static final String JSONRPC_VERSION = "2.0";

	private JsonRpc() {
	}

	/** A request, a notification or a response; each is written with {@code "jsonrpc":"2.0"}. */
	public sealed interface JSONRPCMessage permits JSONRPCRequest, JSONRPCNotification, JSONRPCResponse {

		@JsonProperty("jsonrpc")
		default String jsonrpc() {
			return JSONRPC_VERSION;
		}

	}

	public record JSONRPCRequest(String method, Object id, @Nullable Object params) implements JSONRPCMessage {
	}

	public record JSONRPCNotification(String method, @Nullable Object params) implements JSONRPCMessage {
	}

	public record JSONRPCResponse(@Nullable Object id, @Nullable Object result,
			@Nullable JSONRPCError error) implements JSONRPCMessage {

		public record JSONRPCError(int code, String message, @Nullable Object data) {
		}

	}

	/**
	 * Reads one message: a request has a method and an id, a notification a method only,
	 * a response a result or an error.
	 * @throws IllegalArgumentException when the JSON object is none of the three
	 */
	public static JSONRPCMessage deserializeMessage(McpJsonMapper jsonMapper, String json) throws IOException {
		Map<?, ?> map = jsonMapper.readValue(json, Map.class);
		if (map != null && map.get("method") instanceof String method) {
			return map.containsKey("id") ? new JSONRPCRequest(method, map.get("id"), map.get("params"))
					: new JSONRPCNotification(method, map.get("params"));
		}
		if (map != null && (map.containsKey("result") || map.containsKey("error"))) {
			JSONRPCResponse.JSONRPCError error = map.get("error") == null ? null
					: jsonMapper.convertValue(map.get("error"), JSONRPCResponse.JSONRPCError.class);
			return new JSONRPCResponse(map.get("id"), map.get("result"), error);
		}
		throw new IllegalArgumentException("Not a JSON-RPC message: " + json);
	}

}
