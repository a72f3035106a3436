package io.modelcontextprotocol.modern.client.transport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Writes the headers that mirror a request's body: {@code Mcp-Method}, {@code Mcp-Name},
 * {@code MCP-Protocol-Version} and one {@code Mcp-Param-<name>} per parameter header. A
 * value a header can't carry as is goes as {@code =?base64?<UTF-8 bytes>?=}.
 */
final class McpHeaderMirror {

	private McpHeaderMirror() {
	}

	static void mirror(McpTransportRequest request, Map<String, List<String>> headers) {
		headers.put("Mcp-Method", List.of(request.method()));
		if (request.name() != null) {
			headers.put("Mcp-Name", List.of(encode(request.name())));
		}
		headers.put("MCP-Protocol-Version", List.of(request.protocolVersion()));
		request.paramHeaders().forEach((name, value) -> headers.put("Mcp-Param-" + name, List.of(encode(value))));
	}

	/** The value as sent: raw, or base64-wrapped when it isn't safe as a header value. */
	static String encode(String value) {
		return isSafe(value) ? value
				: "=?base64?" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) + "?=";
	}

	private static boolean isSafe(String value) {
		if (value.startsWith("=?base64?") && value.endsWith("?=")) {
			return false;
		}
		if (!value.isEmpty() && (isBlank(value.charAt(0)) || isBlank(value.charAt(value.length() - 1)))) {
			return false;
		}
		return value.chars().allMatch(c -> (c >= 0x21 && c <= 0x7E) || isBlank(c));
	}

	private static boolean isBlank(int c) {
		return c == ' ' || c == '\t';
	}

}
