/*
 * Unit tests for JSON-RPC message parsing and for binding an input-required result. The parsing
 * test passes the four message kinds through JsonRpc.deserializeMessage. It checks the kind chosen
 * by the fields each message carries and rejects a message with none of them. The binding test
 * checks that each entry of inputRequests becomes a form or URL elicitation according to its mode.
 */
package io.modelcontextprotocol.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonRpcTest {

	/**
	 * Shared default mapper, used both to parse and to serialize.
	 */
	private final McpJsonMapper mapper = McpJsonDefaults.getMapper();

	@Test
	void deserializeMessageTellsTheKindsApart() throws Exception {
		// A message with id and method becomes a request, and its absent params stay null.
		var request = JsonRpc.deserializeMessage(mapper, "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"tools/list\"}");
		assertEquals(new JsonRpc.JSONRPCRequest("tools/list", 7, null), request);
		var notification = JsonRpc.deserializeMessage(mapper,
				"{\"jsonrpc\":\"2.0\",\"method\":\"notifications/progress\",\"params\":{\"progress\":1}}");
		assertEquals(new JsonRpc.JSONRPCNotification("notifications/progress", Map.of("progress", 1)), notification);
		// Error and success replies are both JSONRPCResponse; the error branch exposes code from
		// the error object.
		var error = (JsonRpc.JSONRPCResponse) JsonRpc.deserializeMessage(mapper,
				"{\"jsonrpc\":\"2.0\",\"id\":7,\"error\":{\"code\":-32601,\"message\":\"nope\"}}");
		assertEquals(-32601, error.error().code());
		var result = (JsonRpc.JSONRPCResponse) JsonRpc.deserializeMessage(mapper,
				"{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{}}");
		assertEquals(Map.of(), result.result());
		// With only an id, and no method, result or error, the message is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> JsonRpc.deserializeMessage(mapper, "{\"id\":7}"));
		// The exact-string comparison pins both that null params are left out and that method is
		// written before jsonrpc.
		assertEquals("{\"method\":\"m\",\"jsonrpc\":\"2.0\"}",
				mapper.writeValueAsString(new JsonRpc.JSONRPCNotification("m", null)));
	}

	@Test
	void inputRequiredResultBindsFormAndUrlElicitations() throws Exception {
		// Parsed first into an untyped Map so convertValue must bind from maps, as when a result
		// arrives inside a larger message.
		var raw = mapper.readValue("""
				{"resultType":"input_required","requestState":"s1","inputRequests":{
				 "guests":{"method":"elicitation/create","params":{"mode":"form","message":"How many?",
				  "requestedSchema":{"type":"object"}}},
				 "login":{"method":"elicitation/create","params":{"mode":"url","message":"Sign in",
				  "url":"https://example.test/a","elicitationId":"e1"}}}}""", Map.class);
		var result = mapper.convertValue(raw, McpSchema.InputRequiredResult.class);
		assertEquals("s1", result.requestState());
		// Each entry under inputRequests binds as ElicitInputRequest, and its params take the form
		// or URL type by the mode field.
		var form = (McpSchema.ElicitInputRequest) result.inputRequests().get("guests");
		assertEquals(new McpSchema.ElicitFormRequest("How many?", Map.of("type", "object")), form.params());
		var url = assertInstanceOf(McpSchema.ElicitUrlRequest.class,
				((McpSchema.ElicitInputRequest) result.inputRequests().get("login")).params());
		assertEquals("e1", url.elicitationId());
		assertEquals("url", url.mode());
	}

}
