package io.modelcontextprotocol.modern.server.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.modern.server.McpHeaders;
import io.modelcontextprotocol.server.transport.HeaderAccessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Decoding request headers for a server. */
class McpHeaderDecoderTest {

	@Test
	void decodesPlainAndCanonicalBase64Values() {
		assertEquals("eu west\t1", McpHeaderDecoder.decodeValue("eu west\t1"));
		assertEquals("Zürich", McpHeaderDecoder.decodeValue("=?base64?WsO8cmljaA==?="));
		assertEquals("", McpHeaderDecoder.decodeValue("=?base64??="));
		assertNull(McpHeaderDecoder.decodeValue("=?base64?WsO8cmljaB==?="), "non-canonical padding bits");
		assertNull(McpHeaderDecoder.decodeValue("=?base64?wyg=?="), "invalid UTF-8");
		assertNull(McpHeaderDecoder.decodeValue("=?base64?not base64?="));
		assertNull(McpHeaderDecoder.decodeValue("line\u0001break"));
		assertNull(McpHeaderDecoder.decodeValue("Zürich"));
	}

	@Test
	void collectsMcpHeadersIgnoringCase() {
		Map<String, List<String>> raw = new LinkedHashMap<>();
		raw.put("Mcp-Param-Region", List.of("eu"));
		raw.put("mcp-param-region", List.of("us"));
		raw.put("MCP-PARAM-Tenant", List.of("=?base64?QWNtw6k=?="));
		raw.put("Mcp-Param-Bad", List.of("=?base64?#?="));
		raw.put("Mcp-Name", List.of("echo"));
		raw.put("Authorization", List.of("Bearer x"));
		McpHeaders headers = McpHeaderDecoder.headers(new HeaderAccessor() {
			@Override
			public List<String> getHeader(String name) {
				return raw.getOrDefault(name, List.of());
			}

			@Override
			public List<String> getHeaderNames() {
				return new ArrayList<>(raw.keySet());
			}
		});
		assertTrue(headers.param("region").isMalformed(), "a repeated header");
		assertEquals("Acmé", headers.param("tenant").value());
		assertTrue(headers.param("Bad").isMalformed());
		assertNull(headers.param("Authorization"));
		assertNull(headers.param("Zone"));
		assertEquals("echo", headers.header("mcp-name").value());
	}

}
